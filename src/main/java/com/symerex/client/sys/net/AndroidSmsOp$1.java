package com.symerex.client.sys.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * This class checks for the return SMS.
 */
class AndroidSmsOp$1 extends BroadcastReceiver
{

  private SmsOperation operation;
  
  AndroidSmsOp$1( SmsOperation op )
  {
    this.operation = op;
  }

  /**
   * When SMS comes, checks for its port.
   */
  @Override
  public void onReceive(Context context, Intent intent)
  {
    // Try to use intent.getData() object.
    try
    {
      // The port is the scheme-specific part of the data URI. A missing URI or a non-numeric part
      // throws, and the outer catch swallows it.
      int port = Integer.parseInt(intent.getData().
          getSchemeSpecificPart());

      // If it's our port, then take the message.
      if (port == this.operation.port)
      {
        // Drop the receiver.
        try
        {
          this.operation.context.unregisterReceiver(this);
        }
        catch (IllegalArgumentException ignore)
        {
          // May be already dropped.
        }

        // Dispatch operator if not in depressed state.
        synchronized (operation)
        {
          // Only state 2 accepts the message. Switching to 3 under the lock means a second
          // delivery returns here, and dispatch runs after the lock is released.
          if (this.operation.state != 2)
          {
            // Received in unexpected state.
            return;
          }

          // Remember we've got the message.
          this.operation.setState(3);

          // Depressed flag set, this means, that dispatching shouldn't be
          // performed.
          if (this.operation.depressed)
          {
            return;
          }
        }

        // Perform dispatching.
        this.operation.operator.dispatch(this.operation);
      }
    }
    // Catch any exception.
    catch (Throwable ignore)
    {
    }
  }
}

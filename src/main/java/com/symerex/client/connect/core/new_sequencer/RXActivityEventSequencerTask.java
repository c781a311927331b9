package com.symerex.client.connect.core.new_sequencer;

import android.app.Activity;

import com.symerex.client.connect.core.log.MobiLog;

import java.util.concurrent.CountDownLatch;

import rx.Subscriber;

/**
 * Sequencer task whose work completes asynchronously: after execute() is called,
 * the task blocks until it is notified to finish, cancel or error.
 */
public abstract class RXActivityEventSequencerTask extends RXSequencerTask {

	/**
	 * The count is one, so the first notify call releases the wait. Later calls set their flag but
	 * no longer affect the wait.
	 */
	private CountDownLatch mLatch;
	private boolean mCancelTask;
	private Throwable mThrowable;
	
	/**
	 * Construct a RXActivityEventSequencerTask
	 */
	public RXActivityEventSequencerTask(Activity activity) {
		super(activity);
		mLatch = new CountDownLatch(1);
	}

	/**
	 * Method called when the sequencer finishes
	 */
	protected void finishTask() {
		
	}
	
	/**
	 * Method called when the sequencer is cancelled
	 */
	protected void cancelTask() {
		
	}
	
	/**
	 * Method called when the sequencer errors
	 */
	protected void errorTask(Throwable exception) {
		
	}
	
	/**
	 * Notifies the task to no longer be waiting for events
	 */
	public final void notifyToFinish() {
		mLatch.countDown();
	}
	
	/**
	 * Notifies the task to no longer be waiting for events and marks it cancelled
	 */
	protected final void notifyToCancel() {
		mCancelTask = true;
		mLatch.countDown();
	}
	
	/**
	 * Notifies the task that an exception has occurred
	 * @param t exception thrown
	 */
	protected final void notifyToError(Throwable t) {
		mThrowable = t;
		mLatch.countDown();
	}
	
	/**
	 * Halts the current process resuming when the latch has reached zero
	 */
	private void halt(Subscriber<? super RXSequenceEvent> sub) {
		try {
			// Blocks the subscribing thread until a notify call arrives. The start-up chain
			// subscribes these tasks on worker threads.
			mLatch.await();
		}
		catch(InterruptedException ex) {
			sub.onError(ex);
		}
	}

	@Override
	public final void execute(Subscriber<? super RXSequenceEvent> sub) {
		// Subclasses implement the no-argument execute() and report the result through the notify
		// methods instead.
		throw new IllegalStateException("Trying to call execute(subscriber)!");
	}
	
	@Override
	protected void performTask(Subscriber<? super RXSequenceEvent> sub) {
		MobiLog.getLog().i(TAG, "Calling isCompletedAlready [{}]", taskName);
		if(isCompletedAlready()) {
			MobiLog.getLog().i(TAG, "task completed [{}]", taskName);
			sub.onCompleted();
		}
		else {
			MobiLog.getLog().i(TAG, "Calling assertionErrorCheck [{}]", taskName);
			if(!assertionErrorCheck(sub)) {
				// As in RXSequencerTask, the task ends without being executed.
				MobiLog.getLog().i(TAG, "assertionErrorCheck returned false, task not executed [{}]", taskName);
				sub.onCompleted();
				return;
			}
			MobiLog.getLog().i(TAG, "assertionErrorCheck returned true, calling execute [{}]", taskName);
			execute();
			halt(sub);
			MobiLog.getLog().i(TAG, "done with execute(), task completed [{}]", taskName);
			// If more than one notify call set a flag, an error takes precedence over a cancel,
			// and a cancel over a finish.
			if(mThrowable != null) {
				MobiLog.getLog().i(TAG, "error thrown, task completed [{}]", taskName);
				errorTask(mThrowable);
				sub.onError(mThrowable);
			}
			else if(mCancelTask) {
				MobiLog.getLog().i(TAG, "task cancelled, task completed [{}]", taskName);
				cancelTask();
				// The cancel event is emitted before completion. ConnectLifeCycle reacts to it by
				// dropping its subscription and closing the app.
				sub.onNext(new RXSequenceEvent(RXSequenceEvent.TYPE_CANCELLED, null));
				sub.onCompleted();
			}
			else {
				MobiLog.getLog().i(TAG, "task finally finished, task completed [{}]", taskName);
				finishTask();
				sub.onCompleted();
			}
		}
	}
	
	/**
	 * This is the method the task wishes to execute. This is ideal for classes where the asynchronous
	 * event is going to be launched in an activity such as the following:
	 * 
	 * Launch Activity
	 * Wait for activity to complete
	 * Notify initialization sequencer task to succeed or fail based on result from activity
	 * 
	 */
	public abstract void execute();
}

package com.symerex.client.connect.core.new_sequencer;

import android.app.Activity;
import android.content.Context;

import com.symerex.client.connect.core.log.MobiLog;

import java.lang.ref.WeakReference;

import rx.Observable;
import rx.Subscriber;

/**
 * As an OnSubscribe, the task runs each time the Observable built from it is subscribed, on the
 * subscribing thread.
 */
public abstract class RXSequencerTask implements Observable.OnSubscribe<RXSequenceEvent> {
    
	/**
	 * Base TAG for all RXSequencerTask classes
	 */
	protected final String TAG = "RXSequencerTask";
	
	/**
	 * Name of the task to be executed
	 */
	protected final String taskName;
	
	/**
	 * Activity which sequencer depends on
	 */
    private final WeakReference<Activity> mWeakActivity;
	
	/**
	 * Construct a RXSequencerTask
	 */
	public RXSequencerTask(Activity activity) {
		taskName = getClass().getSimpleName();
		mWeakActivity = new WeakReference<Activity>(activity);
	}
	
	/**
	 * Returns a valid activity or null
	 */
	public final Activity getValidActivity() {
		Activity act = mWeakActivity.get();
		// Null out the activity if no longer valid
		if(act != null && act.isDestroyed()) {
			act = null;
		}
		return act;
	}
	
	/**
	 * Returns a valid application context or null
	 */
	public final Context getValidAppContext() {
		Activity act = getValidActivity();
		return (act != null) ? act.getApplicationContext() : null;
	}
	
	/**
	 * Method to check if a RXSequencerTask has already been done
	 * @return true if we are able to skip, false if the process still need to be executed
	 */
	public abstract boolean isCompletedAlready();
	
	/**
	 * Method to check if an assertion error was made in before checking that we can skip this check
	 * @return true if we can proceed to execution, false if we cannot
	 */
	public abstract boolean assertionErrorCheck(Subscriber<? super RXSequenceEvent> sub);
	
	/**
	 * This subscriber will be given any events that happen inside of the sequence
	 * Subscriber will need to proceed onwards to keep the RX chain alive
	 */
	public abstract void execute(Subscriber<? super RXSequenceEvent> sub);
	
	/**
	 * This method performs the task using the approach defined by child classes
	 * @param sub subscriber to be given events by the task, including pass-through event
	 */
	protected void performTask(Subscriber<? super RXSequenceEvent> sub) {
		MobiLog.getLog().i(TAG, "Calling isCompletedAlready [{}]", taskName);
		// A skipped task completes without emitting any event.
		if(isCompletedAlready()) {
			MobiLog.getLog().i(TAG, "task completed [{}]", taskName);
			if(!sub.isUnsubscribed()) {
				sub.onCompleted();
			}
		}
		else {
			MobiLog.getLog().i(TAG, "Calling assertionErrorCheck [{}]", taskName);
			if(assertionErrorCheck(sub)) {
				MobiLog.getLog().i(TAG, "assertionErrorCheck returned true, calling execute [{}]", taskName);
				// execute(sub) must end by calling onCompleted or onError on sub. Otherwise the
				// enclosing concat never moves on to the next task.
				execute(sub);
				MobiLog.getLog().i(TAG, "done with execute(), task completed [{}]", taskName);
			}
			else {
				// The task is not executed. A check that reports an error has already called
				// onError, and the wrapper in call drops this completion once downstream is gone.
				MobiLog.getLog().i(TAG, "assertionErrorCheck returned false, task not executed [{}]", taskName);
				if(!sub.isUnsubscribed()) {
					sub.onCompleted();
				}
			}
		}
	}
	
	/**
	 * Called to indicate that the sequencer task should perform its task
	 */
	@Override
	public final void call(final Subscriber<? super RXSequenceEvent> sub) {
		// The wrapper drops every signal once downstream has unsubscribed, for example after
		// stopInitializeSequence, so late task results go nowhere.
		performTask(new Subscriber<RXSequenceEvent>() {
			@Override
			public void onCompleted() {
				MobiLog.getLog().i(TAG, "{} completed successfully", taskName);
				if(!sub.isUnsubscribed()) {
					sub.onCompleted();
				}
			}

			@Override
			public void onError(Throwable e) {
				MobiLog.getLog().i(TAG, "error occurred while executing {}", taskName);
				if(!sub.isUnsubscribed()) {
					sub.onError(e);
				}
			}

			@Override
			public void onNext(RXSequenceEvent event) {
				MobiLog.getLog().i(TAG, "onNext() call for {}", taskName);
				if(!sub.isUnsubscribed()) {
					sub.onNext(event);
				}
			}
		});
	}
}

/*
 * Shows a floating panel listing the receiver devices held by ControllerManager, lets the user
 * pick one to connect to, and closes itself when the controller says the list should no longer be
 * shown. The fragment listens to controller events from onAttach until onDetach. UI work caused by
 * those events is posted to a main-looper Handler, so adapter changes and toasts run on the UI
 * thread. When the host is checked as "PlaybackActivity", a dismiss timer starts in onCreate,
 * every touch restarts it, and picking a device cancels it.
 */
package com.symerex.client.connect.core.ui.msmenu;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.symerex.client.connect.core.AppManager;
import com.symerex.client.connect.core.R;
import com.symerex.client.connect.core.log.MobiLog;
import com.symerex.client.connect.core.ui.ReceiverDeviceAdapter;
import com.symerex.client.connect.core.util.ControllerManager;
import com.symerex.client.connect.core.util.ControllerManager.ControllerEvent;
import com.symerex.client.connect.core.util.UIUtils;

public class MsDeviceChooserDialogFragment extends DialogFragment implements
		OnTouchListener, OnItemClickListener,
		ControllerManager.ControllerListener {

	public static final String TAG = MsDeviceChooserDialogFragment.class
			.getSimpleName();

	/**
	 * Idle time before auto-dismiss; each touch restarts the full 3000 ms, so a touch at 2 s moves
	 * the dismissal to 5 s.
	 */
	private static final int SCHEDULED_FADE_OUT_DELAY_MS = 3000;

	private ReceiverDeviceAdapter mDevicesAdapter;
	private Handler mHandler;
	private Activity mActivity;
	private Runnable mRunnableDismissTask;

	/**
	 * Rebuilds the adapter from the controller's current list so removed devices disappear; it
	 * does nothing before onCreateView has created the adapter.
	 */
	private void repopulateDeviceList() {
		if (mDevicesAdapter != null) {
			mDevicesAdapter.clear();
			mDevicesAdapter.addAll(ControllerManager.getInstance()
					.getDevices());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Bound to the main looper whatever thread creates it, so posted runnables always run on
		// the UI thread.
		mHandler = new Handler(Looper.getMainLooper());
		setStyle(DialogFragment.STYLE_NO_TITLE,
				android.R.style.Theme_Panel);
		// One Runnable instance is kept so that removeCallbacks can cancel exactly the pending
		// dismiss.
		mRunnableDismissTask = new Runnable() {
			@Override
			public void run() {
				dismissAllowingStateLoss();
			}
		};
		// mActivity is already set here because onAttach runs before onCreate, so the activity
		// check in startDismissTimer sees the host.
		startDismissTimer();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		adjustDialogWindow();
		View view =
				inflater.inflate(R.layout.multiscreen_device_list, container,
						false);
		ListView devicesList = (ListView) view.findViewById(R.id.ms_list_devices);

		// setNotifyOnChange(true) below makes each clear and addAll in repopulateDeviceList
		// refresh the ListView.
		mDevicesAdapter =
				new ReceiverDeviceAdapter(getActivity(),
						R.layout.device_list_cell, R.id.cell_txt_device,
						ControllerManager.getInstance().getDevices());

		mDevicesAdapter.setNotifyOnChange(true);
		devicesList.setAdapter(mDevicesAdapter);
		devicesList.setOnItemClickListener(this);
		getDialog().setCanceledOnTouchOutside(true);
		// Both the root and the list get this listener so touches anywhere restart the timer;
		// onTouch returns false, so scrolling and item clicks still go through.
		view.setOnTouchListener(this);
		devicesList.setOnTouchListener(this);
		// A click on the parent layout area outside the list closes the dialog.
		view.findViewById(R.id.ms_parent_layout).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				dismiss();
			}
		});
		return view;
	}

	/**
	 * Adjusts the position of the dialog
	 */
	private void adjustDialogWindow() {
		Window dialogWindow = getDialog().getWindow();
		// A fresh LayoutParams replaces the window's attributes; with RIGHT gravity, x counts from
		// the right edge, so a value of 20 puts the panel 20 px from the right.
		LayoutParams layoutParams = new LayoutParams();
		layoutParams.gravity = Gravity.RIGHT | Gravity.TOP;
		layoutParams.x = getResources().getInteger(R.integer.connect_device_chooser_margin_right);
		dialogWindow.setAttributes(layoutParams);
	}

	@Override
	public void onStart() {
		super.onStart();
		repopulateDeviceList();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
		ControllerManager.getInstance().registerListener(this);
	}

	@Override
	public boolean onControllerChanged(ControllerEvent controllerEvent) {
		if (controllerEvent == ControllerEvent.EVENT_CONTROLLER_DEVICE_LIST_CHANGED) {
			/*
			 * Don't use mDevicesAdapter.notifyDataSetChanged() alone, it won't
			 * remove device(s) from list.
			 */
			if (ControllerManager.getInstance().shouldShowDeviceList()) {
				// repopulate the list only if we have to. onStart() also
				// repopulates the list
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						repopulateDeviceList();
						mDevicesAdapter.notifyDataSetChanged();
					}
				});
			} else {
				// the list is not to be shown, so dismiss the dialog
				dismissAllowingStateLoss();
			}
		} else if (controllerEvent == ControllerEvent.EVENT_CONTROLLER_DEVICE_CONNECTION_CHANGED) {
			// Connection state shown in the cells may change without the list changing, so only a
			// redraw is posted before re-checking visibility.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mDevicesAdapter.notifyDataSetChanged();
					// if the list should not be displayed any more, dismiss
					if (!ControllerManager.getInstance()
							.shouldShowDeviceList()) {
						dismissAllowingStateLoss();
					}
				}
			});
		} else if (controllerEvent == ControllerEvent.EVENT_CONTROLLER_DEVICE_AUTHENTICATED) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mDevicesAdapter.notifyDataSetChanged();
				}
			});
		} else if (controllerEvent == ControllerEvent.EVENT_CONTROLLER_AUTHENTICATION_FAILURE){
		    // The application context is cast to AppManager to show the failure toast.
		    mHandler.post(new Runnable() {
				@Override
				public void run() {
					AppManager app = (AppManager) mActivity.getApplicationContext();
					app.showToast(getString(R.string.remote_device_auth_failure_message));
				}
			});
		}
		// Returns true for every event, including ones this dialog ignores.
		return true;
	}

	@Override
	public void onDetach() {
		// Unregistered before super.onDetach so no controller callback reaches a detached
		// fragment.
		ControllerManager.getInstance().unregisterListener(this);
		super.onDetach();
	}

	@Override
	public void onStop() {
		super.onStop();
		// dismiss the dialog when the app is backgrounded
		dismissAllowingStateLoss();
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view,
			int position, long id) {
		cancelDismissTimer();
		// The name is read from the cell only for logging; the device itself comes from the
		// adapter at the same position.
		TextView txtDeviceName = (TextView) view.findViewById(R.id.cell_txt_device);
		MobiLog.getLog().d(TAG, "onItemClick> device name={}, position: {}", txtDeviceName.getText() ,position);
		ControllerManager.getInstance().connectToDevice(mDevicesAdapter.getItem(position));
		mDevicesAdapter.notifyDataSetChanged();
		// The state-loss variant avoids an exception if the activity has already saved its state.
		dismissAllowingStateLoss();
	}

	/**
	 * Starts the timer to dismiss the dialog
	 */
	private void startDismissTimer() {
		// Outside PlaybackActivity no timer runs, so the dialog stays until an outside touch, a
		// pick, or onStop.
		if (UIUtils.isConcreteActivity(mActivity, "PlaybackActivity")) {
			mHandler.postDelayed(mRunnableDismissTask, SCHEDULED_FADE_OUT_DELAY_MS);
		}
	}

	/**
	 * Cancels the timer to dismiss the dialog
	 */
	private void cancelDismissTimer() {
		if (UIUtils.isConcreteActivity(mActivity, "PlaybackActivity")) {
			mHandler.removeCallbacks(mRunnableDismissTask);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		/* Start or reset the count down to dismiss this dialog **/
		cancelDismissTimer();
		// Cancelling first leaves at most one pending dismiss.
		startDismissTimer();
		return false;
	}

}

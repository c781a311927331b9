/*
 * Player activity that posts a ResumeTask 200 ms after its first resume and ignores back-key
 * releases that arrive without a prior key press.
 */
package com.symerex.client.tmobiletvhd;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;

import com.symerex.client.luaj.android.AndroidLuaJPlayer;

public class SymeRexPlayer extends AndroidLuaJPlayer {
	
	private boolean resumeScheduled = false;
	/**
	 * Set by every key press and cleared by the next accepted release.
	 */
	private boolean keyPressed = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        
		keyPressed = true;
        return super.onKeyDown(keyCode, event);
    }
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
	
		// ignore a back key release that had no matching key press
		if (KeyEvent.KEYCODE_BACK == keyCode && !keyPressed) {
			return false;
		}
		keyPressed = false;
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	protected void onResume() {
		
		super.onResume();
		
		Handler handler = new Handler(this.getMainLooper());
		// A new ResumeTask is built on each resume, but the flag lets only the first one be
		// posted.
		ResumeTask resumeTask = new ResumeTask(this);
		// schedule the task only on the first resume
		if (!resumeScheduled) {
			resumeScheduled = true;
			handler.postDelayed(resumeTask, 200L);
		}
	}
	
	@Override
	public void setContentView(View v) {
		
		super.setContentView(v);
	}
}

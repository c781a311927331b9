/*
 * A Runnable that replays a gained-focus event on the player while it still has focus and is not
 * finishing.
 */
package com.symerex.client.tmobiletvhd;

/**
 * Posted by SymeRexPlayer shortly after its first onResume. When the activity resumed behind the
 * keyguard, AndroidLuaJPlayer waits for the window focus to resume the player; if the focus came
 * before the keyguard was gone, no further focus event arrives, so this passes the focus on again.
 */
public class ResumeTask implements Runnable {

	private final SymeRexPlayer player;

	public ResumeTask(SymeRexPlayer player) {
		this.player = player;
	}

	public void run() {
		// A finishing activity is skipped, so the player is not resumed while it closes.
		if (!player.isFinishing() && player.hasWindowFocus()) {
			player.onWindowFocusChanged(true);
		}
	}
}

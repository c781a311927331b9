// Stand-in for uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener (ActionBar-PullToRefresh
// 0.9.x; Maven Central only serves an older version with another API).
package uk.co.senab.actionbarpulltorefresh.library.listeners;

import android.view.View;

public interface OnRefreshListener {
    /** Called when the user has pulled the given pullable view far enough to refresh. */
    void onRefreshStarted(View view);
}

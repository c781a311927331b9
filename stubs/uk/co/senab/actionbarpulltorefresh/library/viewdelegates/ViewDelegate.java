// Stand-in for uk.co.senab.actionbarpulltorefresh.library.viewdelegates.ViewDelegate (ActionBar-PullToRefresh
// 0.9.x; Maven Central only serves an older version with another API). Given to
// ActionBarPullToRefresh.SetupWizard.useViewDelegate for views whose "scrolled to the top" test is special.
package uk.co.senab.actionbarpulltorefresh.library.viewdelegates;

import android.view.View;

public interface ViewDelegate {
    /** True when the view is at its top, so a downward drag on it (at x, y in its own coordinates) is a pull. */
    boolean isReadyForPull(View view, float x, float y);
}

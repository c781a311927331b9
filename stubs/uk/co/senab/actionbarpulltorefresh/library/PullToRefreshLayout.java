// Stand-in for uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout (ActionBar-PullToRefresh 0.9.x;
// Maven Central only serves an older version with another API). A FrameLayout that watches touches: a
// downward drag that starts on a pullable child which is at its top (its ViewDelegate says so, or it cannot
// scroll up) and goes further than the option's fraction of that child's height starts a refresh and calls
// the OnRefreshListener once; setRefreshComplete ends it. It draws no header.
package uk.co.senab.actionbarpulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;
import uk.co.senab.actionbarpulltorefresh.library.viewdelegates.ViewDelegate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PullToRefreshLayout extends FrameLayout {

    private final int mTouchSlop;
    private Options mOptions = Options.create().build();
    private OnRefreshListener mListener;
    private List<View> mPullableViews = new ArrayList<View>();
    private Map<Class<?>, ViewDelegate> mViewDelegates;

    private View mPullView;
    private float mInitialY;
    private boolean mRefreshing;

    public PullToRefreshLayout(Context context) {
        this(context, null);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    void setup(Options options, OnRefreshListener listener, List<View> pullableViews,
            Map<Class<?>, ViewDelegate> viewDelegates) {
        mOptions = options;
        mListener = listener;
        mPullableViews = pullableViews;
        mViewDelegates = viewDelegates;
    }

    public boolean isRefreshing() {
        return mRefreshing;
    }

    /**
     * Only the flag is cleared here; the library's setRefreshComplete also hides its header.
     */
    public void setRefreshComplete() {
        mRefreshing = false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mInitialY = ev.getY();
                mPullView = (mRefreshing || mListener == null || !isEnabled()) ? null : pullableViewAt(ev.getX(), ev.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                if (mPullView != null && ev.getY() - mInitialY
                        > Math.max(mTouchSlop, mOptions.refreshScrollDistance * mPullView.getHeight())) {
                    View pulled = mPullView;
                    mPullView = null;
                    mRefreshing = true;
                    mListener.onRefreshStarted(pulled);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mPullView = null;
                break;
            default:
                break;
        }
        // While a pull may be under way the layout keeps receiving the gesture even if no child takes it.
        boolean handled = super.dispatchTouchEvent(ev);
        return handled || mPullView != null;
    }

    private View pullableViewAt(float x, float y) {
        int[] own = new int[2];
        int[] child = new int[2];
        getLocationOnScreen(own);
        for (View view : mPullableViews) {
            if (view.getVisibility() != View.VISIBLE) {
                continue;
            }
            view.getLocationOnScreen(child);
            float cx = x + own[0] - child[0];
            float cy = y + own[1] - child[1];
            if (cx >= 0 && cy >= 0 && cx < view.getWidth() && cy < view.getHeight() && isReadyForPull(view, cx, cy)) {
                return view;
            }
        }
        return null;
    }

    private boolean isReadyForPull(View view, float x, float y) {
        if (mViewDelegates != null) {
            for (Map.Entry<Class<?>, ViewDelegate> entry : mViewDelegates.entrySet()) {
                if (entry.getKey().isInstance(view)) {
                    return entry.getValue().isReadyForPull(view, x, y);
                }
            }
        }
        // With no matching delegate, this stub only asks whether the view can scroll up; the
        // library first looks for its built-in delegates for list, scroll and web views.
        return !view.canScrollVertically(-1);
    }
}

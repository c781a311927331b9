// Stand-in for uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh (ActionBar-PullToRefresh 0.9.x;
// Maven Central only serves an older version with another API): the setup chain that tells a
// PullToRefreshLayout which children may be pulled, how to judge them, and whom to call.
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.view.View;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;
import uk.co.senab.actionbarpulltorefresh.library.viewdelegates.ViewDelegate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ActionBarPullToRefresh {

    public static SetupWizard from(Activity activity) {
        return new SetupWizard(activity);
    }

    public static class SetupWizard {
        private final Activity mActivity;
        private int[] mPullableIds;
        private final Map<Class<?>, ViewDelegate> mViewDelegates = new LinkedHashMap<Class<?>, ViewDelegate>();
        public OnRefreshListener mOnRefreshListener;
        public Options mOptions;

        private SetupWizard(Activity activity) {
            mActivity = activity;
        }

        public SetupWizard options(Options options) {
            mOptions = options;
            return this;
        }

        public SetupWizard listener(OnRefreshListener listener) {
            mOnRefreshListener = listener;
            return this;
        }

        public SetupWizard theseChildrenArePullable(int... viewIds) {
            mPullableIds = viewIds;
            return this;
        }

        public SetupWizard useViewDelegate(Class<?> viewClass, ViewDelegate delegate) {
            mViewDelegates.put(viewClass, delegate);
            return this;
        }

        /** With no pullable ids named, every direct child of the layout is pullable. */
        public void setup(PullToRefreshLayout layout) {
            List<View> pullable = new ArrayList<View>();
            if (mPullableIds != null) {
                for (int id : mPullableIds) {
                    View view = layout.findViewById(id);
                    if (view == null) {
                        view = mActivity.findViewById(id);
                    }
                    if (view != null) {
                        pullable.add(view);
                    }
                }
            } else {
                for (int i = 0; i < layout.getChildCount(); i++) {
                    pullable.add(layout.getChildAt(i));
                }
            }
            // Here setup only hands the views, options, listener and delegates to the layout; the
            // library's setup also adds a header view to the activity's window, which this stub
            // never does.
            layout.setup(mOptions != null ? mOptions : Options.create().build(), mOnRefreshListener, pullable,
                    mViewDelegates);
        }
    }
}

/*
 * Base binder for one module row. bind fills the holder's shared title and see-more views, while
 * subclasses supply hasMore and may override the attach, detach and save-state hooks that
 * ModuleAdapter calls. A see-more click packs the module's title, section id, source query and
 * item type into the intent extras that ModuleChildActivity reads. It then navigates through Flow
 * to the module child path.
 */
package com.symerex.client.connect.mobile.modules;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.symerex.client.connect.core.flow.Flow;
import com.symerex.client.connect.core.flow.PathHelper;
import com.symerex.client.util.MobiUtil;

import static com.symerex.client.connect.mobile.modules.ModuleConstants.MODULE_CHILD_ITEM_TEMPLATE_TYPE;
import static com.symerex.client.connect.mobile.modules.ModuleConstants.MODULE_CHILD_SOURCE_QUERY;
import static com.symerex.client.connect.mobile.modules.ModuleConstants.MODULE_CHILD_TITLE;
import static com.symerex.client.connect.mobile.modules.ModuleConstants.MODULE_ID;

public abstract class ModuleTemplate<T extends ModuleVH> {
    public void bind(final ModuleData module, final T moduleVH, final Activity activity) {
        TextView title = moduleVH.getTitleView();

        if (title != null) {
            if (MobiUtil.isValid(module.getTitle())) {
                title.setText(module.getTitle());
                title.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the space the title occupies in the layout.
                title.setVisibility(View.INVISIBLE);
            }
        }

        View seeMore = moduleVH.getSeeAllView();
        if (seeMore != null) {
            // Each subclass decides through hasMore; when it returns false the link is hidden with
            // GONE and takes no space.
            if (hasMore(activity.getApplicationContext(), module)) {
                seeMore.setVisibility(View.VISIBLE);
                seeMore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The flags array and the intent are handed to Flow.goTo together with
                        // PathHelper.getModuleChild(); the title extra also becomes the child
                        // screen's toolbar title.
                        int[] flags = {Intent.FLAG_ACTIVITY_CLEAR_TOP};
                        Intent childActivityIntent = new Intent();
                        childActivityIntent.putExtra(MODULE_CHILD_TITLE, module.getTitle());
                        childActivityIntent.putExtra(MODULE_ID, module.getSectionId());
                        childActivityIntent.putExtra(MODULE_CHILD_SOURCE_QUERY, module.getSourceQuery());
                        childActivityIntent.putExtra(MODULE_CHILD_ITEM_TEMPLATE_TYPE, module.getItemType());

                        Flow.goTo(activity,
                                PathHelper.getModuleChild(),
                                flags,
                                0,
                                childActivityIntent
                        );
                    }
                });
            } else {
                seeMore.setVisibility(View.GONE);
            }
        }

    }

    protected abstract boolean hasMore(final Context context, final ModuleData module);

    public void onAttached(final T holder) { /* Do Nothing */ }

    public void onDetached(final T holder) { /* Do Nothing */ }

    public void saveState(final T holder) { /* Do Nothing */ }
}

/*
 * Maps integer template codes to module templates, item templates and their view holders, so the
 * same code must be used for a module's template and its view holder. The module codes run 1 to 8,
 * and the item codes run 2 to 8. The template factories fall back to a brief landscape template
 * for any other code, but the view holder factories throw for any code they do not list. A code
 * that yields a template can therefore still fail when its view holder is requested.
 */
package com.symerex.client.connect.mobile.modules;

import android.content.Context;
import android.view.ViewGroup;

import com.symerex.client.connect.mobile.modules.templates.child.LandscapeBriefItemTemplate;
import com.symerex.client.connect.mobile.modules.templates.child.LandscapeFreeScrollItemTemplate;
import com.symerex.client.connect.mobile.modules.templates.child.LandscapeGridItemTemplate;
import com.symerex.client.connect.mobile.modules.templates.child.LandscapeSnapScrollItemTemplate;
import com.symerex.client.connect.mobile.modules.templates.child.PosterBriefItemTemplate;
import com.symerex.client.connect.mobile.modules.templates.child.PosterFreeScrollItemTemplate;
import com.symerex.client.connect.mobile.modules.templates.child.PosterGridItemTemplate;
import com.symerex.client.connect.mobile.modules.templates.module.FullBleedTemplate;
import com.symerex.client.connect.mobile.modules.templates.module.LandscapeBriefTemplate;
import com.symerex.client.connect.mobile.modules.templates.module.LandscapeFreeScrollTemplate;
import com.symerex.client.connect.mobile.modules.templates.module.LandscapeGridTemplate;
import com.symerex.client.connect.mobile.modules.templates.module.LandscapeSnapScrollTemplate;
import com.symerex.client.connect.mobile.modules.templates.module.PosterBriefTemplate;
import com.symerex.client.connect.mobile.modules.templates.module.PosterFreeScrollTemplate;
import com.symerex.client.connect.mobile.modules.templates.module.PosterGridTemplate;

/**
 * Holds only static factory methods and no state, so it is never instantiated for use.
 */
public class ModuleTemplateFactory {

    /**
     * Returns a new template instance on every call, so callers do not share template objects.
     */
    public static ModuleTemplate createModuleTemplate(int moduleTemplateType) {
        ModuleTemplate template;
        // For example, code 5 yields a LandscapeFreeScrollTemplate, and codes 0 or 9 fall to the
        // default.
        switch (moduleTemplateType) {
            case 1:
                template = new FullBleedTemplate();
                break;
            case 2:
                template = new LandscapeGridTemplate();
                break;
            case 3:
                template = new LandscapeBriefTemplate();
                break;
            case 4:
                template = new PosterBriefTemplate();
                break;
            case 5:
                template = new LandscapeFreeScrollTemplate();
                break;
            case 6:
                template = new PosterFreeScrollTemplate();
                break;
            case 7:
                template = new PosterGridTemplate();
                break;
            case 8:
                template = new LandscapeSnapScrollTemplate();
                break;
            // Any code outside 1 to 8, including negatives, gets the brief landscape template
            // instead of an error.
            default:
                template = new LandscapeBriefTemplate();
        }

        return template;
    }

    /**
     * Builds the view holder through a static factory on the template class matching the code,
     * using the same code numbering as createModuleTemplate.
     */
    public static ModuleVH createModuleVH(int moduleTemplateType, Context context, ViewGroup parent) {
        ModuleVH vh;
        switch (moduleTemplateType) {
            case 1:
                vh = FullBleedTemplate.createViewHolder(context, parent);
                break;
            case 2:
                vh = LandscapeGridTemplate.createViewHolder(context, parent);
                break;
            case 3:
                vh = LandscapeBriefTemplate.createViewHolder(context, parent);
                break;
            case 4:
                vh = PosterBriefTemplate.createViewHolder(context, parent);
                break;
            case 5:
                // This template's factory method is named createVH rather than createViewHolder,
                // so a rename on either side must keep this call in step.
                vh = LandscapeFreeScrollTemplate.createVH(context, parent);
                break;
            case 6:
                vh = PosterFreeScrollTemplate.createViewHolder(context, parent);
                break;
            case 7:
                vh = PosterGridTemplate.createViewHolder(context, parent);
                break;
            case 8:
                vh = LandscapeSnapScrollTemplate.createViewHolder(context, parent);
                break;
            // Unlike createModuleTemplate, an unknown code is not replaced here, so a code such as
            // 9 throws IllegalArgumentException when the adapter builds the holder.
            default:
                throw new IllegalArgumentException("UNSUPPORTED MODULE TYPE");
        }
        return vh;
    }

    /**
     * Item templates describe the children inside a module, and their codes line up with the
     * module codes 2 to 8.
     */
    public static ModuleItemTemplate createItemTemplate(int itemTemplateType) {
        ModuleItemTemplate template;
        // Code 1 has no item case, so it reaches the default and yields a brief landscape item
        // template.
        switch (itemTemplateType) {
            case 2:
                template = new LandscapeGridItemTemplate();
                break;
            case 3:
                template = new LandscapeBriefItemTemplate();
                break;
            case 4:
                template = new PosterBriefItemTemplate();
                break;
            case 5:
                template = new LandscapeFreeScrollItemTemplate();
                break;
            case 6:
                template = new PosterFreeScrollItemTemplate();
                break;
            case 7:
                template = new PosterGridItemTemplate();
                break;
            case 8:
                template = new LandscapeSnapScrollItemTemplate();
                break;
            default:
                // Any unlisted code, including 1, silently maps to the brief landscape item.
                template = new LandscapeBriefItemTemplate();
        }
        return template;
    }

    /**
     * The codes are the item codes of createItemTemplate, although the parameter is named after
     * module types.
     */
    public static ModuleVH createItemVH(int moduleTemplateType, Context context, ViewGroup parent) {
        ModuleVH vh;
        switch (moduleTemplateType) {
            case 2:
                vh = LandscapeGridItemTemplate.createItemVH(context, parent);
                break;
            case 3:
                vh = LandscapeBriefItemTemplate.createItemVH(context, parent);
                break;
            case 4:
                vh = PosterBriefItemTemplate.createItemVH(context, parent);
                break;
            case 5:
                vh = LandscapeFreeScrollItemTemplate.createItemVH(context, parent);
                break;
            case 6:
                // This item class exposes createItemViewHolder, while the others use createItemVH.
                vh = PosterFreeScrollItemTemplate.createItemViewHolder(context, parent);
                break;
            case 7:
                vh = PosterGridItemTemplate.createItemVH(context, parent);
                break;
            case 8:
                vh = LandscapeSnapScrollItemTemplate.createItemVH(context, parent);
                break;
            default:
                // Code 1 throws here even though createItemTemplate accepts it, so a module using
                // code 1 must not request item holders.
                throw new IllegalArgumentException("UNSUPPORTED ITEM TEMPLATE TYPE");
        }

        return vh;
    }
}

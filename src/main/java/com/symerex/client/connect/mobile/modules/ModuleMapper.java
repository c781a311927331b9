/*
 * Converts template names into the integer module types from ModuleConstants, and module types
 * into item types. findFirstSupportedModuleTemplateOrDefault walks a list of names through a
 * private lookup that returns -1 for unknown names and takes the first match.
 * mapModuleTypeToItemType collapses every module type to a poster or landscape item type, and
 * mapModuleStringToTypeOrDefault maps a single name with its own fallback. The two fallbacks
 * differ: landscape brief for the list lookup, landscape free scroll for a single name.
 */
package com.symerex.client.connect.mobile.modules;

import android.support.annotation.NonNull;

import com.symerex.client.util.MobiUtil;

import java.util.List;

import static com.symerex.client.connect.mobile.modules.ModuleConstants.MODULE_TEMPLATE_FULL_BLEED;
import static com.symerex.client.connect.mobile.modules.ModuleConstants.MODULE_TEMPLATE_LANDSCAPE_BRIEF;
import static com.symerex.client.connect.mobile.modules.ModuleConstants.MODULE_TEMPLATE_LANDSCAPE_GRID;
import static com.symerex.client.connect.mobile.modules.ModuleConstants.MODULE_TEMPLATE_LANDSCAPE_HORIZONTAL_FREE_SCROLL;
import static com.symerex.client.connect.mobile.modules.ModuleConstants.MODULE_TEMPLATE_LANDSCAPE_HORIZONTAL_SNAP_SCROLL;
import static com.symerex.client.connect.mobile.modules.ModuleConstants.MODULE_TEMPLATE_POSTER_BRIEF;
import static com.symerex.client.connect.mobile.modules.ModuleConstants.MODULE_TEMPLATE_POSTER_GRID;
import static com.symerex.client.connect.mobile.modules.ModuleConstants.MODULE_TEMPLATE_POSTER_HORIZONTAL_FREE_SCROLL;
import static com.symerex.client.connect.mobile.modules.ModuleConstants.TYPE_FULL_BLEED;
import static com.symerex.client.connect.mobile.modules.ModuleConstants.TYPE_LANDSCAPE_BRIEF;
import static com.symerex.client.connect.mobile.modules.ModuleConstants.TYPE_LANDSCAPE_FREE_SCROLL;
import static com.symerex.client.connect.mobile.modules.ModuleConstants.TYPE_LANDSCAPE_GRID;
import static com.symerex.client.connect.mobile.modules.ModuleConstants.TYPE_LANDSCAPE_SNAP_SCROLL;
import static com.symerex.client.connect.mobile.modules.ModuleConstants.TYPE_POSTER_BRIEF;
import static com.symerex.client.connect.mobile.modules.ModuleConstants.TYPE_POSTER_FREE_SCROLL;
import static com.symerex.client.connect.mobile.modules.ModuleConstants.TYPE_POSTER_GRID;

public class ModuleMapper {
    /**
     * Value 3; returned when the list is empty or none of its names is known.
     */
    private static final int DEFAULT_MODULE_TEMPLATE = TYPE_LANDSCAPE_BRIEF;

    /**
     * Same table as mapModuleStringToTypeOrDefault except that unknown names give -1, which lets
     * the caller tell a miss from a match. A null name makes the string switch throw
     * NullPointerException.
     */
    private int mapModuleStringToSupportedType(final String module_template) {
        switch (module_template) {
            case MODULE_TEMPLATE_LANDSCAPE_GRID:
                return TYPE_LANDSCAPE_GRID;
            case MODULE_TEMPLATE_FULL_BLEED:
                return TYPE_FULL_BLEED;
            case MODULE_TEMPLATE_POSTER_GRID:
                return TYPE_POSTER_GRID;
            case MODULE_TEMPLATE_LANDSCAPE_BRIEF:
                return TYPE_LANDSCAPE_BRIEF;
            case MODULE_TEMPLATE_POSTER_BRIEF:
                return TYPE_POSTER_BRIEF;
            case MODULE_TEMPLATE_POSTER_HORIZONTAL_FREE_SCROLL:
                return TYPE_POSTER_FREE_SCROLL;
            case MODULE_TEMPLATE_LANDSCAPE_HORIZONTAL_FREE_SCROLL:
                return TYPE_LANDSCAPE_FREE_SCROLL;
            case MODULE_TEMPLATE_LANDSCAPE_HORIZONTAL_SNAP_SCROLL:
                return TYPE_LANDSCAPE_SNAP_SCROLL;
            default:
                return -1;
        }
    }

    /**
     * Order matters: for ["hero", "poster_grid", "full_bleed"] the first name misses with -1, the
     * second gives 7 and the third is never looked at.
     */
    public int findFirstSupportedModuleTemplateOrDefault(final List<String> module_templates) {
        if (!MobiUtil.isEmpty(module_templates)) {
            for (String template : module_templates) {
                int supportedTemplate = mapModuleStringToSupportedType(template);

                if (supportedTemplate >= 0) {
                    return supportedTemplate;
                }
            }
        }
        return DEFAULT_MODULE_TEMPLATE;
    }

    /**
     * Full bleed and every poster type become the poster grid item type 7; every landscape type,
     * and any unknown value, becomes the landscape grid item type 2. For example 1 gives 7 and 8
     * gives 2.
     */
    public int mapModuleTypeToItemType(int moduleTemplate) {

        switch (moduleTemplate) {
            case TYPE_POSTER_GRID:
            case TYPE_POSTER_BRIEF:
            case TYPE_POSTER_FREE_SCROLL:
            case TYPE_FULL_BLEED:
                // full bleed and poster uses the poster template
                return TYPE_POSTER_GRID;
            case TYPE_LANDSCAPE_BRIEF:
            case TYPE_LANDSCAPE_GRID:
            case TYPE_LANDSCAPE_FREE_SCROLL:
            case TYPE_LANDSCAPE_SNAP_SCROLL:
                return TYPE_LANDSCAPE_GRID;
            default:
                return TYPE_LANDSCAPE_GRID;
        }
    }

    /**
     * Item names go through the module table, so an unknown item name also ends up as landscape
     * free scroll.
     */
    public int mapItemStringToType(String single_item_template) {
        return mapModuleStringToTypeOrDefault(single_item_template);
    }

    /**
     * Unknown names fall through to 5, landscape free scroll, so "hero" gives 5 here while the
     * list lookup with ["hero"] gives 3.
     */
    public int mapModuleStringToTypeOrDefault(@NonNull String module_template) {
        switch (module_template) {
            case MODULE_TEMPLATE_LANDSCAPE_GRID:
                return TYPE_LANDSCAPE_GRID;
            case MODULE_TEMPLATE_FULL_BLEED:
                return TYPE_FULL_BLEED;
            case MODULE_TEMPLATE_POSTER_GRID:
                return TYPE_POSTER_GRID;
            case MODULE_TEMPLATE_LANDSCAPE_BRIEF:
                return TYPE_LANDSCAPE_BRIEF;
            case MODULE_TEMPLATE_POSTER_BRIEF:
                return TYPE_POSTER_BRIEF;
            case MODULE_TEMPLATE_POSTER_HORIZONTAL_FREE_SCROLL:
                return TYPE_POSTER_FREE_SCROLL;
            case MODULE_TEMPLATE_LANDSCAPE_HORIZONTAL_FREE_SCROLL:
                return TYPE_LANDSCAPE_FREE_SCROLL;
            case MODULE_TEMPLATE_LANDSCAPE_HORIZONTAL_SNAP_SCROLL:
                return TYPE_LANDSCAPE_SNAP_SCROLL;
            default:
                return TYPE_LANDSCAPE_FREE_SCROLL;
        }
    }
}

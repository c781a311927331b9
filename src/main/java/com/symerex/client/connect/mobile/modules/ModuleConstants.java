/*
 * Holds the shared constants for modules: intent extra keys that ModuleTemplate writes and
 * ModuleChildActivity reads, module JSON keys, template names with their integer types, and app
 * data source ids.
 */
package com.symerex.client.connect.mobile.modules;

import android.support.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ModuleConstants {

    // Intent related constants
    public static final String MODULE_CHILD_TITLE =  "title";
    public static final String MODULE_ID = "module_id";
    public static final String MODULE_CHILD_SOURCE_QUERY = "fullSearchQuery";
    public static final String MODULE_CHILD_ITEM_TEMPLATE_TYPE = "moduleItemTemplate";

    /**
     * StringDef lets lint restrict annotated String values to the listed extra keys; it has no
     * effect at run time.
     */
    @StringDef({MODULE_CHILD_TITLE, MODULE_ID, MODULE_CHILD_SOURCE_QUERY, MODULE_CHILD_ITEM_TEMPLATE_TYPE})
    public @interface ModuleChildActivityIntentData{}

    // Module JSON Keys
    public static final String MODULE_TEMPLATE_ATTRIBUTE_KEY = "template";
    public static final String MODULE_ITEM_TEMPLATE_ATTRIBUTE_KEY = "item_template";
    public static final String MODULE_CALL_TO_ACTION_SEE_MORE = "See More";

    // Module Types
    public static final String MODULE_TEMPLATE_FULL_BLEED = "full_bleed";
    /**
     * ModuleMapper turns each of these template names into one of the TYPE_ integers below.
     */
    public static final String MODULE_TEMPLATE_LANDSCAPE_GRID = "landscape_grid";
    public static final String MODULE_TEMPLATE_POSTER_GRID = "poster_grid";
    public static final String MODULE_TEMPLATE_LANDSCAPE_BRIEF = "landscape_brief";
    public static final String MODULE_TEMPLATE_POSTER_BRIEF = "poster_brief";
    public static final String MODULE_TEMPLATE_POSTER_HORIZONTAL_FREE_SCROLL = "poster_horizontal";
    public static final String MODULE_TEMPLATE_LANDSCAPE_HORIZONTAL_FREE_SCROLL = "landscape_horizontal";
    public static final String MODULE_TEMPLATE_LANDSCAPE_HORIZONTAL_SNAP_SCROLL = "landscape_horizontal_snap";

    /**
     * Used as RecyclerView view types and passed to ModuleTemplateFactory. They must stay
     * non-negative and distinct, because ModuleMapper treats a negative lookup result as an
     * unsupported template, and equal values would share view holders.
     */
    public static final int TYPE_FULL_BLEED = 1;
    public static final int TYPE_LANDSCAPE_GRID = 2;
    public static final int TYPE_LANDSCAPE_BRIEF = 3;
    public static final int TYPE_POSTER_BRIEF = 4;
    public static final int TYPE_LANDSCAPE_FREE_SCROLL = 5;
    public static final int TYPE_POSTER_FREE_SCROLL = 6;
    public static final int TYPE_POSTER_GRID = 7;
    public static final int TYPE_LANDSCAPE_SNAP_SCROLL = 8;

    // App based data sources
    public static final String APP_QUERY_PREFIX = "app:";
    /**
     * ModuleDataSourceMapper matches only recommendations, clip_recommendations, resume_watching,
     * networks and live_programs, and only when the source query starts with APP_QUERY_PREFIX.
     */
    public static final String APP_DATA_SOURCE_RECOMMENDATIONS = "recommendations";
    public static final String APP_DATA_SOURCE_CLIP_RECOMMENDATIONS = "clip_recommendations";
    public static final String APP_DATA_SOURCE_RELATED = "related_titles";
    public static final String APP_DATA_SOURCE_RESUME_WATCHING = "resume_watching";
    public static final String APP_DATA_SOURCE_MY_PACKAGES = "my_packages";
    public static final String APP_DATA_SOURCE_RECOMMENDED_PACKAGES = "available_packages";
    public static final String APP_DATA_SOURCE_NETWORKS = "networks";
    public static final String APP_DATA_SOURCE_LIVE_PROGRAMS = "live_programs";
    public static final String APP_DATA_SOURCE_WATCHLIST = "watchlist";

    /**
     * Source retention: the annotation serves lint checks only and is dropped from compiled
     * classes.
     */
    @Retention(RetentionPolicy.SOURCE)
    @StringDef({MODULE_TEMPLATE_FULL_BLEED, MODULE_TEMPLATE_LANDSCAPE_GRID, MODULE_TEMPLATE_POSTER_GRID,
            MODULE_TEMPLATE_LANDSCAPE_BRIEF, MODULE_TEMPLATE_POSTER_BRIEF, MODULE_TEMPLATE_POSTER_HORIZONTAL_FREE_SCROLL,
            MODULE_TEMPLATE_LANDSCAPE_HORIZONTAL_FREE_SCROLL})
    public @interface ModuleType{}

}

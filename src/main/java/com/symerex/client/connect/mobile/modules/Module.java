package com.symerex.client.connect.mobile.modules;

/**
 * Pairs module data with the template that renders it. Both are fixed at construction and are
 * stored unchecked, even when null.
 */
public class Module {
    private final ModuleData mModuleData;
    private final ModuleTemplate mModuleTemplate;

    /**
     * Constructor, assign both module data and template
     * @param moduleData module data
     * @param moduleTemplate module template
     */
    public Module(final ModuleData moduleData, final ModuleTemplate moduleTemplate) {
        this.mModuleData = moduleData;
        this.mModuleTemplate = moduleTemplate;
    }

    /**
     * @return module data
     */
    public ModuleData getData() {
        return mModuleData;
    }

    /**
     * @return module template
     */
    public ModuleTemplate getTemplate() {
        return mModuleTemplate;
    }
}

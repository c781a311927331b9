/*
 * Lets subclasses handle only the all-sections-loaded event: the per-section callbacks are final
 * no-ops that cannot be overridden.
 */
package com.symerex.client.connect.core.datasources;

public abstract class SimpleDataSectionListener implements DataSectionListener {

    @Override
    public final void onSectionLoaded(ContentData.Type type) { }

    @Override
    public final void onSectionFailed(ContentData.Type type, Throwable exception) { }

    @Override
    public abstract void onAllSectionsLoaded(Throwable exception);
}

/*
 * Callbacks that DataSectionModel fires for each section, then once after every section has
 * finished.
 */
package com.symerex.client.connect.core.datasources;

public interface DataSectionListener
{
    void onSectionLoaded(ContentData.Type sectionType);

    void onSectionFailed(ContentData.Type sectionType, Throwable throwable);

    void onAllSectionsLoaded(Throwable throwable);
}

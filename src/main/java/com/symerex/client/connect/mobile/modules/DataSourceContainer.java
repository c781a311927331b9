package com.symerex.client.connect.mobile.modules;

import com.symerex.client.connect.core.datasources.ContentDataSource;

/**
 * Encapsulation class for DataSources and their request data.
 */
public class DataSourceContainer {
    /**
     * Both values are fixed at construction and are not checked; a null source can be stored, so
     * callers such as FeaturedModularModel check getDataSource() before use.
     */
    private final ContentDataSource mDataSource;
    private final Object mRequest;

    /**
     * @param source ContentDataSource
     * @param requestData Object
     */
    public DataSourceContainer(ContentDataSource source, Object requestData) {
        mDataSource = source;
        mRequest = requestData;
    }

    /**
     * Returns the ContentDataSource.
     * @return ContentDataSource
     */
    public ContentDataSource getDataSource(){
        return mDataSource;
    }

    /**
     * Returns the request data.
     * @return Object
     */
    public Object getRequestData(){
        return mRequest;
    }
}

package com.symerex.client.connect.core.datasources;

import rx.Observable;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.internal.operators.OperatorDoOnUnsubscribe;

/**
 * Base class for classes that provide an observable which allows retrieval of ContentData instances.
 */
@SuppressWarnings("unused")
public abstract class ContentDataSource
{
    /**
     * No max result size limitation is set
     */
    public static final int NO_MAX_RESULTS = -1;

    private final ContentData.Type mDataType;
    /**
     * Package-private so sources in this package read it directly. The default is 100, and
     * NO_MAX_RESULTS (-1) means no limit.
     */
    int mMaxResults;

    private boolean mHasMoreData;

    private boolean mIsPending;

    /**
     * Counts items emitted across all getData calls so subclasses can page with getOffset. Only
     * clear() resets it.
     */
    private int mOffset;

    /**
     * Constructor with data type as parameter. Data type also specifies what type of ContentData
     * instances the observable returned by the getData() call will iterate over.
     *
     * @param dataType the type of ContentData this data source can provide.
     */
    protected ContentDataSource(ContentData.Type dataType)
    {
        mDataType = dataType;
        mMaxResults = 100;
        mHasMoreData = true;
        mIsPending = false;
    }

    final int getOffset()
    {
        return mOffset;
    }

    public void setHasMoreData(boolean hasMoreData)
    {
        mHasMoreData = hasMoreData;
    }

    /**
     * Clears the internal state of the data source.
     */
    public final void clear()
    {
        // Pending state and the max-results limit are left unchanged.
        mOffset = 0;
        mHasMoreData = true;
    }

    /**
     * Used to check if more data can be requested from this data source.
     * @return true if more data can be fetched from this data source, false otherwise
     */
    public final boolean hasMoreData()
    {
        return mHasMoreData;
    }

    /**
     * Sets the maximum size of the ContentData list that this data source is expected to return.
     *
     * @param maxResults the maximum TOTAL number of results expected, NO_MAX_RESULTS for unlimited.
     */
    public final void setMaxResults(int maxResults)
    {
        mMaxResults = maxResults;
    }
    
    /**
     * Informs the caller if this ContentDataSource is still waiting for a response for the requested data.
     *
     * @return true if still waiting for a response, false otherwise.
     */
    public final boolean isPending()
    {
        return mIsPending;
    }

    /**
     * Returns the type of content data that this data source is able to provide
     * @return content data type
     */
    public final ContentData.Type getDataType()
    {
        return mDataType;
    }

    /**
     * Returns an observable for the data requested by this data source.
     * The argument requestData can be used to send data with the request to the data source.
     *
     * @param requestData data sent with the request
     * @return observable emitting the requested ContentData instances
     */
    public final Observable<ContentData> getData(Object requestData)
    {
        // Becomes pending as soon as the observable is built, even before anyone subscribes. Only
        // the unsubscribe hook below clears it.
        mIsPending = true;
        Observable<ContentData> observable = createObservable(requestData);
        // One increment per emitted item, so after two pages of ten the next request starts at
        // offset 20.
        observable = observable.doOnNext(new Action1<ContentData>() {
            @Override
            public void call(ContentData contentData) {
                mOffset++;
            }
        });

        Action0 unsubscribeAction = new Action0()
        {
            @Override
            public void call()
            {
                mIsPending = false;
            }
        };

        // Lifted last so unsubscribing from the returned observable, including when take() stops
        // early, clears the pending flag.
        return observable.lift(new OperatorDoOnUnsubscribe<>(unsubscribeAction));
    }

    /**
     * Creates and returns an object that will be used to send data with the request (by calling getData())
     * to the data source.
     * Returns null by default
     * @return the request data
     */
    public Object createRequestData()
    {
        return null;
    }

    /**
     * Creates and returns the observable that will provide ContentData instances upon requests to
     * this data source.
     * @param requestData data sent with the request
     * @return observable emitting ContentData instances
     */
    protected abstract Observable<ContentData> createObservable(Object requestData);

    /**
     * Returns true if the content provided by this data source requires an authenticated user.
     * @return true if user needs to be authenticated to receive content from this data source, false otherwise
     */
    public abstract boolean requiresAuth();
}

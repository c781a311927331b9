/*
 * Loads one UI section's list of ContentData from a single ContentDataSource. getData collects
 * everything the source emits into one list on a new thread, stores it in mContentData and calls
 * the onDataReceived hook, then emits the section itself. On error it records the throwable,
 * replaces the list with an empty one and calls onErrorOccurred, and the error still reaches the
 * subscriber. A disabled section skips the source and delivers an empty list. reset clears both
 * the source's offset and the stored list, and is meant to run before each reload.
 */
package com.symerex.client.connect.core.datasources;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.internal.operators.OperatorToObservableList;
import rx.schedulers.Schedulers;

/**
 * Model class that represents a part of the content in a section of the UI.
 */
@SuppressWarnings("unused")
public abstract class DataSection
{
    public static final int SECTION_SIZE = 10;

    private boolean mIsEnabled;
    /**
     * Mirrors the source's max results and limits the stream with take().
     */
    private int mMaxElements;

    public final ContentDataSource mContentSource;
    public List<ContentData> mContentData;

    private Throwable mThrowable;
    public Object mRequestData;

    public DataSection(ContentDataSource dataSource)
    {
        mContentData = new ArrayList<>();
        mContentSource = dataSource;
        mIsEnabled = true;
        mThrowable = null;
        mRequestData = null;
        // 0 or a negative value means getData applies no take() limit.
        mMaxElements = 0;
    }

    /**
     * Throws IllegalArgumentException, through the factory, for types that have no data source.
     */
    public DataSection(ContentData.Type sectionType)
    {
        this(ContentDataFactory.createSource(sectionType));
    }

    protected final void reset()
    {
        mContentSource.clear();
        mContentData.clear();
    }

    /**
     * Sets both the local take() limit and the source's own limit: 10 emits at most 10 items,
     * while NO_MAX_RESULTS (-1) or 0 applies no take().
     */
    public final void setMaxResults(int maxResults)
    {
        mMaxElements = maxResults;
        mContentSource.setMaxResults(maxResults);
    }

    public final List<ContentData> getContentData()
    {
        return mContentData;
    }

    public final Throwable getThrowable()
    {
        return mThrowable;
    }

    /**
     * Enables or disables loading data for this section.
     * @param isEnabled false to deliver an empty section without requesting data
     */
    public final void setEnabled(boolean isEnabled)
    {
        mIsEnabled = isEnabled;
    }

    public ContentData.Type getDataType()
    {
        return mContentSource.getDataType();
    }

    public boolean isPending()
    {
        return mContentSource.isPending();
    }

    public Observable<DataSection> getData()
    {
        mThrowable = null;
        
        Observable<DataSection> observable;

        // The hook runs synchronously on the calling thread, and the section is emitted at once
        // without touching the source.
        if (!mIsEnabled)
        {
            mContentData = new ArrayList<>();
            onDataReceived();
            observable = Observable.just(this);
        }
        else
        {
            Observable<ContentData> source;
            if (mMaxElements > 0)
            {
                // take() unsubscribes from the source after n items, which triggers the source's
                // unsubscribe action and clears its pending flag.
                source = mContentSource.getData(mRequestData).take(mMaxElements);
            }
            else
            {
                source = mContentSource.getData(mRequestData);
            }

            // The list is emitted once, when the source completes, and is then mapped to this
            // section so that subscribers receive the section itself.
            observable = source.lift(OperatorToObservableList.<ContentData>instance())
                                   .subscribeOn(Schedulers.newThread())
                                   .doOnNext(new Action1<List<ContentData>>()
                                   {
                                       @Override
                                       public void call(List<ContentData> contentData)
                                       {
                                           mContentData = contentData;
                                           onDataReceived();
                                       }
                                   })
                                   .doOnError(new Action1<Throwable>()
                                   {
                                       @Override
                                       public void call(Throwable throwable)
                                       {
                                           // doOnError does not swallow the error: after the state
                                           // is updated, it still propagates downstream.
                                           mThrowable = throwable;
                                           mContentData = new ArrayList<>();
                                           onErrorOccurred(throwable);
                                       }
                                   })
                                   .map(new Func1<List<ContentData>, DataSection>()
                                   {
                                       @Override
                                       public DataSection call(List<ContentData> contentDatas)
                                       {
                                           return DataSection.this;
                                       }
                                   });

        }

        return observable;
    }

    protected abstract void onDataReceived();

    protected abstract void onErrorOccurred(Throwable throwable);
}

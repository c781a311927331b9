/*
 * Holds an ordered list of DataSections and loads them together. loadData resets every section,
 * then flat-maps their getData streams so that they run concurrently. It reports each section's
 * success or failure on the main thread, and once all have finished it reports a single overall
 * result. cancelRequests unsubscribes the current load, and isPending and hasData query the
 * sections' state. The listener passed in is called without a null check.
 */
package com.symerex.client.connect.core.datasources;

import android.content.Context;

import com.symerex.client.connect.core.ui.alert.ErrorType;
import com.symerex.client.connect.core.ui.alert.SimpleException;
import com.symerex.client.connect.core.util.rx.EmptySubscriber;
import com.symerex.client.util.MobiUtil;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Func1;
import rx.internal.operators.OperatorToObservableList;
import rx.schedulers.Schedulers;

public abstract class DataSectionModel
{
    public final Context mContext;
    private List<DataSection> mSections;

    private Subscription mRequestSubscription;
    private DataSectionListener mSectionListener;

    public DataSectionModel(Context context, DataSectionListener listener)
    {
        mSections = new ArrayList<>();
        mContext = context;
        mSectionListener = listener;
    }

    private void resetData()
    {
        for (DataSection section : mSections)
        {
            section.reset();
        }
    }

    public final void addSection(DataSection section)
    {
        if (mSections == null)
        {
            mSections = new ArrayList<>();
        }
        mSections.add(section);
    }

    /**
     * mRequestSubscription holds only the latest load, so cancelRequests stops only that one.
     */
    public final void loadData() {
        resetData();

        Observable<List<DataSection>> observable;

        observable = Observable
                .from(mSections)
                .flatMap(new Func1<DataSection, Observable<DataSection>>() {
                    @Override
                    public Observable<DataSection> call(final DataSection section) {
                        // observeOn moves the callbacks to the main thread, and onErrorReturn
                        // turns a failure into emitting the section, so one failing section does
                        // not end the whole load. Each section fires exactly one of
                        // onSectionLoaded or onSectionFailed, and flatMap does not preserve
                        // section order.
                        return section.getData()
                                      .observeOn(AndroidSchedulers.mainThread())
                                      .doOnCompleted(new Action0() {
                                          @Override
                                          public void call() {
                                              mSectionListener.onSectionLoaded(section.getDataType());
                                          }
                                      }).onErrorReturn(new Func1<Throwable, DataSection>() {
                                          @Override
                                          public DataSection call(Throwable throwable) {
                                              mSectionListener.onSectionFailed(section.getDataType(), throwable);
                                              return section;
                                          }
                                      });
                    }
                })
                .lift(OperatorToObservableList.<DataSection>instance())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread());

        mRequestSubscription = observable.subscribe(new EmptySubscriber<List<DataSection>>() {
            @Override
            public void onNext(List<DataSection> data) {
                // Report the last section error, or a data error if no section has content
                Throwable throwable = null;
                // Later sections in mSections override earlier errors. If the second of three
                // sections fails, its throwable is reported; if all succeed but every list is
                // empty, a DATA_ERROR SimpleException is reported instead.
                boolean isEmpty = true;
                for (DataSection section : mSections) {
                    if (MobiUtil.hasFirstItem(section.getContentData())) {
                        isEmpty = false;
                    }

                    if (section.getThrowable() != null) {
                        throwable = section.getThrowable();
                    }
                }
                if (throwable == null && isEmpty) {
                    throwable = new SimpleException(ErrorType.DATA_ERROR, "");
                }

                mSectionListener.onAllSectionsLoaded(throwable);
            }

            @Override
            public void onError(Throwable t) {
                // Reached only by failures outside the per-section handling, since section errors
                // were already converted into emissions.
                mSectionListener.onAllSectionsLoaded(t);
            }
        });
    }

    public final void cancelRequests()
    {
        if (mRequestSubscription != null)
        {
            mRequestSubscription.unsubscribe();
        }
    }

    /**
     * True when any section's source is still awaiting a response; false when there are no
     * sections.
     */
    public final boolean isPending()
    {
        boolean pending = false;
        for (DataSection section : mSections)
        {
            if (section.isPending())
            {
                pending = true;
                break;
            }
        }
        return pending;
    }

    /**
     * Returns true as soon as one section holds at least one item; returns false when every list
     * is empty or there are no sections.
     */
    protected final boolean hasData()
    {
        boolean isEmpty = false;
        for (DataSection section : mSections)
        {
            if (!section.getContentData().isEmpty())
            {
                isEmpty = true;
                break;
            }
        }

        return isEmpty;
    }

    /**
     * Returns the live list, so changes made by callers affect later loads.
     */
    public final List<DataSection> getSections()
    {
        return mSections;
    }

}

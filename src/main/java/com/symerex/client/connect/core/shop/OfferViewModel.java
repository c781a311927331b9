package com.symerex.client.connect.core.shop;

import android.content.Context;

import com.symerex.client.connect.core.datasources.ContentData;
import com.symerex.client.connect.core.datasources.DataSection;
import com.symerex.client.connect.core.datasources.DataSectionListener;
import com.symerex.client.connect.core.datasources.DataSectionModel;
import com.symerex.client.connect.core.epg.ChannelRequestInfo;
import com.symerex.client.connect.core.log.MobiLog;
import com.symerex.client.connect.core.util.AppUtils;
import com.symerex.client.ondemand.SearchRequest;
import com.symerex.client.util.MobiUtil;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;

/**
 * OfferViewModel is concrete DataSectionModel, responsible for loading list of DataSection from all
 * the valid sections needed for Offers. It also manages the offer's list to filter the result based on the
 * particular sku ids.
 */
public class OfferViewModel extends DataSectionModel {

  /**
   * One section per content type. All of them share the sku filter once setSkuIds is called.
   */
  public OfferViewModel(Context context, DataSectionListener dataSectionListener) {
    super(context, dataSectionListener);
    addSection(new OfferDataSection(ContentData.Type.NETWORK));
    addSection(new OfferDataSection(ContentData.Type.CHANNEL));
    addSection(new OfferDataSection(ContentData.Type.SERIES));
    addSection(new OfferDataSection(ContentData.Type.CLIP));
    addSection(new OfferDataSection(ContentData.Type.MOVIE));
    addSection(new OfferDataSection(ContentData.Type.MUSIC));
  }


  /**
   * The cast holds because the constructor adds only OfferDataSection. Every section keeps the
   * same list instance.
   */
  public void setSkuIds(final List<String> skuIds) {
    for(DataSection section : getSections()){
      ((OfferDataSection) section).setSkuIds(skuIds);
    }
  }

  /**
   * Header and see-all rows added in onDataReceived are included, in section order.
   */
  public List<ContentData> getAllData(){
    final List<ContentData> contentDataList = new ArrayList<>();
    for(DataSection section : getSections()){
      contentDataList.addAll(section.getContentData());
    }
    return contentDataList;
  }

  /**
   * OfferDataSection class is Data section handling the offers in all the relevant offer section.
   * Offer shall be enclosed inside DataSection by adding skuIds to the request data.
   */
  public static class OfferDataSection extends DataSection{
    public static final String TAG = OfferDataSection.class.getSimpleName();

    // Section title for the given offer data.
    private String mSectionTitle;

    // Sku ids used to filter the section's request.
    private List<String> mSkuIds;

    protected OfferDataSection(final ContentData.Type dataType) {
      super(dataType);
      // Each section asks for at most 10 items. Further results are reached through the see-all
      // row.
      setMaxResults(10);
      mSectionTitle = AppUtils.getSectionTitle(dataType);
      mSkuIds = new ArrayList<>();
      // Channels need a ChannelRequestInfo for all channels. Other types use the request their
      // content source builds.
      if(dataType == ContentData.Type.CHANNEL) {
        mRequestData = new ChannelRequestInfo(ChannelRequestInfo.RequestType.CHANNEL_ALL,
                                              null,
                                              null);
      } else {
        mRequestData = mContentSource.createRequestData();
      }
    }

    protected void setSkuIds(final List<String> skuids) {
      mSkuIds = skuids;
    }

    @Override
    public Observable<DataSection> getData() {
      // The filter is written into the reused request object only when the list has a first item.
      // A later call with no ids still sends the earlier filter.
      if(MobiUtil.hasFirstItem(mSkuIds)){
        // The ids go out as one comma-separated value under "sku_ids". Other request types get no
        // sku filter.
        if(mRequestData instanceof SearchRequest.Builder){
          ((SearchRequest.Builder) mRequestData).applyingFilter("sku_ids",
                                                                MobiUtil.listToCSV(mSkuIds));
        } else if(mRequestData instanceof ChannelRequestInfo){
          ((ChannelRequestInfo) mRequestData).setSkuIds(mSkuIds);
        }
      }
      return super.getData();
    }

    @Override
    protected void onDataReceived() {
      // An empty section gets no header and no see-all row, so it adds no rows to getAllData.
      if (!mContentData.isEmpty()) {
        mContentData.add(0, new ContentData(ContentData.Type.SECTION_HEADER,
                                            mSectionTitle, null, null));
        if (mContentSource.hasMoreData()) {
          ContentData seeAllData = new ContentData(ContentData.Type.SECTION_SEE_ALL,
                                                   AppUtils.getSectionTitle(ContentData.Type
                                                                                .SECTION_SEE_ALL),
                                                   null, null);
          // Set the ref type and sku ids so the "see all" item can repeat the filtered request.
          seeAllData.setRefType(mContentSource.getDataType().name());
          // This stores the same list reference, not a copy.
          seeAllData.setSkuIds(mSkuIds);

          mContentData.add(seeAllData);
        }
      }
    }

    @Override
    protected void onErrorOccurred(final Throwable throwable) {
      // Errors are only logged; the section's content is left unchanged.
      MobiLog.getLog().w(TAG, "[{}] - No data found : {}: sku ids{}", mSectionTitle,
                         throwable.getLocalizedMessage(), mSkuIds);
    }
  }

}

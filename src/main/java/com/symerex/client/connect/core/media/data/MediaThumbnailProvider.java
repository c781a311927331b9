/*
 * Resolves the URL of a thumbnail image for a seek position in on-demand content.
 * getLastMediaThumbnail first tries the in-memory thumbnail index in mMediaThumbnails and
 * mMediaType. If that index is absent or belongs to other content, it fetches the index JSON from
 * the media server, stores it in those fields and builds the URL from the cached data. The fields
 * persist across calls, so a provider remembers the last content fetched. The server fetch runs a
 * blocking HTTP call on the subscribing thread.
 */
package com.symerex.client.connect.core.media.data;

import com.google.gson.Gson;
import com.symerex.client.connect.core.AppManager;
import com.symerex.client.connect.core.datasources.ContentData;
import com.symerex.client.connect.core.log.MobiLog;
import com.symerex.client.connect.core.media.thumbnails.MediaThumbnails;
import com.symerex.client.connect.core.ui.alert.ErrorType;
import com.symerex.client.connect.core.ui.alert.SimpleException;
import com.symerex.client.connect.core.util.AppUtils;
import com.symerex.client.media.constants.MediaConstants.MEDIA_TYPE;
import com.symerex.client.ondemand.OnDemandItem;
import com.symerex.client.rest.data.VideoOnDemandData;
import com.symerex.client.util.MobiUtil;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import rx.Single;
import rx.SingleSubscriber;
import rx.functions.Func1;

public class MediaThumbnailProvider {
    private static final String TAG = MediaThumbnailProvider.class.getSimpleName();

    /**
     * Thumbnail index of the last fetched content, tagged with its content id, media id and SKU.
     * It is replaced on each successful server fetch.
     */
    private MediaThumbnails mMediaThumbnails;

    /**
     * Media type the cached index was fetched for; a cache hit needs both the id and this type to
     * match.
     */
    private MEDIA_TYPE mMediaType;

    /**
     *
     * @param mediaType
     * @param contentData The current playing item contextualized by the given {@link MEDIA_TYPE}
     * @param seekPos the time to seek to in the playlist, which will be used in conjunction with any
     *                returned data to get a final thumbnail image URL
     * @return a final {@link String} URL that represents the requested image
     */
    public Single<String> getLastMediaThumbnail(final MEDIA_TYPE mediaType, final ContentData contentData, final long seekPos) {
        Single<String> result;

        // No lookup is tried at the very start or end of the content. For example, seekPos 0, or
        // seekPos equal to getDuration(), fails with DATA_ERROR before any cache or network work.
        if (mediaType == null || contentData == null || (seekPos == 0 || seekPos == contentData.getDuration())) {
            result = Single.error(new SimpleException(ErrorType.DATA_ERROR));
        } else {
            // Both singles are lazy: nothing is read or fetched until the caller subscribes.
            Single<String> single = getLastMediaThumbnailFromCache(mediaType, contentData.getId(), seekPos);
            // fall back to the server when the cached thumbnails don't match this content
            result = single.onErrorResumeNext(new Func1<Throwable, Single<? extends String>>() {
                @Override
                public Single<? extends String> call(Throwable throwable) {
                    return getLastMediaThumbnailFromServer(mediaType, contentData, seekPos);
                }
            });
        }

        return result;
    }

    private Single<String> getLastMediaThumbnailFromCache(final MEDIA_TYPE mediaType, final String id, final long seekPos) {

        Single<String> result = Single.create(new Single.OnSubscribe<String>() {

            @Override
            public void call(SingleSubscriber<? super String> singleSubscriber) {
                // A miss errors with DATA_ERROR, which the caller's onErrorResumeNext turns into a
                // server fetch. The id comparison ignores case.
                if (mMediaThumbnails != null && id != null &&
                        id.equalsIgnoreCase(mMediaThumbnails.getId()) && mMediaType != null &&
                        mediaType != null && mMediaType == mediaType) {
                    // The image uses the 1280_T quality folder, while the index is fetched from
                    // 150_T. The file name is the index entry for the seek time, with seekPos cast
                    // to int.
                    String pattern = "http://" + AppUtils.getMediaServerHost(mediaType)
                            + "/mm/fmp4/vod/{mediaId}/{sku}/thumbnails/{quality}/{file}";
                    Map<String, String> placeholderMap = new HashMap<String, String>();
                    placeholderMap.put("mediaId", mMediaThumbnails.getMediaId());
                    placeholderMap.put("sku", mMediaThumbnails.getSkuId());
                    placeholderMap.put("quality", "1280_T");
                    placeholderMap.put("file", mMediaThumbnails.getFileNameByTime((int) seekPos));

                    String thumbnailUrl = AppUtils.formatMobiUrl(pattern, placeholderMap);
                    singleSubscriber.onSuccess(thumbnailUrl);

                } else {
                    singleSubscriber.onError(new SimpleException(ErrorType.DATA_ERROR));
                }
            }
        });

        return result;
    }

    private Single<String> getLastMediaThumbnailFromServer(final MEDIA_TYPE mediaType, final ContentData contentData, final long seekPos) {
        Single<String> result = Single.create(new Single.OnSubscribe<MediaThumbnails>() {
            @Override
            public void call(SingleSubscriber<? super MediaThumbnails> singleSubscriber) {
                // The item must carry on-demand data; a null VideoOnDemandData ends with
                // DATA_ERROR before any request.
                VideoOnDemandData videoMd = ((OnDemandItem) contentData.getVodData()).getData();
                if (videoMd == null) {
                    singleSubscriber.onError(new SimpleException(ErrorType.DATA_ERROR));
                } else {
                    // The index URL is built from the first SKU and the 150_T folder and fetched
                    // with the app's REST HTTP client.
                    OkHttpClient client = AppManager.getModels().getRestConnector().getHttpClient(AppManager.getContext());
                    String pattern = "http://" + AppUtils.getMediaServerHost(mediaType)
                            + "/mm/fmp4/vod/{mediaId}/{sku}/thumbnails/{quality}/thumbnails.json";
                    Map<String, String> placeholderMap = new HashMap<String, String>();
                    placeholderMap.put("mediaId", videoMd.media_id);
                    placeholderMap.put("sku", videoMd.sku_ids.get(0));
                    placeholderMap.put("quality", "150_T");
                    String thumbUrl = AppUtils.formatMobiUrl(pattern, placeholderMap);
                    MobiLog.getLog().d(TAG, "making request for thumbnailList:" + thumbUrl);

                    try {
                        Call call = client.newCall(new Request.Builder().url(thumbUrl).build());
                        // execute() blocks until the response arrives. An IOException is logged
                        // with the content id and type and becomes DATA_ERROR.
                        Response response = call.execute();
                        mMediaThumbnails = new Gson().fromJson(response.body().string(), MediaThumbnails.class);

                        if (mMediaThumbnails != null) {
                            // Tagging the parsed index with media id, SKU, content id and media
                            // type is what lets the later cache lookup match this content.
                            mMediaThumbnails.setMediaId(videoMd.media_id);
                            mMediaThumbnails.setSkuId(MobiUtil.hasFirstItem(videoMd.sku_ids) ? videoMd.sku_ids.get(0) : "");
                            mMediaThumbnails.setId(contentData.getId());
                            mMediaType = mediaType;
                            // the flatMap below resolves the thumbnail URL from the now cached data
                            singleSubscriber.onSuccess(mMediaThumbnails);
                            return;
                        } else {
                            singleSubscriber.onError(new SimpleException(ErrorType.DATA_ERROR));
                        }
                    } catch (IOException e) {
                        MobiLog.getLog().e(TAG, "Error while fetching frames for Content-Id: {} MediaType: {}", contentData.getId(), mediaType);
                        singleSubscriber.onError(new SimpleException(ErrorType.DATA_ERROR));
                    }
                }
            }
        }).flatMap(new Func1<MediaThumbnails, Single<? extends String>>() {
            @Override
            public Single<? extends String> call(MediaThumbnails mediaThumbnails) {
                // Stores the emitted index, then reuses the cache path to build the final URL, so
                // both routes share one URL format.
                mMediaThumbnails = mediaThumbnails;
                return getLastMediaThumbnailFromCache(mediaType, contentData.getId(), seekPos);
            }
        });

        return result;

    }

}

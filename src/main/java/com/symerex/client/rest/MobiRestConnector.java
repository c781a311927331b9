/*
 * Each connector lazily builds, once per instance, one Retrofit 1 adapter and one Retrofit 2
 * instance for its settings' endpoint, and every service getter then creates a fresh proxy from
 * them. The HTTP clients under them are static and built on first use under the class lock, so the
 * first Context passed decides where the caches live and later contexts are ignored. Settings are
 * read only when an adapter is first built, so later changes to the settings object do not reach a
 * connector already in use.
 */
package com.symerex.client.rest;

import android.content.Context;

import com.google.gson.Gson;
import com.squareup.okhttp.Cache;
import com.squareup.okhttp.OkHttpClient;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.converter.GsonConverter;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the REST services of one server (see MobiRestSettings). Retrofit 1 services run on the
 * OkHttp 2 client shared by every connector (also handed to Fresco and the thumbnail loaders);
 * Retrofit 2 services run on a shared okhttp3 client. Both fill the {carrierproductversion} path
 * token, which no service method binds, with the settings' carrier/product/version.
 */
public class MobiRestConnector {

    /**
     * Cache-Control value sent with cacheable guide requests: a stored answer up to five minutes
     * old is good enough. "no-cache" is sent instead on a manual refresh.
     */
    public static final String CACHE_TIME_DEFAULT = "max-age=300";

    private static final String CARRIER_PRODUCT_VERSION = "carrierproductversion";
    /**
     * Percent-encoded token, the form Retrofit 2 leaves in the path for an unbound
     * {carrierproductversion}; %7B and %7D encode the braces.
     */
    private static final String ENCODED_CPV_TOKEN = "%7B" + CARRIER_PRODUCT_VERSION + "%7D";
    /**
     * Brace form, also replaced in case the path kept the token unencoded.
     */
    private static final String CPV_TOKEN = "{" + CARRIER_PRODUCT_VERSION + "}";
    /**
     * An encoded '?', which marks where a path value carried a query string.
     */
    private static final String ENCODED_QUESTION_MARK = "%3F";
    /**
     * 10 MiB, i.e. 10,485,760 bytes, for each of the two disk caches.
     */
    private static final long HTTP_CACHE_SIZE = 10 * 1024 * 1024;
    /**
     * Both timeouts apply to both clients, so v1 and v2 calls time out alike.
     */
    private static final int CONNECT_TIMEOUT_SECONDS = 15;
    private static final int READ_TIMEOUT_SECONDS = 30;

    private static final Logger sLogger = LoggerFactory.getLogger(MobiRestConnector.class);

    /**
     * Read only when a Retrofit 1 adapter is built; adapters already built keep their log level.
     */
    private static boolean sEnableStetho = false;
    /**
     * Process-wide, guarded by the class lock in the getters below, and built once.
     */
    private static OkHttpClient sHttpClient = null;
    private static okhttp3.OkHttpClient sHttpClientV2 = null;

    private final MobiRestSettings mSettings;
    /**
     * Null until the first Retrofit 1 service is requested; built in the synchronized getter.
     */
    private RestAdapter mRestAdapter = null;
    private Retrofit mRetrofit = null;

    /**
     * Only stores the settings; no client or adapter is built until a service is requested.
     */
    public MobiRestConnector(MobiRestSettings settings) {
        mSettings = settings;
    }

    /**
     * Stetho is not linked into this build. Turning it on makes the Retrofit 1 services log
     * their full requests and responses instead. Takes effect for connectors not used yet.
     */
    public static void setEnableStetho(boolean enable) {
        sEnableStetho = enable;
    }

    public MobiRestSettings getSettings() {
        return mSettings;
    }

    /**
     * The OkHttp 2 client shared by all connectors, with a disk cache in the app's cache folder.
     */
    public OkHttpClient getHttpClient(Context context) {
        // Locks the class, not this, because the client is static and shared; an instance lock
        // would let two connectors each build one.
        synchronized (MobiRestConnector.class) {
            if (sHttpClient == null) {
                OkHttpClient client = new OkHttpClient();
                client.setConnectTimeout(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
                client.setReadTimeout(READ_TIMEOUT_SECONDS, TimeUnit.SECONDS);
                // Only the first caller's context is used, to place the cache in a "rest-http"
                // folder of its cache directory.
                client.setCache(new Cache(new File(context.getCacheDir(), "rest-http"), HTTP_CACHE_SIZE));
                sHttpClient = client;
            }
            return sHttpClient;
        }
    }

    private static okhttp3.OkHttpClient getHttpClientV2(Context context) {
        synchronized (MobiRestConnector.class) {
            if (sHttpClientV2 == null) {
                // Uses its own "rest-http-v2" folder, so the two clients never write into the same
                // cache directory.
                sHttpClientV2 = new okhttp3.OkHttpClient.Builder()
                        .connectTimeout(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                        .readTimeout(READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                        .cache(new okhttp3.Cache(new File(context.getCacheDir(), "rest-http-v2"), HTTP_CACHE_SIZE))
                        .build();
            }
            return sHttpClientV2;
        }
    }

    /**
     * Synchronized on this, so each connector builds its adapter once even when services are
     * requested from several threads.
     */
    private synchronized RestAdapter getRestAdapter(Context context) {
        if (mRestAdapter == null) {
            // Read once into a final local, so the interceptor that runs on every request uses the
            // value from build time.
            final String carrierProductVersion = mSettings.getCarrierProductVersion();
            mRestAdapter = new RestAdapter.Builder()
                    .setEndpoint(mSettings.getEndpoint())
                    .setClient(new OkClient(getHttpClient(context)))
                    .setConverter(new GsonConverter(new Gson()))
                    .setRequestInterceptor(new RequestInterceptor() {
                        @Override
                        public void intercept(RequestFacade request) {
                            // Encoded, so the slashes stay path separators.
                            request.addEncodedPathParam(CARRIER_PRODUCT_VERSION, carrierProductVersion);
                        }
                    })
                    .setLogLevel(sEnableStetho ? RestAdapter.LogLevel.FULL : RestAdapter.LogLevel.NONE)
                    .build();
            sLogger.debug("Retrofit 1 adapter for {}", mSettings);
        }
        return mRestAdapter;
    }

    private synchronized Retrofit getRetrofit(Context context) {
        if (mRetrofit == null) {
            // newBuilder shares the base client's connection pool and cache while adding this
            // connector's interceptor, so each server gets its own carrier value without a
            // separate cache.
            okhttp3.OkHttpClient client = getHttpClientV2(context).newBuilder()
                    .addInterceptor(new CarrierProductVersionInterceptor(mSettings.getCarrierProductVersion()))
                    .build();
            // The endpoint is expected without a trailing slash, since one is appended to meet
            // Retrofit 2's rule that a base URL end in '/'.
            mRetrofit = new Retrofit.Builder()
                    .baseUrl(mSettings.getEndpoint() + "/")
                    .client(client)
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create(new Gson()))
                    .build();
            sLogger.debug("Retrofit 2 adapter for {}", mSettings);
        }
        return mRetrofit;
    }

    /**
     * A Retrofit 1 service of this connector's server.
     */
    public <T> T getNewService(Context context, Class<T> service) {
        // Each call creates a new proxy; the adapter and HTTP client behind it are shared.
        return getRestAdapter(context).create(service);
    }

    /**
     * A Retrofit 2 service of this connector's server.
     */
    public <T> T getNewServiceV2(Context context, Class<T> service) {
        return getRetrofit(context).create(service);
    }

    /**
     * CoreAPI, GuideAPI, AuthAPI and PrefsAPI go through the Retrofit 1 adapter, the V2 interfaces
     * through Retrofit 2; each getter returns a new proxy.
     */
    public CoreAPI getCoreServices(Context context) {
        return getNewService(context, CoreAPI.class);
    }

    public CoreAPIv2 getCoreV2Services(Context context) {
        return getNewServiceV2(context, CoreAPIv2.class);
    }

    public GuideAPI getGuideServices(Context context) {
        return getNewService(context, GuideAPI.class);
    }

    public GuideAPIv2 getGuideV2Services(Context context) {
        return getNewServiceV2(context, GuideAPIv2.class);
    }

    public AuthAPI getAuthService(Context context) {
        return getNewService(context, AuthAPI.class);
    }

    public PrefsAPI getPrefService(Context context) {
        return getNewService(context, PrefsAPI.class);
    }

    /**
     * Retrofit 2 leaves the unbound {carrierproductversion} in the path (percent-encoded); this
     * puts the carrier/product/version there. A path value that started with '?' (the prebuilt
     * query of GuideAPIv2.searchDetails) was encoded into the path as well; it is moved back to
     * the query, undoing the encoding of '%'.
     */
    private static class CarrierProductVersionInterceptor implements Interceptor {

        private final String mCarrierProductVersion;

        CarrierProductVersionInterceptor(String carrierProductVersion) {
            mCarrierProductVersion = carrierProductVersion;
        }

        @Override
        public okhttp3.Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            HttpUrl url = request.url();
            // Both spellings are replaced with the raw value, so slashes stay path separators:
            // /v5/%7Bcarrierproductversion%7D/lineup with x/y/1 becomes /v5/x/y/1/lineup.
            String path = url.encodedPath().replace(ENCODED_CPV_TOKEN, mCarrierProductVersion)
                    .replace(CPV_TOKEN, mCarrierProductVersion);
            HttpUrl.Builder urlBuilder = url.newBuilder();
            // Retrofit 2 encodes '?' as %3F and '%' as %25 in path values, so a value "?q=a%20b"
            // arrives as .../%3Fq=a%2520b.
            int queryStart = path.indexOf(ENCODED_QUESTION_MARK);
            // Moved only when the URL has no real query yet, so an existing query is never
            // overwritten; otherwise the %3F stays in the path.
            if (queryStart >= 0 && url.encodedQuery() == null) {
                // Turning %25 back into % restores the query text as it was given, so the example
                // becomes the query q=a%20b.
                urlBuilder.encodedQuery(path.substring(queryStart + ENCODED_QUESTION_MARK.length()).replace("%25", "%"));
                // Everything from the encoded '?' on is cut from the path, including anything
                // after it.
                path = path.substring(0, queryStart);
            }
            HttpUrl newUrl = urlBuilder.encodedPath(path).build();
            // A new request is built only when the URL changed, so requests without the token or a
            // moved query go on unchanged.
            if (!newUrl.equals(url)) {
                request = request.newBuilder().url(newUrl).build();
            }
            return chain.proceed(request);
        }
    }
}

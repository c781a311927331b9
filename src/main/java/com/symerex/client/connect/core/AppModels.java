/*
 * Holds the shared network settings, REST connectors and data models, creating each one lazily on
 * first request and reusing it afterwards. Settings are read from ClientConfigManager, connectors
 * are built from settings, and the guide, on-demand, networks and aggregator models are built from
 * services those connectors provide. Most getters use double-checked locking on objectCreationLock
 * over volatile fields, so concurrent first calls produce a single instance. A static fixed-size
 * thread pool is shared by every AppModels instance.
 */
package com.symerex.client.connect.core;

import android.content.Context;

import com.symerex.client.connect.core.abtesting.ExperimentModel;
import com.symerex.client.connect.core.abtesting.clientconfig.ClientConfigExperimentProvider;
import com.symerex.client.connect.core.abtesting.clientconfig.EasterEggCCHashFunction;
import com.symerex.client.connect.core.aggregator.datamodel.AggregatorDataModel;
import com.symerex.client.connect.core.aggregator.rest.AggregatorAPI;
import com.symerex.client.connect.core.epg.EpgConfig;
import com.symerex.client.connect.core.log.MobiLog;
import com.symerex.client.connect.core.networks.NetworksDataProvider;
import com.symerex.client.connect.core.personalization.PrefsModelProxy;
import com.symerex.client.connect.core.util.ClientConfigManager;
import com.symerex.client.guide.TVGuide;
import com.symerex.client.guide.db.GuideDataSource;
import com.symerex.client.ondemand.OnDemand;
import com.symerex.client.personalization.PrefsDataModel;
import com.symerex.client.rest.GuideAPI;
import com.symerex.client.rest.GuideAPIv2;
import com.symerex.client.rest.MobiRestConnector;
import com.symerex.client.rest.MobiRestSettings;
import com.symerex.client.rest.MobiRestURL;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class AppModels {

    public static final String TAG = AppModels.class.getSimpleName();

    /**
     * Fixed-size thread pool shared by the data models
     */
    private static final int kNumberOfCoreExecutorThreads = 8;
    private static final int kNumberOfMaxExecutorThreads = 8;

    /**
     * Core and maximum size are both 8 and the queue is an unbounded LinkedBlockingQueue, so the
     * pool never grows past 8 threads and extra work waits instead of being rejected. For example,
     * 10 tasks submitted at once leave 8 running and 2 queued. Core threads do not time out,
     * because core timeout is never enabled.
     */
    private static ThreadPoolExecutor mExecutor =
            new ThreadPoolExecutor(kNumberOfCoreExecutorThreads,
                    kNumberOfMaxExecutorThreads,
                    0L,
                    TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>(),
                    new ThreadFactory() {
                        @Override
                        public Thread newThread(Runnable runnable) {
                            Thread newThread
                                    = new Thread(runnable) {
                                @Override
                                public void run() {
                                    // Set inside run, so the background priority applies to the
                                    // worker thread itself rather than the thread that created it.
                                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND); //lower priority to not interrupt frame painting
                                    super.run();
                                }
                            };
                            // Every worker gets the same name, so threads in this pool cannot be
                            // told apart by name.
                            newThread.setName("AppModelsThreadPool");
                            return newThread;
                        }
                    });

    static {

        //start all core threads up front
        mExecutor.prestartAllCoreThreads();
    }

    /* --------------------- Members Section Begins --------------------- */

    /**
     * Lock for members that should be created only once.
     */
    protected final Object objectCreationLock = new Object();

    /**
     * Application context passed in from {@link com.symerex.client.connect.core.AppManager}
     */
    private final Context mApplicationContext;
    /**
     * These fields are volatile so the double-checked locking below works: without it, another
     * thread could see a non-null reference to an object that is not fully constructed.
     */
    private volatile MobiRestSettings mRestSettings = null;
    private volatile MobiRestSettings mSecureRestSettings = null;
    private volatile MobiRestSettings mCarrierRestSettings = null;
    private volatile MobiRestConnector mRestConnector = null;
    private volatile MobiRestConnector mSecureRestConnector = null;
    private volatile MobiRestConnector mCarrierRestConnector = null;
    private MobiRestConnector mPSARestConnector = null;
    private MobiRestURL mRestUrl = null;
    private MobiRestURL mSecureRestUrl = null;
    private volatile TVGuide mTVGuideInstance = null;
    private volatile OnDemand mOnDemandInstance = null;
    private volatile PrefsModelProxy mPrefsModel = null;
    private volatile AggregatorDataModel mAggregatorModel = null;
    private volatile NetworksDataProvider mNetworksDataProvider = null;
    private volatile ExperimentModel mExperimentModel = null;
    private ClientConfigExperimentProvider mExperimentProvider = null;

    /* --------------------- Members Section Ends --------------------- */

    public AppModels(Context appContext) {
        this.mApplicationContext = appContext;
        // The constructor already reads both REST settings, so ClientConfigManager must be loaded
        // before an AppModels is created; each new instance re-reads the current configuration.
        mRestUrl = new MobiRestURL(getRestSettings());
        mSecureRestUrl = new MobiRestURL(getSecureRestSettings());
    }

    public ThreadPoolExecutor getThreadPoolExecutor() {
        return mExecutor;
    }

    /**
     * Non-Secure REST settings
     */
    public MobiRestSettings getRestSettings() {
        // The outer check skips the lock once the value exists; the inner check stops a second
        // thread that waited on the lock from creating another instance.
        if (mRestSettings == null) {
            synchronized (objectCreationLock) {
                if (mRestSettings == null) {
                    ClientConfigManager ccm = ClientConfigManager.getInstance();
                    mRestSettings = new MobiRestSettings("http",
                            ccm.getString("CONFIG_HOST"), 80,
                            ccm.getString("CONFIG_CARRIER"),
                            ccm.getString("CONFIG_PRODUCT"),
                            ccm.getString("CONFIG_VERSION"));
                }
            }
        }
        return mRestSettings;
    }

    /**
     * Secure REST settings
     */
    public MobiRestSettings getSecureRestSettings() {
        if (mSecureRestSettings == null) {
            synchronized (objectCreationLock) {
                if (mSecureRestSettings == null) {
                    ClientConfigManager ccm = ClientConfigManager.getInstance();
                    // Secure settings use https on port 443 with the CONFIG_SECURE_HOST key;
                    // carrier, product and version come from the same keys as the plain settings.
                    mSecureRestSettings = new MobiRestSettings("https",
                            ccm.getString("CONFIG_SECURE_HOST"), 443,
                            ccm.getString("CONFIG_CARRIER"),
                            ccm.getString("CONFIG_PRODUCT"),
                            ccm.getString("CONFIG_VERSION"));
                }
            }
        }
        return mSecureRestSettings;
    }

    public MobiRestSettings getCarrierRestSettings() {
        if (mCarrierRestSettings == null) {
            synchronized (objectCreationLock) {
                if (mCarrierRestSettings == null) {
                    ClientConfigManager ccm = ClientConfigManager.getInstance();
                    // Carrier settings use http on port 80 together with the CONFIG_SECURE_HOST
                    // key.
                    mCarrierRestSettings = new MobiRestSettings("http",
                            ccm.getString("CONFIG_SECURE_HOST"), 80,
                            ccm.getString("CONFIG_CARRIER"),
                            ccm.getString("CONFIG_PRODUCT"),
                            ccm.getString("CONFIG_VERSION"));
                }
            }
        }
        return mCarrierRestSettings;
    }

    public MobiRestConnector getRestConnector() {
        return getRestConnector(getRestSettings());
    }

    /**
     * The argument is used only on the call that creates the connector; later calls return the
     * existing connector and ignore it. For example, calling this with other settings after
     * getRestConnector() still returns the connector built from getRestSettings(). The secure and
     * carrier variants work the same way.
     */
    public MobiRestConnector getRestConnector(MobiRestSettings mobiRestSettings) {
        if (mRestConnector == null) {
            synchronized (objectCreationLock) {
                if (mRestConnector == null) {
                    mRestConnector = new MobiRestConnector(mobiRestSettings);
                }
            }
        }
        return mRestConnector;
    }

    public MobiRestConnector getSecureRestConnector() {
        return getSecureRestConnector(getSecureRestSettings());
    }

    public MobiRestConnector getSecureRestConnector(MobiRestSettings mobiRestSettings) {
        if (mSecureRestConnector == null) {
            synchronized (objectCreationLock) {
                if (mSecureRestConnector == null) {
                    mSecureRestConnector = new MobiRestConnector(mobiRestSettings);
                }
            }
        }
        return mSecureRestConnector;
    }

    public MobiRestConnector getCarrierRestConnector() {
        return getCarrierRestConnector(getCarrierRestSettings());
    }

    public MobiRestConnector getCarrierRestConnector(MobiRestSettings mobiRestSettings) {
        if (mCarrierRestConnector == null) {
            synchronized (objectCreationLock) {
                if (mCarrierRestConnector == null) {
                    mCarrierRestConnector = new MobiRestConnector(mobiRestSettings);
                }
            }
        }
        return mCarrierRestConnector;
    }

    public TVGuide getTVGuide() {
        if (mTVGuideInstance == null) {
            synchronized (objectCreationLock) {
                if (mTVGuideInstance == null) {
                    // Locking again on objectCreationLock inside getRestConnector is fine here,
                    // because Java monitors are reentrant for the thread that holds them.
                    GuideAPI guideAPI = getRestConnector().getGuideServices(mApplicationContext);
                    GuideDataSource guideDataSource = new GuideDataSource(mApplicationContext);
                    // Passes one more than EpgConfig.DAYS_AFTER; for example, 7 gives 8.
                    mTVGuideInstance = new TVGuide(guideAPI, guideDataSource, EpgConfig.DAYS_AFTER + 1);
                }
            }
        }
        return mTVGuideInstance;
    }

    public OnDemand getOnDemand() {
        if (mOnDemandInstance == null) {
            synchronized (objectCreationLock) {
                if (mOnDemandInstance == null) {
                    GuideAPIv2 guideAPI = getRestConnector().getGuideV2Services(mApplicationContext);
                    // On-demand needs both the plain and the secure guide v2 services, so this
                    // also creates the secure connector if it does not exist yet.
                    GuideAPIv2 guideAPISecure = getSecureRestConnector().getGuideV2Services(mApplicationContext);
                    mOnDemandInstance = new OnDemand(guideAPI, guideAPISecure);
                }
            }
        }
        return mOnDemandInstance;
    }

    public NetworksDataProvider getNetworkDataProvider() {
        if (mNetworksDataProvider == null) {
            synchronized (objectCreationLock) {
                if (mNetworksDataProvider == null) {
                    GuideAPI guideAPI = getRestConnector().getGuideServices(mApplicationContext);
                    mNetworksDataProvider = new NetworksDataProvider(guideAPI, mApplicationContext);
                }
            }
        }
        return mNetworksDataProvider;
    }

    /**
     * Callers get the single proxy instance owned by this AppModels; the switch methods below
     * change the profile behind that same object.
     */
    public PrefsDataModel getPrefDataModel() {
        return getPrefProxy();
    }

    private PrefsModelProxy getPrefProxy() {
        if (mPrefsModel == null) {
            synchronized (objectCreationLock) {
                if (mPrefsModel == null) {
                    mPrefsModel = new PrefsModelProxy();
                }
            }
        }
        return mPrefsModel;
    }

    public boolean isPrefDataModelAuthenticated() {
        return getPrefProxy().isAuthenticatedModel();
    }

    public void switchToDefaultPrefDataModel() {
        getPrefProxy().useAnonymousProfile();
    }

    public boolean switchToAuthenticatedPrefDataModel(Context context) {
        return getPrefProxy().useAuthenticatedProfile(context);
    }

    public AggregatorDataModel getAggregator() {
        if (mAggregatorModel == null) {
            synchronized (objectCreationLock) {
                if (mAggregatorModel == null) {
                    // The aggregator service is built from the plain REST connector for the
                    // AggregatorAPI interface.
                    AggregatorAPI mAggregatorAPI = getRestConnector().getNewServiceV2(mApplicationContext,AggregatorAPI.class);
                    mAggregatorModel = new AggregatorDataModel(mApplicationContext, mAggregatorAPI);
                }
            }
        }
        return mAggregatorModel;
    }

    public MobiRestURL getRestUrl() {
        return mRestUrl;
    }

    public MobiRestURL getSecureRestUrl() {
        return mSecureRestUrl;
    }

    public ExperimentModel getExperimentModel() {
        if (mExperimentModel == null) {
            synchronized (objectCreationLock) {
                if (mExperimentModel == null) {
                    // The model is built in a local variable and gets its provider before it is
                    // published to the volatile field, so no thread can see it without the
                    // provider.
                    ExperimentModel model = new ExperimentModel();
                    model.addExperimentProvider(getExperimentProvider());
                    mExperimentModel = model;
                }
            }
        }
        return mExperimentModel;
    }

    /**
     * Synchronized on this object, not on objectCreationLock. getExperimentModel calls it while
     * holding objectCreationLock, so the locks are taken in that order.
     */
    public synchronized ClientConfigExperimentProvider getExperimentProvider() {
        if (mExperimentProvider == null) {
            mExperimentProvider = new ClientConfigExperimentProvider(mApplicationContext);

            JSONObject easterEggObject = ClientConfigManager.getInstance().getJSONObject("CONFIG_OVERRIDE_AB_TESTING");

            MobiLog.getLog().d(TAG, "Initialize AB Testing, CC AB Experiment Override Json: " + easterEggObject);

            // The hash function is replaced only when the override JSON exists and has at least
            // one key; a missing or empty object keeps the provider's default.
            if (easterEggObject != null && easterEggObject.length() > 0) {
                MobiLog.getLog().d(TAG, "USing Easter Egg hash func");
                mExperimentProvider.setHashFunction(new EasterEggCCHashFunction(easterEggObject));
            }
        }
        return mExperimentProvider;
    }
}

package com.symerex.client.media;

import android.content.Context;

import com.symerex.client.media.constants.SupportedMediaType;
import com.symerex.client.rest.CoreAPI;

import java.util.List;

/**
 * Initialize media parameters.
 */
public class MediaInitParams {
	/**
	 * Plain holder of init settings. Setters store values as given, with no checks, and getters
	 * return null until the matching setter is called.
	 */
	private Context mContext;
	private String mSID;
	private String mDeviceType;
	private String mCarrier;
	private String mProduct;
	private String mAppVersion;
	/**
	 * The list is stored by reference, so later changes by the caller show through
	 * getSupportedMediaTypes.
	 */
	private List<SupportedMediaType> mSupportedTypes;
	private CoreAPI mCoreAPI;
	private String mCellCap;
	/**
	 * The array shape is not checked, and the same array object is stored and returned.
	 */
	private String[][] mPolicy;
	private String mProfileID;
	private String mAppID;
	private String mLMServer;
	private String mRMServer;
	private String mToken;
	private String mDefaultVodVariant;
	private String mDefaultLiveVariant;
	/**
	 * DRM and logging are off unless enabled explicitly.
	 */
	private boolean mEnableDRM = false;
	private MediaDelegate mDelegate;
	private boolean mEnableLog = false;
	/**
	 * Defaults to false, so stream management is off until setStreamManagerEnabled(true) is
	 * called.
	 */
	private boolean mIsStreamManagerEnabled;

	/**
	 * The Vevo settings are optional and stay null unless set.
	 */
	private String mVevoPlayerUrl;
	private String mVevoPartnerKey;
	private String mVevoSiteSection;

	/**
	 * Set the application context for internal use.
	 */
	public void setContext(Context context) {
		mContext = context;
	}

	public Context getContext() {
		return mContext;
	}

	/**
	 * Set the SID.
	 */
	public void setSID(String sid) {
		mSID = sid;
	}

	public String getSID() {
		return mSID;
	}

	/**
	 * Set the device type.
	 */
	public void setDeviceType(String deviceType) {
		mDeviceType = deviceType;
	}

	public String getDeviceType() {
		return mDeviceType;
	}

	/**
	 * Set the carrier information.
	 */
	public void setCarrier(String carrier) {
		mCarrier = carrier;
	}

	public String getCarrier() {
		return mCarrier;
	}

	/**
	 * Set the product information.
	 */
	public void setProduct(String product) {
		mProduct = product;
	}

	public String getProduct() {
		return mProduct;
	}

	/**
	 * Track application version.
	 */
	public void setAppVersion(String version) {
		mAppVersion = version;
	}

	public String getAppVersion() {
		return mAppVersion;
	}

	/**
	 * Set the enabled media types.
	 * @param supportedMediaTypes list of media types.
	 */
	public void setSupportedMediaTypes(List<SupportedMediaType> supportedMediaTypes) {
		mSupportedTypes = supportedMediaTypes;
	}

	public List<SupportedMediaType> getSupportedMediaTypes() {
		return mSupportedTypes;
	}

	/**
	 * Set the core API used for data transfer.
	 */
	public void setCoreAPI(CoreAPI api) {
		mCoreAPI = api;
	}

	public CoreAPI getCoreAPI() {
		return mCoreAPI;
	}

	/**
	 * Bandwidth limitation for cellular.
	 */
	public void setCellCap(String cellCap) {
		mCellCap = cellCap;
	}

	public String getCellCap() {
		return mCellCap;
	}

	/**
	 * Special Policy.
	 */
	public void setPolicy(String[][] policy) {
		mPolicy = policy;
	}

	public String[][] getPolicy() {
		return mPolicy;
	}

	/**
	 * Device specific profile id.
	 */
	public void setProfileID(String profileID) {
		mProfileID = profileID;
	}

	public String getProfileID() {
		return mProfileID;
	}

	/**
	 * Application specific id.
	 */
	public void setAppID(String appID) {
		mAppID = appID;
	}

	public String getAppID() {
		return mAppID;
	}

	/**
	 * DRM enable option.
	 */
	public void enableDRM(boolean enableDRM) {
		mEnableDRM = enableDRM;
	}

	/**
	 * DRM enable option.
	 */
	public boolean isDrmEnabled() {
		return mEnableDRM;
	}

	/**
	 * Log Manager server to receive client logs.
	 */
	public void setLMServer(String lmServer) {
		mLMServer = lmServer;
	}

	public String getLMServer() {
		return mLMServer;
	}

	/**
	 * Set the RM server.
	 */
	public void setRMServer(String rmServer) {
		mRMServer = rmServer;
	}

	public String getRMServer() {
		return mRMServer;
	}

	/**
	 * Set the authentication token for data communications.
	 */
	public void setToken(String token) {
		mToken = token;
	}

	public String getToken() {
		return mToken;
	}

	/**
	 * Application implemented callback handler.
	 */
	public void setDelegate(MediaDelegate delegate) {
		mDelegate = delegate;
	}

	public MediaDelegate getDelegate() {
		return mDelegate;
	}

	/**
	 * Identify whether the media library will work with a stream management system.
	 */
	public boolean isStreamManagerEnabled() {
		return mIsStreamManagerEnabled;
	}

	/**
	 * Enable log
	 * @param enable if true, log will be enabled
	 */
	public void enableLog(boolean enable) {
		mEnableLog = enable;
	}

	/**
	 * @return true if log is enabled
	 */
	public boolean isLogEnabled() {
		return mEnableLog;
	}

	/**
	 * Set whether the library will work with a stream management system.
	 * @param isStreamManagerEnabled if true, the library will work with a stream management system.
	 */
	public void setStreamManagerEnabled(boolean isStreamManagerEnabled) {
		mIsStreamManagerEnabled = isStreamManagerEnabled;
	}
  
	/**
	 * This parameter is used to pass Vevo player URL to Media Library.
	 * @param vevoPlayerUrl
	 */
	public void setVevoPlayerUrl(String vevoPlayerUrl) {
		mVevoPlayerUrl = vevoPlayerUrl;
	}
	
	public String getVevoPlayerUrl(){
		return mVevoPlayerUrl;
	}
  
	/**
	 * This parameter is used to pass Vevo Partner Key to Media Library.
	 * @param vevoPartnerKey
	 */
	public void setVevoPartnerKey(String vevoPartnerKey) {
		mVevoPartnerKey = vevoPartnerKey;
	}
	
	/**
	 * This parameter is used to fetch Vevo partner key configured at Media library.
	 */
	public String getVevoPartnerKey() {
		return mVevoPartnerKey;
	}
	
	/**
	 * Optional site section passed to the Vevo player.
	 * @param vevoSiteSection
	 */
	public void setVevoSiteSection(String vevoSiteSection) {
		mVevoSiteSection = vevoSiteSection;
	}
	
	/**
	 * This parameter is used to fetch Vevo site section configured at Media library.
	 */
	public String getVevoSiteSection() {
		return mVevoSiteSection;
	}
}

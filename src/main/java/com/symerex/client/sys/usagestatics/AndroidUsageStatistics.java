/*
 * Wraps a native usage-statistics and DRM library loaded as "mda-jni" and reports the outcome of
 * its slow operations through MDACallback. The constructor loads the library, applies a log
 * config, resolves folders and options, sends device identifiers, and then starts a thread that
 * runs run() to create the MDA and MDD agents in that order. Nearly every public method and run()
 * synchronize on this instance, so calls made while run() is still creating the agents wait until
 * it finishes. shutdown() joins that thread and then calls native destroy under the same lock.
 */
package com.symerex.client.sys.usagestatics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.symerex.client.mediaEngine.MobiMediaEngine;
import com.symerex.client.mediaEngine.utils.AndroidUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.security.interfaces.RSAPublicKey;
import java.util.Random;

import org.json.JSONObject;

public class AndroidUsageStatistics implements Runnable{

    final static String KEYFOLDER ="/sdcard/KeyFolder";
    final static String lICENSEFOLDER ="/sdcard/LicenseFolder";
    final static String CFGFILE = "/vomobiVOME2.cfg";
    public static final String TAG = "AndroidUsageStatistics";

    /**
     * Only calls toString on the argument, so every debugMsg call in this class produces no
     * output; a null argument would throw NullPointerException.
     */
    public static void debugMsg(Object msg) {
        msg.toString();
    }

    public class MDAInfo {
        String m_pubKey = "";
        String m_deviceID = "";
    }

	private Context m_context = null;
	private MDACallback m_cb= null;

    private byte[] m_mkpublicKey = null;
    private byte[] m_cert = null;
    private RSAPublicKey m_publicKey = null;
    private RSAPublicKey m_privateKey = null;
    private MDAInfo m_info = new MDAInfo();
    private long m_mdaHandle = 0;
    private String m_profileID="";
    private String m_appid="";
    private String m_defaultlm="";
    private String m_keyFolder="";
    private String m_licenseFolder="";
    private boolean m_useHWDRM = false;
    private boolean m_useTZDecrypto = false;
    private Thread m_mdaThread = null;
	
	/* Constructor takes the application context */
	public AndroidUsageStatistics(Context context, MDACallback callback, MobiMediaEngine.DrmOptions options){
        debugMsg("[AndroidUsageStatistics] Created");
		m_context = context;
		m_cb = callback;
        // The library must be loaded before getlogCfg and _init, because both reach native
        // methods.
        AndroidUtil.loadLibrary("mda-jni");

        getlogCfg();
        _init(options);
	}
	
	/* Get the version of this AndroidUsageStatistics */
	public String version() {
        return "2.0";
	}

    /**
     * Caches the native handle in m_mdaHandle on every call; getMDDHandle keeps no copy.
     */
    public long getMDAHandle(){
        m_mdaHandle = usageStatsGetMDAHandle();
        return m_mdaHandle;
    }
    public long getMDDHandle(){
        return usageStatsGetMDDHandle();
    }

    public String getProfileID(){
        return m_profileID;
    }

    public String getAppID(){
        return m_appid;
    }

    public String getKeyFolderPath(){
        return m_keyFolder;
    }

    public String getLicenseFolder(){
        return m_licenseFolder;
    }

    public String getDefaultlm() {
        return  m_defaultlm;
    }

    public boolean isTZDecryptoUsed(){
        return m_useTZDecrypto;
    }

    /* Reads DRM information from the DRM service */
    public synchronized String getDRMInfo(final String category, final String key){
        String jsonValue = null;
        String value = null;
        jsonValue =  usageStatsGetRecentEvents(null, category);
        debugMsg(" jsonvalue = " + jsonValue);

        if (jsonValue != null){
            try {
                JSONObject jobj = new JSONObject(jsonValue);
                value = jobj.getString(key);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return value;
    }

    /* Get a name/value pair from the DRM provider */
    public synchronized String getInfo(final String name, final String value) {
        debugMsg("[AndroidUsageStatistics] getInfo called with" + name + ":" + value);
        return usageStatsGetRecentEvents(name, value);
    }

    /* Set a local DRM provider name/value pair */
    public synchronized long setInfo(final String name, final String value) {
        debugMsg("[AndroidUsageStatistics] setInfo called");
        return usageStatsSetRecentEvents(name, value);
    }


    /* Set current media sku that is used for both native and MD */
    public synchronized void setSku(final String sku) {
        debugMsg("[AndroidUsageStatistics] getSku called");
        usageStatsSetCurSku(sku);
    }

    /* Set license path that is used for both native and MD */
    public synchronized void setLocalLicenseFolder(final String folder) {
        debugMsg("[AndroidUsageStatistics] setLocalLicenseFolder called");
        usageStatsSetLocalPath(folder);
    }

    /* registration called by caller in background */
    public synchronized void register(final MDACallback cb, final String sku) {
        debugMsg("[AndroidUsageStatistics] register called");
        long lreg = usageStatsUpdate(sku);
        debugMsg(" register called with result = " + lreg);

        // Zero means success here; any other code is reported as an error string.
        if (lreg == 0) {
            cb.onMDACallback(MDACallback.REGISTRATION, true, null);
        }
        else {
            // Masking keeps the low 32 bits as an unsigned value, so a result of -1 becomes
            // "ffffffff" rather than sixteen f's.
            String error = Long.toHexString(lreg & 0xffffffffl);
            cb.onMDACallback(MDACallback.REGISTRATION, false, error);
        }
    }

    /* serious hint called by caller in background */
    public synchronized long hint(final MDACallback cb, String sku, String extraInfo) {
        debugMsg("[AndroidUsageStatistics] hint called");
        long lreg = usageStatsHint(sku, extraInfo);

        if (lreg == 0 && cb != null) {
            cb.onMDACallback(MDACallback.HINTSKU, true, null);
        }
        else if (cb != null) {
            String error = Long.toHexString(lreg & 0xffffffffl);
            cb.onMDACallback(MDACallback.HINTSKU, false, error);
        }
        return lreg;
    }

    /* check sku */
    public synchronized long checkSku(String sku) {
        debugMsg("[AndroidUsageStatistics] checkSku called");
        return usageStatsCheck(sku);
    }

    /* delete call */
    public synchronized long delete(String sku, String reason) {
        debugMsg("[AndroidUsageStatistics] delete called");
        return usageStatsDelete(sku, reason);
    }

    /* cleanup call, could take time */
    public synchronized void cleanup(final MDACallback cb, boolean online) {
        debugMsg("[AndroidUsageStatistics] cleanup called");
        debugMsg("calling cleanup ");
        long lreg = usageStatsCleanup(online);

        // cb must be non-null on both branches, unlike hint.
        if (lreg == 0) {
            cb.onMDACallback(MDACallback.CLEANUP, true, null);
        }
        else {
            String error = Long.toHexString(lreg & 0xffffffffl);
            cb.onMDACallback(MDACallback.CLEANUP, false, error);
        }
    }

    /* reset DRM data, it will remove all license and key files */
    public void resetDrm(){
        debugMsg("[AndroidUsageStatistics] resetDrm called");
        AndroidUtil.deleteFiles(m_keyFolder);
        AndroidUtil.deleteFiles(m_licenseFolder);
    }

	public void shutdown() {
        debugMsg("[AndroidUsageStatistics] Shutdown");
        // join runs outside the lock, so run() can still take the monitor and finish before this
        // method does.
        try{
            if (m_mdaThread != null) {
                m_mdaThread.join();
            }
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Clearing the thread reference and destroying native state under the lock keeps
        // synchronized methods from running in between.
        synchronized (this) {
            m_mdaThread = null;
            destroy();
        }
	}

    /* this thread is to create MDA which is time consuming, do not call from main thread */
    @Override
    public synchronized void run()
    {
        debugMsg("[AndroidUsageStatistics] run started");
        long lreg = 0;

        // The folder paths and options were set by _init before this thread started, so they are
        // stable here.
        lreg = usageStatsCreateMDA(
                AndroidUtil.getLibPath(m_context),
                m_profileID,
                m_appid,
                m_keyFolder,
                m_licenseFolder,
                m_defaultlm, m_useHWDRM);
        // The int cast keeps only the low 32 bits for the hex text; the comparisons below still
        // use the full long.
        debugMsg(" create MDA with result = 0x" + Integer.toHexString(((int)lreg)));

        // 0x1010001 is accepted by the native layer as a non-fatal result
        if (lreg != 0 && lreg != 16842753L) {
            String errstr = "MDA CREATE ERROR: return= 0x" + Integer.toHexString(((int)lreg));
            m_cb.onMDACallback(MDACallback.INIT, false, errstr);

        } else {
            // The device ID comes from the MDA just created, so the MDD can only be built after
            // MDA creation succeeds.
            String deviceID = getDRMInfo("MDA_GetDeviceId", "DeviceId");
            debugMsg(" create MDD with deviceID = " + deviceID + " m_useTZDecrypto=" + m_useTZDecrypto);
            lreg = usageStatsCreateMDD(
                    AndroidUtil.getLibPath(m_context),
                    deviceID, m_keyFolder, m_useTZDecrypto);
            if(lreg != 0) {
                String errstr = "MDD CREATE ERROR: return= 0x" + Integer.toHexString(((int)lreg));
                m_cb.onMDACallback(MDACallback.INIT, false, errstr);
            } else {
                String networkType = AndroidUtil.getNetworkType(m_context);
                // The network and screen types are pushed as small JSON objects before the notify
                // call, so they are set before INIT is reported.
                usageStatsSetRecentEvents("SetNetworkType", "{\"Network\": \""
                    + networkType + "\"}");
                String screenType = AndroidUtil.getScreenType(m_context);
                usageStatsSetRecentEvents("SetScreenType", "{\"Screen\": \""
                    + screenType + "\"}");
                debugMsg(" network type: " + networkType + "screen type = " + screenType);
                lreg = usageStatsNotifyEvent();
                debugMsg(" create MDA successfully with lreg = " + lreg);
                // Here success means the native notify returned 1, unlike the other operations,
                // where 0 means success.
                m_cb.onMDACallback(MDACallback.INIT, (lreg == 1), null);
                debugMsg(" call nativeGetMDAgent agent = " + usageStatsGetMDAHandle());
            }
        }
        debugMsg("[AndroidUsageStatistics] run ended");
    }

	
	/* Prepare for garbage collection and resource deallocation */
	@Override
	protected void finalize() throws Throwable {
        debugMsg("[AndroidUsageStatistics] Destroyed");
		super.finalize();
	}

    /**
     * Null key or license stores fall back to the /sdcard defaults.
     */
    private synchronized void _init(MobiMediaEngine.DrmOptions options) {
        m_profileID = options.getProfileId();
        m_appid = options.getAppId();

        m_keyFolder = ((options.getKeyStore() == null)? KEYFOLDER : options.getKeyStore());
        m_licenseFolder = ((options.getLicenseStore() == null)? lICENSEFOLDER : options.getLicenseStore());
        m_defaultlm = options.getDefaultLM();
        m_useHWDRM = options.isHardwareDRM();
        m_useTZDecrypto = options.useTZDecryptor();

        // The folders are created before the native layer is given their paths.
        File lkeyfolder = new File(m_keyFolder);
        lkeyfolder.mkdirs();
        File lLicenseFolder = new File(m_licenseFolder);
        lLicenseFolder.mkdirs();

        // Device identifiers are sent before the creation thread starts, so they are in place
        // before run() calls usageStatsCreateMDA.
        sendHardwareIDs();
        // In the constructor path m_mdaThread starts as null, so this branch starts the thread
        // that runs run().
        if (m_mdaThread == null) {
            m_mdaThread = new Thread(this);
            m_mdaThread.start();
        }
        else {
            shutdown();
            _init(options);
        }
    }

    /*
        This method sends the device ID and other identifiers to the native usage statistics
     */
    private void sendHardwareIDs() {
        TelephonyManager telephonyManager = ((TelephonyManager)this.m_context.getSystemService(Context.TELEPHONY_SERVICE));
        String szImei = telephonyManager.getDeviceId();

        //ensure deviceID is not null
        if( szImei == null )
            szImei = "default";

        // Builds the JSON by string concatenation; Val-3 is empty below API level 9, and Val-4 is
        // the persistent random ID from getcsiId.
        String jsonData = "{   \"Val-1\" : \"" + szImei             // IMEI value is in Val-1
                + "\",\"Val-2\": \"android_id\""                    // fixed marker in Val-2
                + ",\"Val-3\": \""
                + (Build.VERSION.SDK_INT >= 9 ? Build.SERIAL : "")  // serial number is in Val-3
                + "\", \"Val-4\": \"" + getcsiId() + "\"}";         // csi-id is in Val-4
        usageStatsSetDevice(jsonData);
    }

    private String getlogCfg() {
        // Reads the config from the app's private files directory; the result is always an empty
        // string, which the constructor ignores.
        String filePath = m_context.getFilesDir() + "//vomobiVOME2.cfg";
        File file = new File(filePath);
        try {
            if (file.exists()) {
                BufferedReader bReader = new BufferedReader(new FileReader(file));
                String aDataRow = "";
                while ((aDataRow = bReader.readLine()) != null) {
                    // Any line containing "Enable=1" turns native logging on, even if other text
                    // surrounds it.
                    if (aDataRow.contains("Enable=1")) {
                        debugMsg("GOT ENBALE = 1 ");
                        usageStatsLogCfg(true);
                    }
                    else if (aDataRow.startsWith("LogLevel=")) {
                        // Takes the text after the first '=', so "LogLevel= 3" becomes " 3", is
                        // trimmed, and yields 3; a non-numeric level throws, ends the loop, and is
                        // only logged by the catch.
                        aDataRow = aDataRow.substring(aDataRow.indexOf("=")+1);
                        debugMsg("GOT LogLevel = " + aDataRow);
                        int nlev = Integer.parseInt(aDataRow.trim());
                        usageStatsLogLev(nlev);
                    }
                }
                bReader.close();
            }
        }
        catch (Exception e) {
            debugMsg("WARNING: failed to read cfg ");
        }
        return "";
    }

    final static String CACHEDIDFILE = "/csiid";
    private String getcsiId() {
        String filepath = null;
        String appdir = null;
        // This fallback is used only if the package lookup below throws.
        appdir = AndroidUtil.getDataPath() + "/files";
        try
        {
            PackageManager m = m_context.getPackageManager();
            String s = m_context.getPackageName();
            PackageInfo p = m.getPackageInfo(s, 0);
            appdir = p.applicationInfo.dataDir;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        debugMsg("app data dir is " + appdir);
        filepath = appdir + CACHEDIDFILE;
        File filecsiid = new File(filepath);
        String csiid = "";
        try {
            // An existing file is read back with its lines joined without separators, so the same
            // ID survives across runs.
            if (filecsiid.exists()) {
                BufferedReader bReader = new BufferedReader(new FileReader(filecsiid));
                String aDataRow = "";
                while ((aDataRow = bReader.readLine()) != null) {
                    csiid += aDataRow;
                }
                bReader.close();
            }
            else {
                // A new ID is 64 characters, each drawn from the 36 digits and lowercase letters.
                String alphabet = "0123456789abcdefghijklmnopqrstuvwxyz";
                int N = alphabet.length();
                Random r = new Random();
                StringBuilder sb =  new StringBuilder();

                for(int i = 0; i < 64 ; i++) {
                    sb.append(alphabet.charAt(r.nextInt(N)));
                }
                csiid = sb.toString();

                // If writing fails, the generated ID is still returned but not stored, so the next
                // call creates a different one.
                BufferedWriter writer = new BufferedWriter(new FileWriter(filecsiid));
                writer.write(csiid);
                writer.close();
            }
        }
        catch (Exception e) {
            debugMsg ("WARNING: failed to created csiid ");
        }
        debugMsg("created csiid = " + csiid);
        return csiid;
    }

    /**
     * The integer constants identify which operation a callback reports; errorCode is null on
     * success and a hex string or message on failure.
     */
    public interface MDACallback {
        int INIT = 0;
        int REGISTRATION = 1;
        int HINTSKU = 2;
        int CHECKSKU = 3;
        int CLEANUP = 4;
        void onMDACallback(int operation, boolean isSuccess, String errorCode);
    }



    //native functions which are only accessible internally to AndroidUsageStatistics
    private static boolean isRalritixSTB(){
        return AndroidUtil.IsRalritixSTBDevice();
    }

    private native long usageStatsUpdate(String sku);
    private native String usageStatsGetRecentEvents(String clsFilter, String eventID);
    private native long usageStatsSetRecentEvents(String clsFilter, String jsonMsg) ;
    private native void usageStatsSetCurSku(String sku);
    private native void usageStatsSetLocalPath(String fullPath);
    private native long usageStatsHint(String sku, String extraInfo);
    private native long usageStatsCheck(String sku);
    private native long usageStatsDelete(String sku, String reason);
    private native long usageStatsCleanup(boolean bLogout);
    private native long usageStatsNotifyEvent();
    private native long usageStatsSetDevice(String jsonMsg);
    private native long usageStatsGetMDAHandle();
    private native long usageStatsGetMDDHandle();
    private native long  usageStatsCreateMDA(
            String lPath,
            String playReadyProfileID,
            String clientID,
            String licenseStorePath,
            String localLicenseStorePath,
            String defaultLicenseStorePath,
            boolean isHardwareDRM) ;
    /**
     * The clientID argument receives the device ID that run() reads from the MDA.
     */
    private native long  usageStatsCreateMDD(String lPath, String clientID, String localLicenseStorePath, boolean bUserTzDecrypto);
    private native void usageStatsLogCfg(boolean bEnable);
    private native void usageStatsLogLev(int loglev);

    /**
     * Called only from shutdown, after the creation thread has been joined.
     */
    private native void destroy();
}

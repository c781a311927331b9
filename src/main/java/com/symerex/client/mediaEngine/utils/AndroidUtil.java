/*
 * Static helpers for an Android media engine. They read app resources, manifest fields and system
 * properties by reflection, find storage paths, switch and query TV or HDMI output through several
 * device-specific hidden services, unpack the native libraries from the APK, and classify the
 * screen and network type. Several results are cached in static fields (storage paths, the native
 * library path, the .env properties) and are never cleared, so the first call decides them for the
 * life of the process. loadLibrary runs its steps in order: check the version file, extract the
 * libraries, stamp the version, then load the library. Debug logging depends on Config.DEBUG,
 * which Config.updateConfig sets.
 */
package com.symerex.client.mediaEngine.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.symerex.client.mediaEngine.MobiMediaEngine;
import com.symerex.client.sys.media.mrvl.nativeplayer;
import com.telvinex.symerex.osmpSourceMobi;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class AndroidUtil {
    /**
     * Read once when the class loads; SetTVOut and GetTVOut compare it with exact, case-sensitive
     * model strings.
     */
    public static String model = android.os.Build.MODEL;

    /**
     * Sent as the "drm_player" extra by sendWfdDrmReq.
     */
    public static String MODULE_NAME = "MobiMKPlayer";

    public static String TAG = "AndroidUtil";

    /**
     * Relative path with no leading slash; getLibPath returns it when the MediaKit library is
     * found in neither app directory.
     */
    public static final String SYS_LIB_PATH = "system/lib/";

    /**
     * Lives under getDataPath; _stampVersion writes it and _checkVersion compares it with the
     * engine version.
     */
    public static final String VERSION_FILE = "version.dat";
    /**
     * The file getLibPath probes for to decide which directory holds the native libraries.
     */
    public static final String MEDIAKIT_LIB = "libMediaKit_v7.so";
    /**
     * getScreenType picks by index: 0 is the default, 1 means no phone radio, 3 is the STB or
     * dongle case and 5 is the connected-HDCP case.
     */
    public static final String SCREEN_TYPE[] = {"Phone",
                                                "Tablet",
                                                "ExternalDisplay",
                                                "STB",
                                                "SmartTV",
                                                "HDCP"};
    
    /**
     * Opaque string kept only for setNetMapping and getNetMapping; null until it is first set.
     */
    private static String netmap = null;
    
    /**
     * Filled by the first getLibPath call and never reset, so later calls return that first answer
     * even if files change.
     */
    private static String m_nativeLibPath = null;

    /**
     * Set by _copyfileFromAPK when a copy fails; loadLibrary clears it before extracting.
     */
    private static boolean m_copyFailed = false;

    private static void debugMsg(String msg) {
        // Writes only when Config.DEBUG is true, which Config.updateConfig sets from a "Debug=1"
        // line.
        if( Config.DEBUG) Log.i(TAG, msg);
    }

    // Get a resource string
    public static String getResourceString(Context context, String name) {
        String ret = null;
        try {
            // Loads the generated R$string class of the calling app's package, so name must match
            // a string resource field exactly; a missing class, field or resource is caught and
            // returns null.
            Class<?> cls = Class.forName(context.getPackageName() + ".R$string");
            int id = cls.getField(name).getInt(null);
            ret = context.getResources().getString(id);
        } catch (Exception e) {
            ret = null;
        }
        return ret;
    }

    // Get an app manifest string
    public static String getManifestProperty(Context context, String name) {
        String ret = null;
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            // Any declared PackageInfo field can be read by name and returned as its toString
            // text; for example a numeric versionCode of 12 comes back as "12". A null field value
            // throws inside the try and yields null.
            Field field = PackageInfo.class.getDeclaredField(name);
            Object obj = field.get(packageInfo);
            ret = obj.toString();
        } catch(Exception e) {
            ret = null;
        }
        return ret;
    }

    // Get a system property
    public static String getSystemProperty(String key) {
        String ret = null;
        try {
            // SystemProperties is a hidden platform class, reached only through reflection; an
            // empty result becomes null so callers need to test only for null.
            Class<?> cls = Class.forName("android.os.SystemProperties");
            Method method = cls.getMethod("get", String.class);
            ret = (String) method.invoke(null, key);
            if( "".equals(ret)) ret = null;
        } catch (Exception e) {
            ret = null;
        }
        return ret;
    }

    public static String getSprintProperty(Context context, int i) {
        String ret = null;
        try {
            // A vendor-specific class is loaded if present; catching Throwable also covers linkage
            // errors as well as a missing class, and any of them gives null.
            Class<?> spc = Class.forName("com.sprint.internal.SystemProperties");
            if (spc != null) {
                Object spc_obj = spc.getConstructor(Context.class).newInstance(context);

                Method m2 = spc.getMethod("getString", Integer.TYPE);

                Object ret_obj = m2.invoke(spc_obj, i);
                // A non-String result leaves ret null.
                if (ret_obj instanceof String) {
                    ret =  (String) ret_obj;
                }
            }
        } catch (Throwable e) {
            ret = null;
        }
        return ret;
    }

    /**
     * Shared cache of every .env key loaded so far; it is filled lazily by getEnvFileProperty.
     */
    static Properties env = new Properties();
    // Get a property from a .env file
    public static String getEnvFileProperty(String envProp) {
        String ret = null;
        // A cached key returns at once; on a miss the file is read again, so a key the file lacks
        // causes a reread on every call and still returns null.
        if (env.containsKey(envProp)) {
            ret = env.getProperty(envProp);
        } else {
            URI envFileUri = null;
            try {
                // LOCAL ENV file
                envFileUri = URI.create(
                    "file:///data/local/.symerex/qa/.env.properties");
                // append env
                FileInputStream fis = new FileInputStream(new File(envFileUri));
                // Properties.load merges into the same object, so keys from earlier loads stay; an
                // open or read failure is ignored and the lookup simply returns null.
                env.load(fis);
                fis.close();
            } catch(Exception e) {}
            ret = env.getProperty(envProp);
        }

        return ret;
    }

    /**
     * Checked in array order; the first one that exists as a directory wins.
     */
    static String[] externalPaths = new String[] {
        "/sdcard/external_sd",
        "/sdcard-ext",
        "/sdcard/_ExternalSD"
    };
    static String externalStorage = null;
    // Get the base path for external storage
    public static String getExternalStorage(Context context) {
        // Computed once and cached; the context argument is not used.
        if (externalStorage == null) {
            File internal = new File("/sdcard");
            // Check for external storage
            for (int i = 0; i < externalPaths.length; i++) {
                // if folder exists & directory
                File external = new File(externalPaths[i]);
                if((external.exists()) && (external.isDirectory())){
                    externalStorage = external.getAbsolutePath();
                    break;
                }
            }
            if (externalStorage == null) {
                // No external directory was found, so the plain /sdcard path serves as external
                // storage.
                externalStorage = internal.getAbsolutePath();
            }
        }
        return externalStorage;
    }

    static String internalStorage = null;
    // Get the base path for internal storage
    public static String getInternalStorage(Context context) {
        if (internalStorage == null) {
            // Priority order: an /emmc directory first; otherwise /sdcard when external storage
            // resolved to a separate card; otherwise the app's private files dir. For example, if
            // /sdcard-ext exists, external storage is "/sdcard-ext" and internal is "/sdcard".
            if ((new File("/", "emmc")).exists() &&
                (new File("/", "emmc")).isDirectory()) {
                // Use emmc partition
                internalStorage = (new File("/", "emmc")).getAbsolutePath();
            } else if(!getExternalStorage(context).equals("/sdcard")) {
                // Use "sdcard" path
                internalStorage = (new File("/sdcard")).getAbsolutePath();
            } else {
                // Use app dir
                internalStorage = context.getFilesDir().getAbsolutePath();
            }
        }
        return internalStorage;
    }

    /**
     * Each mechanism sits in its own try, so a missing class or method on this device skips only
     * that block and the rest still run. Blocks gated by a model string run only on that model;
     * the two blocks that check no model run on any device where their class exists.
     */
    public static void SetTVOut(boolean flag, Context context) {
        // HDMI service on SpringBoard
        try {
            if (model.equals("SpringBoard")) {
                // Hidden ServiceManager.getService(String) returns a binder; the Stub nested
                // class, found by canonical name, turns it into an interface proxy through
                // asInterface.
                Method mgetservice = Class.forName("android.os.ServiceManager")
                .getMethod("getService", new Class[] {String.class});
                Class<?> hdmiservice = Class.forName("android.os.IHDMIService");
                Class<?>[] stub = hdmiservice.getClasses();
                Class<?> hdmi_stub = null;

                for (Class<?> cl: stub) {
                    if (cl.getCanonicalName().equals("android.os.IHDMIService.Stub")) {
                        hdmi_stub = cl;
                    }
                }

                // The return type of getService is used as the asInterface parameter type, which
                // avoids naming IBinder directly.
                Method masinterface = hdmi_stub.getMethod("asInterface", new Class[] {mgetservice.getReturnType()});
                Method hdmioutput = hdmiservice.getMethod("setHDMIOutput", new Class[] {boolean.class});

                Object hdmi_obj = masinterface.invoke(null, new Object[] {mgetservice.invoke(null, new Object[] {"hdmi"})});
                hdmioutput.invoke(hdmi_obj, new Object[] {flag});
            }
        } catch (Exception e) {}
        // TV_STATUS system setting on SGH-T959
        try {
            if ( model.equals("SGH-T959")) {
                Class<?> cls = Class.forName("android.provider.Settings$System");
                // TV_STATUS is a static field holding the settings key, so field.get(null) reads
                // the key name; the setting is written as 1 for on and 0 for off.
                Field field = cls.getField("TV_STATUS");
                Object ret = null;
                if (flag) {
                    Settings.System.putInt(context.getContentResolver(),
                                    (String) field.get(ret),
                                    1);
                } else {
                    Settings.System.putInt(context.getContentResolver(),
                                    (String) field.get(ret),
                                    0);
                }
            }
        } catch (Exception e) {}
        // Dell HDMI manager
        try {
            Class<?> hdmiManager = null;
            Object inst = null;
            hdmiManager = Class.forName("com.dell.android.hdmi.HdmiManager");
            // getInstance(Context) gives the manager instance; then the no-argument enable or
            // disable method is invoked on it.
            Method m = hdmiManager.getMethod("getInstance", new Class<?>[] {Context.class});
            inst = m.invoke(hdmiManager, context);
            if (flag) {
                m = hdmiManager.getMethod("enableHdmi", new Class<?>[0]);
            } else {
                m = hdmiManager.getMethod("disableHdmi", new Class<?>[0]);
            }
            m.invoke(inst, (Object[]) null);
        } catch (Exception e) {}
        
        try {
            if (model.equals("myTouch_4G_Slide") || model.equals("HTC PH39100")) {
                Method mgetservice = Class.forName("android.os.ServiceManager").getMethod("getService", new Class[] {String.class});
                Class<?> hdmiservice = Class.forName("android.os.IDisplayService");
                Class<?>[] stub = hdmiservice.getClasses();
                Class<?> hdmi_stub = null;
                
                for (Class<?> cl: stub)
                {
                    if (cl.getCanonicalName().equals("android.os.IDisplayService.Stub"))
                        hdmi_stub = cl;
                }
                
                Method masinterface = hdmi_stub.getMethod("asInterface", new Class[] {IBinder.class});
                Method sethdmi = hdmiservice.getMethod("setHDMI", new Class[] {boolean.class, String.class});
                
                Object hdmi_obj = masinterface.invoke(hdmi_stub, new Object[] {mgetservice.invoke(null, new Object[] {"display"})});
                // This service's setter takes a caller tag string along with the flag.
                sethdmi.invoke(hdmi_obj, new Object[] {flag, "SymeRex"});
            }
        } catch (Exception e) {}
        
        try {
            Class<?> wds = Class.forName("com.htc.service.WirelessDisplayManager");
            Class<?> htcsrv = Class.forName("com.htc.service.HtcService");
            // The static field holds the system service name passed to getSystemService; its
            // boolean result is unboxed and then discarded.
            Field field = htcsrv.getDeclaredField("WIRELESS_DISPLAY_SERVICE");
            Object ret = null;
            String name = (String) field.get(ret);
            Object manager_obj = context.getSystemService(name);
            Object cast_obj = wds.cast(manager_obj);

            Method mirrormodeonoff = wds.getMethod("mirrorModeStartStop", boolean.class);
            if (flag)
            {
               ((Boolean) mirrormodeonoff.invoke(cast_obj, (Boolean) true)).booleanValue();
            }
            else
            {
               ((Boolean) mirrormodeonoff.invoke(cast_obj, (Boolean) false)).booleanValue();
            }
        } catch (Exception e) {}

        // DRM Pause req
        try
        {
            if (model.equals("LG-E970"))
            {
                // Request code 0 is sent when output is enabled and 2 when it is disabled.
                if (flag)
                {
                    sendWfdDrmReq(context, 0);
                }
                else
                {
                    sendWfdDrmReq(context, 2);
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Runs the same probes as SetTVOut, in the same order. Each probe that succeeds overwrites
     * ret, so the last successful one decides the result; a failing probe leaves the earlier
     * value, except the first, which resets it to false.
     */
    public static boolean GetTVOut(Context context) {
        boolean ret = false;
        Object obj_get = null;
        // HDMI service on SpringBoard
        try {
            if (model.equals("SpringBoard")) {
                Method mgetservice = null;
                Class<?> hdmiservice = null;
                Class<?>[] stub;
                Class<?> hdmi_stub = null;
                Method masinterface = null;
                Method hdmioutput = null;

                mgetservice = Class.forName("android.os.ServiceManager").getMethod("getService", new Class[] {String.class});
                hdmiservice = Class.forName("android.os.IHDMIService");
                stub = hdmiservice.getClasses();

                for (Class<?> cl: stub) {
                    if (cl.getCanonicalName().equals("android.os.IHDMIService.Stub")) {
                        hdmi_stub = cl;
                    }
                }

                masinterface = hdmi_stub.getMethod("asInterface", new Class[] {mgetservice.getReturnType()});
                hdmioutput = hdmiservice.getMethod("setHDMIOutput", new Class[] {boolean.class});

                Object hdmi_obj = masinterface.invoke(null, new Object[] {mgetservice.invoke(null, new Object[] {"hdmi"})});
                // The lookup only checks that the method exists; if it is missing,
                // NoSuchMethodException ends this block with ret false.
                hdmiservice.getMethod("isHDMIConnected");
                obj_get = hdmiservice.getMethod("getHDMIUserOption").invoke(hdmi_obj);

                ret = (Boolean) obj_get;
            }
        } catch (Exception e) {
            ret = false;
        }
        // TV_STATUS system setting on SGH-T959
        try {
            if ( model.equals("SGH-T959")) {
                Class<?> cls = Class.forName("android.provider.Settings$System");
                Field field = cls.getField("TV_STATUS");
                // The default of 0 is used when the setting is absent, which reads as off.
                int val = Settings.System.getInt(context.getContentResolver(),
                                (String) field.get(obj_get),
                                0);
                ret = (val == 1) ? true : false;
            }
        } catch (Exception e) {}
        // Dell HDMI manager
        try {
            /* TODO find a way to query this */
            @SuppressWarnings("unused")
            Class<?> hdmiManager = null;

            hdmiManager = Class.forName("com.dell.android.hdmi.HdmiManager");
            ret = true;
        } catch (Exception e) {}

        try
        {
            if (model.equals("myTouch_4G_Slide") || model.equals("HTC PH39100"))
            {
                Method mgetservice = Class.forName("android.os.ServiceManager").getMethod("getService", new Class[] {String.class});
                Class<?> hdmiservice = Class.forName("android.os.IDisplayService");
                Class<?>[] stub = hdmiservice.getClasses();
                Class<?> hdmi_stub = null;
                
                for (Class<?> cl: stub)
                {
                    if (cl.getCanonicalName().equals("android.os.IDisplayService.Stub"))
                        hdmi_stub = cl;
                }
                
                Method masinterface = hdmi_stub.getMethod("asInterface", new Class[] {IBinder.class});
                Method checkhdmi = hdmiservice.getMethod("IsHDMIEnable", new Class[] {});
                
                Object hdmi_obj = masinterface.invoke(hdmi_stub, new Object[] {mgetservice.invoke(null, new Object[] {"display"})});
                // The queried state is not used; a successful query reports TV out as on
                ((Boolean) checkhdmi.invoke(hdmi_obj)).booleanValue();
                ret = true;
            }
        }
        catch (Exception e) {}
        
        try {
            Class<?> wds = Class.forName("com.htc.service.WirelessDisplayManager");
            Class<?> htcsrv = Class.forName("com.htc.service.HtcService");
            Field field = htcsrv.getDeclaredField("WIRELESS_DISPLAY_SERVICE");
            Object ret1 = null;
            String name = (String) field.get(ret1);
            Object manager_obj = context.getSystemService(name);
            Object cast_obj = wds.cast(manager_obj);

            // Only the Boolean from this query replaces ret; a missing class or service leaves the
            // earlier result.
            Method mirrormodeonoff = wds.getMethod("getMirrorDisplayStatus");
            obj_get = mirrormodeonoff.invoke(cast_obj);

            ret = (Boolean) obj_get;
        } catch (Exception e) {}

        return ret;
    }
    
    /**
     * Broadcasts the request code in the "drm_pause_req" extra together with MODULE_NAME; SetTVOut
     * sends 0 and 2.
     */
    public static void sendWfdDrmReq(Context context, int req)
    {
        Intent intent = new Intent("com.lge.systemservice.core.wfdmanager.WFD_INFORM_DRM_STATUS");
        intent.putExtra("drm_player", MODULE_NAME);
        intent.putExtra("drm_pause_req", req);
        context.sendBroadcast(intent);
    }

    /**
     * Returns "" if the package lookup fails; the stack trace is printed, not thrown.
     */
    public static String getDataDir(Context context) {
        String dataPath = "";
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            ApplicationInfo ai = pi.applicationInfo;
            dataPath = ai.dataDir;
        } catch( Exception e) {
            e.printStackTrace();
        }
        debugMsg("app data dir is " + dataPath);
        return dataPath;

    }

    /**
     * Parses key=value lines; lines starting with "#" and empty lines are skipped, and a later
     * duplicate key replaces the earlier one. The TreeMap keeps keys sorted; a missing file throws
     * FileNotFoundException to the caller.
     */
    public static TreeMap<String, String> getProperties(String path) throws IOException {
        TreeMap<String, String> properties = new TreeMap<String, String>();
        BufferedReader reader = new BufferedReader(new FileReader(new File(path)));
        String line;
        while ((line = reader.readLine()) != null) {
            if (!line.startsWith("#") && !line.isEmpty()) {
                // Key and value are trimmed, so "Debug = 1" stores key "Debug" with value "1".
                String[] keyvalue = line.trim().split("=");
                properties.put(keyvalue[0].trim(), keyvalue[1].trim());
            }
        }
        reader.close();
        return properties;
    }

    public static boolean IsRalritixSTBDevice() {
        String model = android.os.Build.MODEL;
        debugMsg("device model = " + model);
        // Case-insensitive match on Build.MODEL only.
        if ( model.equalsIgnoreCase("Y35K")) return true;
        return false;
    }

    public static boolean IsDongleDevice() {
        String model = android.os.Build.MODEL;
        String hw = Build.HARDWARE;
        String dev = Build.DEVICE;
        String manufacture = Build.MANUFACTURER;

        debugMsg("device model = " + model + " hw=" + hw + " device=" + dev + " manufacture= " + manufacture);
        // All three of device, hardware and manufacturer must match, each compared
        // case-insensitively.
        if( dev.equalsIgnoreCase("g35emmc") && hw.equalsIgnoreCase("amlogic") && manufacture.equalsIgnoreCase("SYMEREX")) return true;
        return false;
    }

    public static String _packageName() {
        return MobiMediaEngine.PACKAGE_NAME;
    }

    public static String getDataPath() {
        StringBuilder sb = new StringBuilder();
        // The trailing slash lets callers append a file name directly, as loadLibrary,
        // _checkVersion and _stampVersion do.
        sb.append(Environment.getDataDirectory()).append("/data/").append(_packageName()).append("/");
        return sb.toString();
    }
    
    /**
     * Resolved once: a non-empty nativeLibraryDir means the app was installed with its libs
     * unpacked, otherwise the data path is tried. The MediaKit library is then looked for in that
     * directory, then in the data path, and finally SYS_LIB_PATH is used without checking.
     */
    public static String getLibPath(Context context)
    {
        if (m_nativeLibPath==null)
        {
            String checkingLib = MEDIAKIT_LIB;
            //nativeLibraryDir
            String dataPath = AndroidUtil.getDataPath();

            String appLibPath = null;
            String nativeLibPath = null;
            nativeLibPath = context.getApplicationInfo().nativeLibraryDir + "/";
            debugMsg("getLibPath called nativeLibraryDir=" + nativeLibPath);

            File libDir = new File(nativeLibPath);
            String[] libs = libDir.list();
            if (libs!= null) debugMsg("getLibPath called libs has " + libs.length);

            boolean bSideLoad = false;
            // True only when the listing is non-null and holds at least one entry.
            if (libs!= null && (libs == null || libs.length == 0) == false)
            {
                bSideLoad = true;
            }

            if (bSideLoad)
            {
                // seems side loaded App
                appLibPath = nativeLibPath;
                debugMsg("seems side loaded app appLibPath=" + appLibPath);
            }
            else
            {
                // seems System App
                appLibPath = dataPath;
                debugMsg("seems PRELOAD app appLibPath= " + appLibPath);
            }


            File mediaKitLib = new File(appLibPath + checkingLib);
            boolean ret = (mediaKitLib==null) ? false : mediaKitLib.exists();
            if (ret == true)
            {
                debugMsg("CHECKING" + checkingLib + " PASS: return appLibPath=  " + appLibPath);
                m_nativeLibPath = appLibPath;
            }
            else
            {
                // Second probe in the data path; when appLibPath already was the data path, this
                // repeats the same check.
                File mediaKitLib2 = new File(dataPath + checkingLib);
                ret = (mediaKitLib2==null) ? false : mediaKitLib2.exists();
                if (ret == true)
                {
                    debugMsg("CHECKING" + checkingLib + " PASS: return appLibPath=  " + dataPath);
                    m_nativeLibPath = dataPath;
                }
                else
                {
                    appLibPath = SYS_LIB_PATH;
                    debugMsg("CHECKING" + checkingLib + " FAIL will use system/lib: return appLibPath=" + appLibPath);
                    m_nativeLibPath = appLibPath;
                }
            }
        }
        
        debugMsg("getLibPath return with: " + m_nativeLibPath);
        return m_nativeLibPath;
    }

    public static String _apkPath() {
        // The class-loader URL of a known asset has the form "jar:file:<apk>!/assets/...";
        // splitting at "!" and stripping the prefixes leaves the path, for example
        // "/data/app/pkg.apk". Any result not ending in ".apk" throws RuntimeException.
        URL url = osmpSourceMobi.class.getClassLoader().getResource("assets/vomobiVOME2.cfg");
        String[] fileName = url.getPath().split("!");
        String path = fileName[0].replace("jar:", "").replace("file:", "");
        if(!path.endsWith(".apk"))
            throw new RuntimeException();
        return path;
    }

    /**
     * Writes the entry under its base name only, dropping the directory part of the entry name,
     * and overwrites any existing file. An IOException is printed and recorded, not rethrown.
     */
    public static void _copyfileFromAPK(ZipFile apk, ZipEntry file, String targetFolder) {
        try {
            String apk_fileName = file.getName();
            // Only the last path segment is kept, so "lib/armeabi/libfoo.so" is written as
            // "<target>/libfoo.so".
            String[] tmp = apk_fileName.split("/");
            String dest_filename;
            // Avoids a double slash when targetFolder already ends with one, as getDataPath's
            // result does.
            if (targetFolder.endsWith("/")) {
                dest_filename = targetFolder + tmp[tmp.length-1];
            } else {
                dest_filename = targetFolder + "/" + tmp[tmp.length-1];
            }
            File dst = new File(dest_filename);
            System.out.println(" _copyfileFromAPK copying " +  dest_filename);
            BufferedInputStream bis = new BufferedInputStream(apk.getInputStream(file));
            byte[] data = new byte[2048];
            int count;
            FileOutputStream fos = new FileOutputStream(dst);
            BufferedOutputStream dest = new BufferedOutputStream(fos, 2048);
            // Copies in 2048-byte chunks until read returns -1 at end of entry.
            while ((count = bis.read(data, 0, 2048)) != -1) {
                dest.write(data, 0, count);
            }
            dest.flush();
            dest.close();
            fos.close();
            bis.close();
        }catch (IOException e) {
            // something is not right
            m_copyFailed = true;
            e.printStackTrace();
        }
    }

    /**
     * Deletes each ".cfg" file directly in the app's files dir (not subdirectories); delete
     * results are ignored.
     */
    public static void _removeOldCfgs(Context context) {
        //!remove old files
        File curFileDir = new File(context.getFilesDir().toString());
        if (curFileDir.isDirectory()) {
            File[] toDelete = curFileDir.listFiles(new FileFilter() {
                public boolean accept(File file) {
                    return file.getName().endsWith(".cfg");
                }
            });
            for (File d : toDelete) {
                d.delete();
            }
        }
    }

    /**
     * The asset keeps its relative name under the files dir; any failure is only printed, so
     * callers cannot tell whether the copy succeeded.
     */
    public static void _copyFromAPK(String source, Context context) {
        try {
            String dstDir = context.getFilesDir().toString()+"/";
            InputStream is = context.getAssets().open(source);
            OutputStream os = new FileOutputStream(new File(dstDir + source));
            byte[] buf = new byte[4096]; int len;
            while ((len = is.read(buf)) != -1) { os.write(buf, 0, len); }
            os.flush();os.close();
        } catch (Exception e) {
            System.out.println("WARNING: copying file from apk failed: " + source);
        }
    }

    /**
     * When version.dat does not match MEDIA_ENGINE_VERSION, every "lib/armeabi/" entry is
     * extracted to the data path and then the version is stamped. _copyfileFromAPK handles its own
     * IOExceptions but records them, so a failed copy prevents the stamp.
     */
    public static void loadLibrary(final String libName) {
        // The same folder that holds version.dat, so libraries and stamp stay together.
        String destFolder = AndroidUtil.getDataPath();
        boolean version_check = _checkVersion(MobiMediaEngine.MEDIA_ENGINE_VERSION);
        if( ! version_check ) {
            try {
                ZipFile apk = new ZipFile(_apkPath());
                Enumeration<? extends ZipEntry> e = apk.entries();
                // Reset before the loop so only failures from this extraction pass block the
                // version stamp.
                m_copyFailed = false;
                while (e.hasMoreElements()) {
                    ZipEntry entry = (ZipEntry) e.nextElement();
                    // Only entries under lib/armeabi/ are extracted; other ABI directories are
                    // skipped.
                    if(entry.getName().startsWith("lib/armeabi/")) {
                        _copyfileFromAPK(apk, entry, destFolder);
                    }
                }
                if (!m_copyFailed) {
                    _stampVersion(MobiMediaEngine.MEDIA_ENGINE_VERSION);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            // Loads by absolute path, for example libName "MediaKit_v7" gives "<data
            // path>libMediaKit_v7.so". If that fails with UnsatisfiedLinkError, it falls back to
            // the platform's normal library search by short name.
            System.load(destFolder + "lib"+libName+".so");
        } catch (Exception e) {
            System.loadLibrary(libName);
        } catch (UnsatisfiedLinkError e) {
            System.loadLibrary(libName);
        }
    }

    /**
     * Joins all lines without separators, trims both sides and compares case-insensitively; a
     * missing or unreadable file returns false, which makes loadLibrary extract again.
     */
    private static boolean _checkVersion(String check_version) {
        FileInputStream fis = null;
        try {
            String destFolder = AndroidUtil.getDataPath();
            File f = new File(destFolder + VERSION_FILE);
            fis = new FileInputStream(f);
            BufferedReader r = new BufferedReader(new InputStreamReader(fis));
            StringBuilder total = new StringBuilder();
            String line;
            while ((line = r.readLine()) != null) {
                total.append(line);
            }
            r.close();
            fis.close();

            String file_version = total.toString().trim();
            check_version = check_version.trim();

            return file_version.equalsIgnoreCase(check_version);
        } catch (FileNotFoundException e) {
            return false;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Overwrites version.dat with the exact string and no newline; _checkVersion's trim makes
     * either form match.
     */
    private static void _stampVersion(String version) {
        PrintWriter out = null;
        try {
            String dataPath = AndroidUtil.getDataPath();
            File v = new File(dataPath + VERSION_FILE);
            out = new PrintWriter(v);
            out.write(version);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void deleteFiles(String fName) {
        File f = new File(fName);
        // A directory loses only its direct children; a child that is itself a non-empty directory
        // fails to delete without notice.
        if (f.isDirectory()) {
            for( File c : f.listFiles())
                c.delete();
        } else {
            f.delete();
        }
    }

    /**
     * Priority order: a Ralritix STB reports HDCP when connected and STB otherwise. Then a dongle
     * reports STB. Otherwise a device without a telephony radio reports Tablet and anything else
     * reports Phone. ExternalDisplay and SmartTV are never returned here.
     */
    public static String getScreenType(Context context) {
        // Phone is the default and stays unless a later branch matches.
        String screen = SCREEN_TYPE[0];
        if (IsRalritixSTBDevice()) {
            // Asks the native player whether an HDCP link is up; the native library must already
            // be loaded.
            if (nativeplayer.nativeIsHDCPConnected()) {
                screen = SCREEN_TYPE[5];
            } else {
                screen = SCREEN_TYPE[3];
            }
        }
        else if (IsDongleDevice()) {
            screen = SCREEN_TYPE[3];
        }
        else
        {
            TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            // No phone radio is taken to mean a tablet.
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                screen = SCREEN_TYPE[1];
            }
        }
        
       
        return screen;
    }
    
    public static void setNetMapping (String _netmap) {
        netmap = _netmap;
    }
    
    public static String getNetMapping() {
        return netmap;
    }

    /**
     * Maps the active interface name from NetworkHandler to a short lowercase token. Names from
     * the NetworkInfo type arrays are compared case-insensitively. The order matters:
     * CDMA_TYPES[5] is tested before the cdma group, so it maps to "lte".
     */
    public static String getNetworkType(Context context) {
        String type = NetworkHandler.getActiveInterface(context);
        
        if ((type.equalsIgnoreCase("WIFI"))) {
            type = "wifi";
        } else if ((type.equalsIgnoreCase("WIMAX"))) {
            type = "wimax";
        } else if ((type.equalsIgnoreCase("ETHERNET"))) {
            type = "eth";
        } else if ((type.equalsIgnoreCase(NetworkInfo.CDMA_TYPES[5])) ||
                   (type.equalsIgnoreCase("LTE"))) {
            type = "lte";
        } else if ((type.equalsIgnoreCase(NetworkInfo.GSM_TYPES[1])) ||
                   (type.equalsIgnoreCase(NetworkInfo.GSM_TYPES[0])) ||
                   (type.equalsIgnoreCase(NetworkInfo.GSM_TYPES[2])) ||
                   (type.equalsIgnoreCase(NetworkInfo.GSM_TYPES[5])) ||
                   (type.equalsIgnoreCase(NetworkInfo.GSM_TYPES[7])) ||
                   (type.equalsIgnoreCase("GSM"))) {
            type = "gsm";
        } else if ((type.equalsIgnoreCase(NetworkInfo.CDMA_TYPES[0])) ||
                   (type.equalsIgnoreCase(NetworkInfo.CDMA_TYPES[1])) ||
                   (type.equalsIgnoreCase(NetworkInfo.CDMA_TYPES[2])) ||
                   (type.equalsIgnoreCase(NetworkInfo.CDMA_TYPES[3])) ||
                   (type.equalsIgnoreCase(NetworkInfo.CDMA_TYPES[4])) ||
                   (type.equalsIgnoreCase("CDMA"))) {
            type = "cdma";
        } else {
            // A name matching no group is only lowercased, for example "VPN" becomes "vpn".
            type = type.toLowerCase();
        }
        return type;
    }
}

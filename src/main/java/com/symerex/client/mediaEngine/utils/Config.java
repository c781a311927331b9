/*
 * Holds process-wide debug settings plus the key/value map parsed from config.txt at the external
 * storage root. updateConfig must be called to load them; AndroidUtil.debugMsg reads DEBUG.
 */
package com.symerex.client.mediaEngine.utils;

import android.os.Environment;

import java.io.IOException;
import java.util.TreeMap;

public class Config {

    /**
     * Debug output switch, enabled by "Debug=1" in the config file
     */
    public static boolean DEBUG = false;
    public static int LogLevel = 0;
    public static boolean LogOutput = false;
    public static TreeMap<String, String>  map = null;
    private static final String CONFIG_FILENAME = "config.txt";
    
    public static void updateConfig() {
        try {
            String path = Environment.getExternalStorageDirectory() + "/" + CONFIG_FILENAME;
            map = AndroidUtil.getProperties(path);
            if( map!=null && map.get("Debug")!=null && map.get("Debug").equals("1")) {
                DEBUG = true;
            } else {
                DEBUG = false;
            }
        } catch (IOException e) {}
    }
}

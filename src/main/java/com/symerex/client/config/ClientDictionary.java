/*
 * Starts empty and is filled by loadRemoteDictionary through RemoteJsonFile.download, which keeps
 * the download in a file under the dictionary's name. getString falls back to the caller's
 * default.
 */
package com.symerex.client.config;

import android.content.Context;

import com.symerex.client.rest.CoreAPI;


/**
 * Server-side texts: a JSON object of key to text, downloaded as a static resource
 * (CoreAPI.getStaticDictionary) under the file name the client configuration gives. When the
 * download fails the copy stored by the last good download is used.
 */
public class ClientDictionary extends RemoteJsonFile {

    public ClientDictionary(Context context) {
        super(context);
    }

    /**
     * Downloads the dictionary and runs onDownloaded when done. Without a file name there is
     * nothing to download and onDownloaded runs at once.
     */
    public void loadRemoteDictionary(String dictionaryFileName, CoreAPI coreAPI, Runnable onDownloaded) {
        // A missing CoreAPI is treated like a missing file name: nothing is requested and no
        // stored copy is read.
        if (dictionaryFileName == null || dictionaryFileName.length() == 0 || coreAPI == null) {
            if (onDownloaded != null) {
                onDownloaded.run();
            }
            return;
        }
        download(coreAPI.getStaticDictionary(dictionaryFileName), dictionaryFileName, onDownloaded);
    }

    /**
     * @return the text under key, or defaultValue when the dictionary has none
     */
    public String getString(String key, String defaultValue) {
        // Any stored value becomes text, so a number or object under key is returned in string
        // form rather than the default.
        String value = getString(key);
        return value != null ? value : defaultValue;
    }
}

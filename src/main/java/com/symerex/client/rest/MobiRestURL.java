/*
 * Builds absolute java.net.URL objects for thumbnail, static resource and DRM endpoints. It takes
 * protocol, host, port and carrier product version from a MobiRestSettings object. Each public
 * method fills a path template through replaceTokens, then joins that path with the settings'
 * protocol, host and port. When URL construction throws MalformedURLException, the stack trace
 * goes to standard error and the method returns null, so callers must check the result for null.
 */
package com.symerex.client.rest;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MobiRestURL {

    /**
     * Queried on every URL build and by replaceTokens; none of its values are cached in this
     * class.
     */
    private MobiRestSettings mSettings;

    public MobiRestURL(MobiRestSettings settings) {
        mSettings = settings;
    }

    public URL getThumbnailURL(String aThumbnailId, int aWidth, int aHeight,
            boolean aDarkColor, String aFormat) {
        // Stays null when the id is null or when URL construction fails.
        URL lURL = null;
        if (aThumbnailId != null) {
            String lColor = aDarkColor ? "dark" : "light";
            String lFormat = aFormat != null ? aFormat : "png";
            String lWidth = Integer.toString(aWidth);
            String lHeight = Integer.toString(aHeight);
            // Example: id "abc", 120 by 90, dark, null format gives
            // ".../default/abc/120x90.dark.png", with carrierproductversion taken from settings.
            String lResourceFormat = "/guide/v5/thumbnail/{carrierproductversion}/default/"
                    + "{thumbnail_id}/{w}x{h}.{color_scheme}.{file_ext}";
            String lResourcePath = replaceTokens(lResourceFormat, "thumbnail_id", aThumbnailId,
                    "w", lWidth, "h", lHeight, "color_scheme", lColor, "file_ext", lFormat);
            try {
                lURL = new URL(mSettings.getProtocol(), mSettings.getHost(), mSettings.getPort(), lResourcePath);
            } catch (MalformedURLException ex) {
                ex.printStackTrace(System.err);
            }
        }
        return lURL;
    }

    @Deprecated
    public URL getNetworkThumbnailURL(String format, String networkCode, String imageFilename) {
        // The format is lowercased and appended as the last segment, so "PNG" ends the path in
        // "/png"; format must not be null because toLowerCase is called on it.
        String lPredicate = "/core/v5/resource/client_config/{carrierproductversion}/" + format.toLowerCase();
        String lPath = replaceTokens(lPredicate, "network_code", networkCode, "logo_filename", imageFilename);
        URL lURL = null;
        try {
            lURL = new URL(mSettings.getProtocol(), mSettings.getHost(), mSettings.getPort(), lPath);
        } catch (MalformedURLException aEx) {
            aEx.printStackTrace(System.err);
        }
        return lURL;
    }

    public URL getStaticResourceURL(String resourceID, String resourcePath) {
        URL aURL = null;
        if (resourceID != null && resourcePath != null) {
            StringBuilder path = new StringBuilder();

            // Only resource_path and carrierproductversion are substituted; resourceID is appended
            // raw after a slash. For example, path "images" and id "x1" give
            // "/core/v5/resource/<cpv>/images/x1".
            String lResourcePath = replaceTokens("/core/v5/resource/{carrierproductversion}/{resource_path}",
                    "resource_path", resourcePath);
            path.append(lResourcePath).append('/').append(resourceID);

            try {
                aURL = new URL(mSettings.getProtocol(), mSettings.getHost(), mSettings.getPort(), path.toString());
            } catch (MalformedURLException aEx) {
                aEx.printStackTrace(System.err);
            }
        }
        return aURL;
    }

    public URL getDrmLMServerURL() {
        // The only placeholder is carrierproductversion, filled from settings.
        String path = replaceTokens("/core/v5/drm2/{carrierproductversion}/register/");
        URL DrmLMURL = null;
        try {
            DrmLMURL = new URL(mSettings.getProtocol(), mSettings.getHost(), mSettings.getPort(), path);
        } catch (MalformedURLException aEx) {
            aEx.printStackTrace(System.err);
        }
        return DrmLMURL;
    }

    public URL getDrmRMServerURL() {
        // The template has no placeholders, so replaceTokens returns it unchanged.
        String path = replaceTokens("/services/roap/");
        URL DrmRMURL = null;
        try {
            DrmRMURL = new URL(mSettings.getProtocol(), mSettings.getHost(), mSettings.getPort(), path);
        } catch (MalformedURLException aEx) {
            aEx.printStackTrace(System.err);
        }
        return DrmRMURL;
    }

    /**
     * Reads aTokens as consecutive name and value pairs; a trailing unpaired name is ignored
     * because the loop stops before the last index. Pairs are added after the defaults, so a
     * caller pair named host or carrierproductversion overrides the settings value. A placeholder
     * with no mapped value stays in the output as literal "{name}" text.
     */
    private String replaceTokens(String aOriginal, String... aTokens) {
        // The reluctant match takes each brace pair on its own, so "{w}x{h}" yields w and h rather
        // than "w}x{h".
        Pattern lPattern = Pattern.compile("\\{(.+?)\\}");
        HashMap<String, String> lMap = new HashMap<String, String>();
        lMap.put("host", mSettings.getHost());
        lMap.put("carrierproductversion", mSettings.getCarrierProductVersion());
        for (int lIndex = 0; lIndex < aTokens.length - 1; lIndex += 2) {
            lMap.put(aTokens[lIndex], aTokens[lIndex + 1]);
        }
        Matcher lMatcher = lPattern.matcher(aOriginal);
        StringBuffer lBuffer = new StringBuffer();
        while (lMatcher.find()) {
            String lValue = lMap.get(lMatcher.group(1));
            if (lValue != null) {
                // An empty replacement copies only the text before the match, and the value is
                // then appended directly. This keeps any '$' or '\' in values from being read as
                // group references by appendReplacement.
                lMatcher.appendReplacement(lBuffer, "");
                lBuffer.append(lValue);
            }
        }
        // Copies everything after the last replaced placeholder, including any skipped
        // placeholders that had no value.
        lMatcher.appendTail(lBuffer);
        return lBuffer.toString();
    }
}

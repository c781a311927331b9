package com.symerex.client.mediaEngine;

// /<summary>
// / Versioning for MobiMediaEngine.
// / </summary>

public class Version
{
    /**
     * Dotted four-part version string for the media engine.
     */
    public static String MEDIA_ENGINE_VERSION = "2.2.5.2";
}

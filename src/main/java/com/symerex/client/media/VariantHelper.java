package com.symerex.client.media;

/**
 * Both public methods are static and never touch the singleton instance.
 */
class VariantHelper {

    // Data
    private static VariantHelper mInstance = null;
    private static final String TAG = VariantHelper.class.getName();

    private VariantHelper() {
        // can not be instantiated externally
    }

    public static VariantHelper getInstance() {
        if (null == mInstance) {
            mInstance = new VariantHelper();
        }
        return mInstance;
    }

    /**
     * Return the the default live or vod playback variant based on the
     * display aspect ratio provided. 4X3 would give the variant
     * "H5_S360_H264_MP" and WIDE(16X9) would give "H5_W270_H264_MP". If no
     * matching aspect ratio is provided then it's set to null.
     *
     * @param mediaType
     *            Media type
     * @param networkType
     *            Network type
     * @param aspectRatio
     *            Aspect ratio
     * @return Variant based on the display aspect ratio provided.
     *
     */
    public static String getDefaultVariant(String mediaType, String networkType, String aspectRatio) {

        // mediaType and networkType are ignored, and only the aspect ratio matters. It is matched
        // case-insensitively, so "16X9" works. Any other value, including null, returns null.
        String variant = null;

        // SD Variant
        if ("4x3".equalsIgnoreCase(aspectRatio)) {
            variant = "H5_S360_H264_MP";
            // HD Variant
        } else if ("16x9".equalsIgnoreCase(aspectRatio)) {
            variant = "H5_W270_H264_MP";
        }
        return variant;
    }

    // return the default vod variant based on the aspect ratio provided.
    public static String getDefaultVodVariant(String mediaType, String networkType, String aspectRatio) {
        // Always the same result as getDefaultVariant for the same arguments.
        return getDefaultVariant(mediaType, networkType, aspectRatio);
    }
}

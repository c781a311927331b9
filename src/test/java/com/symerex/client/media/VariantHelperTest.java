/*
 * Checks that the default variant lookup matches the aspect ratio regardless of case and gives
 * null for an unknown or null ratio.
 */
package com.symerex.client.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class VariantHelperTest {

    @Test
    public void aspectRatioPicksTheVariantCaseInsensitively() {
        assertEquals("H5_S360_H264_MP", VariantHelper.getDefaultVariant("live", "wifi", "4X3"));
        assertEquals("H5_W270_H264_MP", VariantHelper.getDefaultVodVariant("vod", "lte", "16x9"));
        assertNull(VariantHelper.getDefaultVariant("live", "wifi", "21x9"));
        assertNull(VariantHelper.getDefaultVariant("live", "wifi", null));
    }
}

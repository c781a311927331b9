package com.symerex.mediakit;

import unnamed.az;

/**
 * The content information about the media clip.
 *
 */
public class ContentInfo extends az {
}

/*
 * Plain enum with no fields; only live and on demand media are listed.
 */
package com.symerex.client.media.constants;

/**
 * Media types the media library can build URLs for. The name is sent as the template type of
 * CoreAPI.getTemplate (url_template.json), e.g. "LIVE" or "VOD".
 */
public enum SupportedMediaType {
    LIVE,
    VOD
}

/*
 * Holds the URL template text, empty until the answer fills it.
 */
package com.symerex.client.rest.data;

/**
 * A media URL template with {MID}, {SKUID} and {VARIANT} tokens.
 */
public class TemplateResponse {
    public String template = "";
}

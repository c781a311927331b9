/*
 * Two string fields, both empty until a screen or dialog name is set.
 */
package com.symerex.client.connect.core.log.event.context;

/**
 * Screen and dialog in view (EventContext.setScreenInfo).
 */
public class ScreenInfo {
    public String InViewScreenName = "";
    public String InViewDialogName = "";
}

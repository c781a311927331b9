/*
 * platform is preset to "android". device_token and notification_types start empty and must be
 * filled by the caller.
 */
package com.symerex.client.rest.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Which notifications a device receives, sent to save or remove them.
 */
public class SaveNotificationSettingsPostData {
    public String device_token = "";
    public String platform = "android";
    public List<String> notification_types = new ArrayList<String>();
}

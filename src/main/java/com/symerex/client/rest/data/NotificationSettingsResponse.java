/*
 * Reuses the save body's type, so each setting read back can be sent again unchanged.
 */
package com.symerex.client.rest.data;

import java.util.ArrayList;
import java.util.List;

public class NotificationSettingsResponse {
    public List<SaveNotificationSettingsPostData> notification_settings = new ArrayList<SaveNotificationSettingsPostData>();
}

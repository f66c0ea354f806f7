package com.quaberio.theme;

import com.quaberio.ebsfm.R;

/**
 * The station's look: the notification icon and the station name shown as its ticker.
 */
public class ThemeManager {

    public static int getNotificationIcon() {
        return R.drawable.ic_notification;
    }

    public static String getStationName() {
        return "City Radio";
    }
}

package torrotor.forum.media;

import android.os.Build;

/**
 * The device as the feedback mail names it.
 */
public class DeviceInfo {
    /**
     * Maker and model, e.g. "Google Pixel 7".
     */
    public static String getDeviceModel() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }
}

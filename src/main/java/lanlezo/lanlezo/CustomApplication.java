/*
 * Keeps a static, process-wide foreground flag: activityResumed sets it, activityPaused clears it
 * and isActivityVisible reads it.
 */
package lanlezo.lanlezo;

import android.app.Application;

public class CustomApplication extends Application {
    private static boolean activityVisible;

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }
}

/*
 * Runs the app once as a command-line JUnit test, playing device and user from system properties.
 * start sets up the network and an optional GPS fix, launches MainActivity from the launcher or a
 * link, grants permissions if they were asked for and not denied, and then completes the first
 * page load. Each URL in open is either claimed as an app: command or loaded and completed. After
 * every step report prints what the WebView shows and which activities started. network and gpsFix
 * are shared with MainActivityTest.
 */
package lanlezo.lanlezo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Starts the app with Robolectric as its device (see README):
 * mvn -q test -Dtest=Start [-Doffline=true] [-Ddeny=true] [-Dlocation=LAT,LNG] [-Dlink=URL] [-Dopen="URL URL ..."]
 * It does the device's and the user's part; the app's own classes do the rest.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        // Boolean.getBoolean is true only for a property equal to true, ignoring case, so without
        // -Doffline the run is online.
        network(!Boolean.getBoolean("offline"));
        String location = System.getProperty("location");
        if (location != null) {
            // For example, 52.37,4.89 gives gpsFix(52.37, 4.89); a value without a comma throws
            // ArrayIndexOutOfBoundsException, and non-numbers throw NumberFormatException.
            String[] latLng = location.split(",");
            gpsFix(Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1]));
        }
        String link = System.getProperty("link");
        // Without a link the intent looks like a launcher tap; with one it is a VIEW intent for
        // that URL.
        Intent intent = link == null
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // getLastRequestedPermission is null when the app asked for nothing, so a launch that
        // already has permissions skips this.
        if (!Boolean.getBoolean("deny") && shadowOf(controller.get()).getLastRequestedPermission() != null) {
            // the user accepts the permission dialog, which paused the app
            shadowOf(app).grantPermissions(BaseActivity.PERMISSIONS);
            controller.pause().resume();
        }
        // Completes the first load so onPageFinished runs for it.
        shadowOf(MainActivity.wv1).performSuccessfulPageLoadClientCallbacks();
        report(controller.get(), "launch");
        String open = System.getProperty("open", "").trim();
        // The empty check is needed because "".split would yield one empty URL; otherwise URLs are
        // split on any run of whitespace.
        for (String url : open.isEmpty() ? new String[0] : open.split("\\s+")) {
            WebView webView = MainActivity.wv1;
            // app: URLs are claimed by the client and never loaded; any other URL is loaded and
            // its load completed.
            if (!webView.getWebViewClient().shouldOverrideUrlLoading(webView, url)) {
                webView.loadUrl(url);
                shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
            }
            report(controller.get(), "open " + url);
        }
        System.out.println("saved startup URL: "
                + app.getSharedPreferences("hiddensettings", 0).getString("startupurl", ""));
    }

    private static void report(MainActivity activity, String step) {
        // Idles first so work posted during the step has run before printing.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(step + " -> WebView loaded: " + shadowOf(MainActivity.wv1).getLastLoadedUrl());
        // Drains the queue of started intents, printing each one once.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("  activity started: " + started);
        }
    }

    /** Wi-Fi with internet, or no network at all. */
    static void network(boolean online) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        if (!online) {
            // A null active network info means no network at all.
            shadowOf(cm).setActiveNetworkInfo(null);
            return;
        }
        // Sets both the legacy NetworkInfo and the NetworkCapabilities of the active network, so a
        // check through either sees Wi-Fi with internet.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
    }

    static void gpsFix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // Stamped with the current time, so it is newer than any older fix compared by time in
        // CurrentLocation.
        fix.setTime(System.currentTimeMillis());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(fix);
        // simulateLocation hands the fix to registered listeners; idling lets that delivery run
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

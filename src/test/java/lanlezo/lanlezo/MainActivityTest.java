package lanlezo.lanlezo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String REGISTRATION = "https://www.timeportal.example/portal/terminals/appreg.aew/default?appid=essandroid";
    private static final String ACME = "https://acme.timeportal.example/mobile/?Servername=acme";
    private static final String ACME_LINK = "https://www.timeportal.example/?servername=acme";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void online() {
        Start.network(true);
    }

    private ActivityController<MainActivity> launch(Intent intent, boolean granted) {
        if (granted) {
            shadowOf(app).grantPermissions(BaseActivity.PERMISSIONS);
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static String lastUrl() {
        return shadowOf(MainActivity.wv1).getLastLoadedUrl();
    }

    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, 0);
    }

    private static String command(String url) {
        WebView webView = MainActivity.wv1;
        assertTrue(webView.getWebViewClient().shouldOverrideUrlLoading(webView, url));
        return lastUrl();
    }

    private static WebChromeClient chrome() {
        return shadowOf(MainActivity.wv1).getWebChromeClient();
    }

    private static String json(boolean success, String deviceID, String operationData, String errorStr) {
        return "({\"success\":" + success + ",\"deviceID\":\"" + deviceID + "\",\"operationData\":{" + operationData
                + "},\"errorStr\":\"" + errorStr + "\"})";
    }

    @Test
    public void firstLaunchOpensRegistrationAsksPermissionsAndFetchesToken() {
        ActivityController<MainActivity> controller = launch(new Intent(), false);
        assertEquals(REGISTRATION, lastUrl());
        Intent asked = shadowOf(controller.get()).getNextStartedActivity();
        assertArrayEquals(BaseActivity.PERMISSIONS, asked.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
        assertFalse(MainActivity.fcmid.isEmpty());

        shadowOf(app).grantPermissions(BaseActivity.PERMISSIONS);
        controller.pause().resume();
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        assertFalse(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void companyLinkOpensAndSavesCompanyUrlAndSettings() {
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse(ACME_LINK)), true);
        assertEquals(ACME, lastUrl());
        assertEquals(ACME, prefs("hiddensettings").getString("startupurl", ""));
        assertEquals("Servername:acme", prefs("settings").getString("settings1", ""));
    }

    @Test
    public void invalidServerNameIsIgnored() {
        launch(new Intent().putExtra("servername", "bad name"), true);
        assertEquals(REGISTRATION, lastUrl());
        assertEquals("", prefs("hiddensettings").getString("startupurl", ""));
    }

    @Test
    public void savedStartupUrlLoadsAtLaunch() {
        prefs("hiddensettings").edit().putString("startupurl", ACME).commit();
        launch(new Intent(), true);
        assertEquals(ACME, lastUrl());
    }

    @Test
    public void noNetworkAtLaunchOpensOffline() {
        Start.network(false);
        MainActivity activity = launch(new Intent(), true).get();
        assertNull(lastUrl());
        assertEquals(OfflineActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}

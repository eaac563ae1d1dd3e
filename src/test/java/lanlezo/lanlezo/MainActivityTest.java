/*
 * Robolectric tests that drive MainActivity end to end and read its effects from the shadow
 * WebView, shared preferences, location manager and started intents. Each test starts online,
 * launches through launch with or without permissions, then feeds in URLs, intents, key events or
 * activity results and checks the last loaded URL. Portal commands go through the WebView client's
 * shouldOverrideUrlLoading, and their answers arrive as javascript: URLs built from the callback
 * name and a result object that json reproduces. The hiddensettings and settings preferences carry
 * the saved startup URL and server settings between launches within a test.
 */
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
import android.os.Environment;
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
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Loaded when no startup URL is saved and no valid server name came in; reset, Retry and home
     * with nothing saved are all expected to return here.
     */
    private static final String REGISTRATION = "https://www.timeportal.example/portal/terminals/appreg.aew/default?appid=essandroid";
    private static final String ACME = "https://acme.timeportal.example/mobile/?Servername=acme";
    /**
     * ACME_LINK carries servername=acme and is expected to open ACME, so the server name moves
     * from the link into the mobile URL; replace("acme", "beta") on both gives the matching beta
     * pair.
     */
    private static final String ACME_LINK = "https://www.timeportal.example/?servername=acme";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void online() {
        // Runs before every test so each one starts with Wi-Fi and internet; tests that need no
        // network switch it off themselves.
        Start.network(true);
    }

    private ActivityController<MainActivity> launch(Intent intent, boolean granted) {
        // Granting before setup means onCreate already finds the permissions; with false the
        // activity must ask, which tests check through the started request intent.
        if (granted) {
            shadowOf(app).grantPermissions(BaseActivity.PERMISSIONS);
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Drains work the activity posted to the main looper during setup before the tests assert.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static String lastUrl() {
        // Null until the WebView has loaded anything, as the offline launch test expects.
        return shadowOf(MainActivity.wv1).getLastLoadedUrl();
    }

    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, 0);
    }

    private static String command(String url) {
        WebView webView = MainActivity.wv1;
        // Every app: URL must be claimed by the client, even an unknown host or one without
        // jscallback. The returned value is whatever the command loaded, or the earlier URL if it
        // loaded nothing.
        assertTrue(webView.getWebViewClient().shouldOverrideUrlLoading(webView, url));
        return lastUrl();
    }

    private static WebChromeClient chrome() {
        return shadowOf(MainActivity.wv1).getWebChromeClient();
    }

    /**
     * Builds the expected callback argument, e.g. json(true, "", "\"a\":1", "") gives
     * ({"success":true,"deviceID":"","operationData":{"a":1},"errorStr":""}). Values are pasted
     * unescaped, so this matches JSONResultBuilder only for strings without quotes or backslashes.
     */
    private static String json(boolean success, String deviceID, String operationData, String errorStr) {
        return "({\"success\":" + success + ",\"deviceID\":\"" + deviceID + "\",\"operationData\":{" + operationData
                + "},\"errorStr\":\"" + errorStr + "\"})";
    }

    @Test
    public void firstLaunchOpensRegistrationAsksPermissionsAndFetchesToken() {
        ActivityController<MainActivity> controller = launch(new Intent(), false);
        assertEquals(REGISTRATION, lastUrl());
        // Without granted permissions, the first started activity is the system permission
        // request, carrying all three permissions in order.
        Intent asked = shadowOf(controller.get()).getNextStartedActivity();
        assertArrayEquals(BaseActivity.PERMISSIONS, asked.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
        // The push token is fetched during launch, so fcmid is already set when setup and idle
        // return.
        assertFalse(MainActivity.fcmid.isEmpty());

        shadowOf(app).grantPermissions(BaseActivity.PERMISSIONS);
        // Granting, then pausing and resuming, is expected to start location updates, so a
        // listener must be registered afterwards.
        controller.pause().resume();
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        assertFalse(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void companyLinkOpensAndSavesCompanyUrlAndSettings() {
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse(ACME_LINK)), true);
        assertEquals(ACME, lastUrl());
        // The link's server name becomes both the startup URL and settings1, in the form
        // Servername:acme.
        assertEquals(ACME, prefs("hiddensettings").getString("startupurl", ""));
        assertEquals("Servername:acme", prefs("settings").getString("settings1", ""));

        // another link opens although a startup URL is saved, and a resume keeps the page
        ActivityController<MainActivity> controller = launch(new Intent(Intent.ACTION_VIEW, Uri.parse(ACME_LINK.replace("acme", "beta"))), true);
        assertEquals(ACME.replace("acme", "beta"), lastUrl());
        MainActivity.wv1.loadUrl(ACME + "&page=2");
        // A resume must not reload the startup URL over the page the user moved to.
        controller.pause().resume();
        assertEquals(ACME + "&page=2", lastUrl());
        // The second link opened beta, but the saved startup URL stays ACME.
        assertEquals(ACME, prefs("hiddensettings").getString("startupurl", ""));
    }

    @Test
    public void invalidServerNameIsIgnored() {
        // A server name containing a space is rejected: registration loads and nothing is saved.
        launch(new Intent().putExtra("servername", "bad name"), true);
        assertEquals(REGISTRATION, lastUrl());
        assertEquals("", prefs("hiddensettings").getString("startupurl", ""));
    }

    @Test
    public void savedStartupUrlLoadsAtLaunch() {
        // commit writes synchronously, so the launch right after reads the URL.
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

    @Test
    public void finishedCompanyPageBecomesStartupUrl() {
        launch(new Intent(), true);
        for (String url : new String[]{REGISTRATION, "app://home?jscallback=x", ACME}) {
            // Checked at the top of every pass, so neither the registration page nor an app: URL
            // may become the startup URL; only the company page is saved at the end.
            assertEquals("", prefs("hiddensettings").getString("startupurl", ""));
            MainActivity.wv1.loadUrl(url);
            // Runs onPageStarted and then onPageFinished, and onPageFinished hands the URL to
            // SaveCurrentUrl.
            shadowOf(MainActivity.wv1).performSuccessfulPageLoadClientCallbacks();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(ACME, prefs("hiddensettings").getString("startupurl", ""));
    }

    @Test
    public void portalCommandsAnswerThePage() {
        launch(new Intent(), true);
        // getid answers with an empty deviceID field and the id inside operationData, and the
        // callback Show is expected lowercased as show.
        String deviceId = "javascript:show" + json(true, "", "\"deviceID\":\"" + MainActivity.fcmid + "\"", "");
        assertEquals(deviceId, command("app://getid?jscallback=Show"));
        // An unknown host, and on the next line home without jscallback, run nothing, so the last
        // URL is still the getid answer.
        assertEquals(deviceId, command("app://unknown?jscallback=other"));
        assertEquals(deviceId, command("app://home"));
        command("app://clearcache?jscallback=done");
        assertTrue(shadowOf(MainActivity.wv1).wasClearCacheCalled());
        // With no saved startup URL, home goes back to registration.
        assertEquals(REGISTRATION, command("app://home?jscallback=done"));
    }

    @Test
    public void locationCommandGivesPositionOrError() {
        ActivityController<MainActivity> controller = launch(new Intent(), false);
        String fcmid = MainActivity.fcmid;
        // Denied permission gives an error result that still carries the device id.
        assertEquals("javascript:loc" + json(false, fcmid, "", "user has denied location access"),
                command("app://location?jscallback=loc"));
        shadowOf(app).grantPermissions(BaseActivity.PERMISSIONS);
        controller.pause().resume();
        // With permission granted but no fix yet, the answer carries the second error text.
        assertEquals("javascript:loc" + json(false, fcmid, "", "device was unable to obtain an accurate location."),
                command("app://location?jscallback=loc"));
        // The fix reaches CurrentLocation through its registered listener, so the next answer
        // holds these coordinates.
        Start.gpsFix(52.37, 4.89);
        assertEquals("javascript:loc" + json(true, fcmid, "\"latitude\":52.37,\"longitude\":4.89", ""),
                command("app://location?jscallback=loc"));
    }

    @Test
    public void imageCommandSendsPickedPictureToPage() {
        MainActivity activity = launch(new Intent(), true).get();
        command("app://image?jscallback=gotImage");
        // With no app able to pick or capture an image, the command starts nothing for result.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // Registers a gallery for ACTION_PICK and a camera for ACTION_IMAGE_CAPTURE so the next
        // command can build its chooser.
        app("gallery", new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
        app("camera", new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        command("app://image?jscallback=gotImage");
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The wrapped intent carries a content URI for the camera to write to.
        Uri output = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        assertEquals("content", output.getScheme());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/7")));
        // A result with data sends that URI, and the callback gotImage is expected lowercased.
        assertEquals("javascript:gotimage" + json(true, MainActivity.fcmid, "\"image\":\"content://media/7\"", ""), lastUrl());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        // An OK result with no data falls back to the prepared output URI.
        assertEquals("javascript:gotimage" + json(true, MainActivity.fcmid, "\"image\":\"" + output + "\"", ""), lastUrl());
    }

    /**
     * Makes the shadow package manager resolve intents matching handles to the given package, as
     * if such an app were installed.
     */
    private void app(String packageName, Intent handles) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(handles, info);
    }

    @Test
    public void locationIntentSendsPositionToPage() {
        ActivityController<MainActivity> controller = launch(new Intent(), true);
        Start.gpsFix(1.5, 2.5);
        // An intent with action and jscallback extras is answered through the WebView like an app:
        // command; refid does not appear in the answer.
        controller.newIntent(new Intent().putExtra("action", "location").putExtra("jscallback", "onLoc").putExtra("refid", "7"));
        assertEquals("javascript:onloc" + json(true, MainActivity.fcmid, "\"latitude\":1.5,\"longitude\":2.5", ""), lastUrl());
        MainActivity.wv1.loadUrl(ACME);
        controller.newIntent(new Intent().putExtra("action", "location").putExtra("jscallback", "on loc"));
        // A callback name with a space is refused, so the page stays loaded.
        assertEquals(ACME, lastUrl());
    }

    @Test
    public void fileChooserHandsChosenFilesToPage() {
        MainActivity activity = launch(new Intent(), true).get();
        app("camera", new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        // as on a device, Pictures lies in the external storage
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory("").toPath());
        List<Uri[]> answers = new ArrayList<>();
        // A true return means the request was taken and will be answered later through the
        // callback; answers collects each delivery.
        assertTrue(chrome().onShowFileChooser(MainActivity.wv1, answers::add, null));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The camera is offered as the chooser's first initial intent, with a content output URI.
        Intent camera = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS, Intent.class)[0];
        assertEquals("content", camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class).getScheme());
        // An OK result with data answers the first request with that single URI.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://files/1")));
        assertTrue(chrome().onShowFileChooser(MainActivity.wv1, answers::add, null));
        // Cancelling answers the second request with null, so each of the two requests here gets
        // exactly one answer.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(2, answers.size());
        assertArrayEquals(new Uri[]{Uri.parse("content://files/1")}, answers.get(0));
        assertNull(answers.get(1));
    }

    @Test
    public void fileChooserWithoutPermissionsAsksForThem() {
        MainActivity activity = launch(new Intent(), false).get();
        // Without permissions the chooser returns false, never calls back, and requests all three
        // permissions.
        assertFalse(chrome().onShowFileChooser(MainActivity.wv1, value -> fail(), null));
        assertArrayEquals(BaseActivity.PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void geolocationPromptAnsweredWhenPermittedElseRequested() {
        MainActivity activity = launch(new Intent(), false).get();
        chrome().onGeolocationPermissionsShowPrompt("https://acme", (origin, allow, retain) -> fail());
        // A prompt without permission asks only for fine location and leaves the callback
        // unanswered.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(app).grantPermissions(BaseActivity.PERMISSIONS);
        List<String> answers = new ArrayList<>();
        // Once permission is granted, the prompt is answered at once with allow true for the
        // asking origin.
        chrome().onGeolocationPermissionsShowPrompt("https://acme", (origin, allow, retain) -> answers.add(origin + " " + allow));
        assertEquals(List.of("https://acme true"), answers);
    }

    @Test
    public void slowPageOpensOfflineAndRetryReloadsOnceOnline() {
        MainActivity activity = launch(new Intent(), true).get();
        MainActivity.wv1.loadUrl(ACME);
        // Calling onPageStarted directly starts wv1Timer with no finish to cancel it; within five
        // seconds of looper time the timeout opens OfflineActivity.
        MainActivity.wv1.getWebViewClient().onPageStarted(MainActivity.wv1, ACME, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Intent offline = shadowOf(activity).getNextStartedActivity();
        assertEquals(OfflineActivity.class.getName(), offline.getComponent().getClassName());

        Start.network(false);
        OfflineActivity offlineActivity = Robolectric.buildActivity(OfflineActivity.class, offline).setup().get();
        offlineActivity.findViewById(R.id.retry).performClick();
        // Retry while still offline leaves the screen open.
        assertFalse(offlineActivity.isFinishing());
        Start.network(true);
        offlineActivity.findViewById(R.id.retry).performClick();
        assertTrue(offlineActivity.isFinishing());
        // Once online, Retry finishes the screen, and the reload lands on registration because the
        // ACME page never finished and so was never saved.
        assertEquals(REGISTRATION, lastUrl());
    }

    @Test
    public void longPressOnBackOpensSettingsAndResetStartsOver() {
        MainActivity activity = launch(new Intent(Intent.ACTION_VIEW, Uri.parse(ACME_LINK)), true).get();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // A plain down event, then a down with repeat count 1 and FLAG_LONG_PRESS, as Android
        // delivers a held key; the long press opens SettingsActivity.
        activity.dispatchKeyEvent(KeyEvent.changeFlags(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 1),
                KeyEvent.FLAG_LONG_PRESS));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        SettingsActivity settingsActivity = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        String shown = ((TextView) settingsActivity.findViewById(R.id.settings_text)).getText().toString();
        // The screen must show the startup URL and settings1 from the link launch; shown doubles
        // as the failure message.
        assertTrue(shown, shown.contains(ACME) && shown.contains("Servername:acme"));

        settingsActivity.findViewById(R.id.reset).performClick();
        assertTrue(settingsActivity.isFinishing());
        // Reset must empty both preference files, clear the WebView cache and reload registration.
        assertTrue(prefs("hiddensettings").getAll().isEmpty() && prefs("settings").getAll().isEmpty());
        assertTrue(shadowOf(MainActivity.wv1).wasClearCacheCalled());
        assertEquals(REGISTRATION, lastUrl());
    }
}

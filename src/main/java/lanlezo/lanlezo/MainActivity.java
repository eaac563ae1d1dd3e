/*
 * Hosts a WebView portal and connects it to device features. onCreate configures the WebView,
 * requests permissions, starts location updates, fetches a Firebase messaging token, and loads one
 * of three pages: a server-specific portal URL from a link or intent extra, the saved startup URL,
 * or a registration start page. Results go back to the page by loading "javascript:" URLs that
 * call a page function with a JSON result string. File and image requests leave through
 * startActivityForResult and return in onActivityResult, which reads the pending fields set before
 * launch. The static fields wv1, prefs, IsNetworkConnected and fcmid are assigned in onCreate or
 * the token listener and are read by the static ReloadView and displayStartPage.
 */
package lanlezo.lanlezo;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends BaseActivity {
    /**
     * The application context is kept statically so static helpers and the chrome client's
     * permission check can use it without holding this activity.
     */
    public static Context context;
    /**
     * The only WebView in the class. It is static so the static ReloadView and displayStartPage
     * can load URLs into it.
     */
    public static WebView wv1;
    /**
     * Holds the Firebase messaging token. It stays empty until getTokenWithRetry succeeds, so any
     * result built before then carries an empty device ID.
     */
    public static String fcmid = "";
    public static String displayMessage="";
    /**
     * Holds the last "action" extra received in onNewIntent, which is parsed there as an
     * ActionEnum constant name.
     */
    public static String action="";
    /**
     * Set from the connectivity checks in onCreate and onResume. getLocation, getDeviceID,
     * getFCMDeviceID, ReloadView and displayStartPage do nothing while it is false.
     */
    public static boolean IsNetworkConnected = true;
    /**
     * The "hiddensettings" preferences. Their "startupurl" key holds the first portal URL stored
     * by SaveCurrentUrl and is read by ReloadView.
     */
    private static SharedPreferences prefs;
    ConnectivityManager conMgr;
    /**
     * A one-shot timer whose single 5000 ms interval equals its total length, so onFinish fires
     * once after five seconds and opens the offline activity. Nothing in this class starts it.
     */
    public static CountDownTimer wv1Timer;
    /**
     * Pending single-URI callback from the legacy openFileChooser path.
     */
    private ValueCallback<Uri> asw_file_message;
    /**
     * Pending multi-URI callback from onShowFileChooser. onActivityResult answers it and then
     * clears it.
     */
    private ValueCallback<Uri[]> asw_file_path;
    private BroadcastReceiver locationReceiver;
    /**
     * Set at the start of onActivityResult and cleared at the end of onResume. Because the
     * activity result arrives before onResume, the resume that follows a chooser or camera return
     * does not reload the page.
     */
    private boolean retrievingImage = false;
    /**
     * A "file:" URI for the photo file the camera was asked to write. It is used as the result
     * when the camera returns no data.
     */
    private String asw_cam_message = "";
    /**
     * Page function name for the image-pick result. getImageFromDevice sets it, and request code 2
     * in onActivityResult reads it.
     */
    private String imageCallback = "";
    /**
     * Request code shared by both WebView file chooser paths. onActivityResult matches on it to
     * fill asw_file_path.
     */
    private static final int asw_file_req = 1;
    int PERMISSION_ALL = 1;
    /**
     * Reference id taken from onNewIntent extras. ReloadView can also overwrite it when given a
     * non-empty refid.
     */
    public static String refid = "";
    public static String callback = "";
    File photo;
    /**
     * The package name, used to build the FileProvider authority and as a log tag in
     * displayStartPage.
     */
    private static String pkgName = "";
    /**
     * The most recently created instance, returned by GetInstance.
     */
    private static MainActivity mInstance;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("ESS Mobile","onCreateMain");
        mInstance = this;
        // The window feature must be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        context = this.getApplicationContext();
        pkgName = this.getPackageName();
        prefs = this.getSharedPreferences("hiddensettings", Context.MODE_PRIVATE);
        Log.i("ESS Mobile", "CURRENT Url= " + prefs.getString("startupurl", ""));
        // Created here so onFinish can call startActivityForResult on this activity. Request code
        // 0 returns to onActivityResult like the other offline launches.
        wv1Timer = new CountDownTimer(5000, 5000) {
            public void onTick(long millisUntilFinished) {
                Log.i("ESS Mobile", "WV1 Timer Tick");
            }

            public void onFinish() {
             Log.i("ESS Mobile", "WV1 Timer");
                Intent intent = new Intent();
                intent.setClassName("lanlezo.lanlezo", "lanlezo.lanlezo.OfflineActivity");
                startActivityForResult(intent, 0);
            }
        };

        // If any entry in PERMISSIONS is missing, the whole set is requested and location updates
        // are not started here. onResume starts them later once hasPermissions passes.
        if (!hasPermissions(this, PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_ALL);
        }
        else{
            CurrentLocation.startLocationManager(context);
        }

        Log.i("ESS Mobile", "Init WebView");
        wv1 = findViewById(R.id.webview1);
        // The portal page needs scripting and DOM storage. Script is also how this activity
        // delivers results into the page.
        wv1.getSettings().setJavaScriptEnabled(true);
        wv1.getSettings().setDomStorageEnabled(true);
        wv1.setWebViewClient(new CustomWebViewClient());
        wv1.setWebChromeClient(new WebChromeClient() {
            // The origin and callback are kept while a location permission request is open, so the
            // prompt can be answered after the user responds.
            String mGeoLocationRequestOrigin = null;
            GeolocationPermissions.Callback mGeoLocationCallback = null;

        // Legacy file chooser entry point used by older WebView versions
        public  void openFileChooser(ValueCallback<Uri> uploadMsg, String AcceptType, String capture) {
            // With uploads disabled, the request is dropped without any result being returned.
            if(!SmartWebView.ASWP_FUPLOAD) return;
            asw_file_message = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType(SmartWebView.ASWV_F_TYPE);
            if(SmartWebView.ASWP_MULFILE){
                i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }
            // The result arrives with asw_file_req, and onActivityResult reads it there.
            startActivityForResult(Intent.createChooser(i,
                    getString(R.string.fl_chooser)), asw_file_req);
            }
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin,
                                                           GeolocationPermissions.Callback callback) {
                Log.i("ESS Mobile", "onGeolocationPermissionsShowPrompt");
                // Both are cleared first so a pair left from an earlier prompt is not answered for
                // this origin.
                mGeoLocationRequestOrigin = null;
                mGeoLocationCallback = null;

                if (ContextCompat.checkSelfPermission(MainActivity.this,
                        Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    // The rationale dialog appears only when the system reports the user
                    // previously declined. Tapping OK stores the pending pair and then asks again,
                    // using request code 0.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this,
                            Manifest.permission.ACCESS_FINE_LOCATION)) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setMessage("Browser needs access to your location")
                                .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        mGeoLocationRequestOrigin = origin;
                                        mGeoLocationCallback = callback;
                                        ActivityCompat.requestPermissions(MainActivity.this,
                                                new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
                                                0);
                                    }
                                }).show();
                    } else {
                        // No explanation needed, we can request the permission.
                        mGeoLocationRequestOrigin = origin;
                        mGeoLocationCallback = callback;
                        ActivityCompat.requestPermissions(MainActivity.this,
                                new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
                                0);
                    }

                } else {
                    // Permission is already granted, so the origin is allowed. The third argument
                    // true asks the WebView to retain the decision for that origin.
                    callback.invoke(origin, true, true);

                }


            }



            @Override
            public boolean onShowFileChooser(WebView wv, ValueCallback<Uri[]> filePath, FileChooserParams fileChooserParams) {
                // Callback initialization
                if (hasPermissions(context, PERMISSIONS)) {
                    if(!SmartWebView.ASWP_FUPLOAD) return true;
                    // A previous pending callback is answered with null before it is replaced, so
                    // that earlier request is closed.
                    if (asw_file_path != null) {
                        asw_file_path.onReceiveValue(null);
                    }
                    asw_file_path = filePath;
                    Intent takePictureIntent = null;
                    if(SmartWebView.ASWP_CAMUPLOAD){
                        // Camera capture image intent
                        takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                            File photoFile = null;
                            // Create the File where the photo should go
                            try {
                                // If creating the image file throws, photoFile stays null and the
                                // camera option is dropped below.
                                photoFile = create_image();
                                takePictureIntent.putExtra("PhotoPath", asw_cam_message);
                            } catch (IOException ex) {
                                Log.e("ESS Mobile", "Image file creation failed", ex);
                            }
                            if (photoFile != null) {
                                // The path is stored for onActivityResult, which uses it when the
                                // camera returns no data intent.
                                asw_cam_message = "file:" + photoFile.getAbsolutePath();
                                // A FileProvider content URI with authority pkgName +
                                // ".fileprovider" is passed so the camera app can write into this
                                // app's file.
                                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(MainActivity.this, pkgName + ".fileprovider", photoFile));
                            } else {
                                takePictureIntent = null;
                            }
                        }
                    }
                    // File browser capture image intent
                    Intent fileIntent = new Intent(Intent.ACTION_GET_CONTENT);
                    // In camera-only mode, the browse intent gets no category or type.
                    if(!SmartWebView.ASWP_ONLYCAM){
                        fileIntent.addCategory(Intent.CATEGORY_OPENABLE);
                        fileIntent.setType(SmartWebView.ASWV_F_TYPE);
                        if(SmartWebView.ASWP_MULFILE){
                            fileIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                        }
                    }
                    // Set camera intent to file chooser
                    Intent[] intentArray;
                    // The camera intent becomes an extra initial choice next to the file browser.
                    // When no camera is available, the array is empty and only the browser is
                    // offered.
                    if(takePictureIntent != null){
                        intentArray = new Intent[]{takePictureIntent};
                    }
                    else{
                        intentArray = new Intent[0];
                    }
                    // File chooser intent
                    Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                    chooserIntent.putExtra(Intent.EXTRA_INTENT, fileIntent);
                    chooserIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.fl_chooser));
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
                    // The chooser shows the file browser together with the initial intents, and
                    // whichever one the user picks reports back with asw_file_req.
                    startActivityForResult(chooserIntent, asw_file_req);

                } else {
                    setPermissions();
                    return false;
                }

                return true;
            }
        });

        locationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Extract data included in the Intent
                String action = intent.getAction();
                if ("com.example.broadcast.MY_ACTION".equals(action)) {
                    String alertMessage = intent.getStringExtra("EXTRA_MESSAGE");
                }

            }
        };

        // The token is fetched asynchronously. fcmid is filled in later by the completion
        // listener, not by this call.
        getTokenWithRetry();
        conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // When online, the saved startup page or the start page is loaded. When offline, the
        // offline activity is opened for a result with request code 0.
        if (isNetworkAvailable(this)) {
            IsNetworkConnected = true;
            ReloadView("","","","");
            Log.e("ESS Mobile", "getActiveNetwork reload");
        } else {
            IsNetworkConnected = false;

            Intent intent = new Intent();
            intent.setClassName("lanlezo.lanlezo", "lanlezo.lanlezo.OfflineActivity");
            startActivityForResult(intent, 0);
        }

        // The camera permission is requested separately with request code 1, the same value as
        // PERMISSION_ALL.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
        }

        // A VIEW intent takes the server name from the link's "servername" query parameter. Any
        // other launch looks for a "servername" extra instead.
        Intent startintent = getIntent();
        String action = startintent.getAction();
        if (Intent.ACTION_VIEW.equals(action)) {
            Log.i("ESS Mobile", "Intentstart");
            Uri data = startintent.getData();
           final String companyServername = data.getQueryParameter("servername");

            // isValidServerName allows only letters, digits, '.', '_' and '-', so the name cannot
            // add a path or query to the built URL. For example, "acme-1" passes and "acme/x" is
            // rejected.
            if(companyServername != "" && companyServername != null && isValidServerName(companyServername)) {
                    Log.i("ESS Mobile", "Intentsname=" + companyServername);
                    final String url =  "https://" +  companyServername + ".timeportal.example/mobile/?Servername=" + companyServername;
                    // SaveCurrentUrl stores the URL as the startup URL only if none exists yet,
                    // and it records the URL's query parameters. ReloadView then loads this URL
                    // directly, because a non-empty specifiedUrl bypasses the saved one.
                    SaveCurrentUrl(url);
                    ReloadView("", "", "",  url);

            }
        }
        else {
            final String companyServername = startintent.getStringExtra("servername");
            if(companyServername != "" && companyServername != null && isValidServerName(companyServername)) {
                final String url =   "https://" + companyServername + ".timeportal.example/mobile/?Servername=" + companyServername;
                SaveCurrentUrl(url);
                ReloadView("", "", "", url);
            }
        }
    }

    /**
     * Returns the most recently created instance, or null before any onCreate has run.
     */
    public static MainActivity GetInstance() {
        return mInstance;
    }

    private static boolean isValidServerName(String name) {
        // The pattern needs at least one character, so an empty name fails. A null name fails
        // before the match is attempted.
        return name != null && name.matches("[A-Za-z0-9._-]+");
    }

    /**
     * Repeats the token fetch, restarts location updates when permitted, handles a pending VIEW
     * link, and then checks connectivity.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.i("ESS Mobile", "onResume");
        Intent startintent = getIntent();
        String companyServername = startintent.getStringExtra("servername");
        Log.i("ESS Mobile", "IntentExtra=" + companyServername);
        Log.i("ESS Mobile", "IntentData=" + startintent.getData());


        getTokenWithRetry();


        Log.i("ESS Mobile", "CURRENT Url= " + prefs.getString("startupurl", ""));

        // Paired with activityPaused in onPause. getLocation sends its result only when
        // CustomApplication.isActivityVisible reports true.
        CustomApplication.activityResumed();
        conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        if (hasPermissions(this, PERMISSIONS)){
            // Location updates stop in onPause and restart here, but only when every permission in
            // PERMISSIONS is granted.
            CurrentLocation.startLocationManager(context);
        }

        String action = startintent.getAction();
        if (Intent.ACTION_VIEW.equals(action)) {
            Log.i("ESS Mobile", "Intent3start");
            Uri data = startintent.getData();
            companyServername = data.getQueryParameter("servername");

            if(companyServername != "" && companyServername != null && isValidServerName(companyServername)) {
                final String url =  "https://" +  companyServername + ".timeportal.example/mobile/?Servername=" + companyServername;
                SaveCurrentUrl(url);
                ReloadView("","","",url);
            }
            else
            {
                // The "servername" extra is used only when the link has no usable servername
                // parameter.
                if(companyServername == null || companyServername.isEmpty()) {
                    companyServername = startintent.getStringExtra("servername");
                    if(companyServername != "" && companyServername != null && isValidServerName(companyServername)) {
                        final String url = "https://" + companyServername + ".timeportal.example/mobile/?Servername=" + companyServername;
                        SaveCurrentUrl(url);
                        ReloadView("", "", "", url);
                    }
                }
            }
            // the link is handled once; a later resume keeps the page
            setIntent(new Intent());
        }

            // When online, the page is reloaded only if the WebView has no URL yet and no activity
            // result just came back. This lets an open page survive a pause and resume.
            if (conMgr.getActiveNetworkInfo() != null
                    && conMgr.getActiveNetworkInfo().isAvailable()
                    && conMgr.getActiveNetworkInfo().isConnected()) {
                IsNetworkConnected = true;
                if (retrievingImage != true && wv1.getUrl() == null) {
                    ReloadView("", "", "", "");
                }
                Log.e("ESS Mobile", "OnResume reload");

            } else {
                // An offline resume marks the flag false and opens the offline activity. Its
                // result comes back through onActivityResult with request code 0.
                IsNetworkConnected = false;
                Intent intent = new Intent();
                intent.setClassName("lanlezo.lanlezo", "lanlezo.lanlezo.OfflineActivity");
                startActivityForResult(intent, 0);
            }

        // Cleared on every resume, so only the resume right after an activity result skips the
        // reload.
        retrievingImage = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        CustomApplication.activityPaused();
        // Location updates stop while the activity is not in the foreground.
        CurrentLocation.stopLocationManager();

    }
    protected void onDestroy() {
        super.onDestroy();
    }





    /**
     * Returns true only when the active network has internet capability and uses cellular, Wi-Fi
     * or Ethernet transport. It returns false with no connectivity service, no active network, or
     * another transport alone, such as Bluetooth.
     */
    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm == null) {
            return false;
        }

        Network activeNetwork = cm.getActiveNetwork();
        if (activeNetwork == null) {
            return false;
        }

        NetworkCapabilities capabilities = cm.getNetworkCapabilities(activeNetwork);
        return capabilities != null &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
    }
    /**
     * Reads refid, action and jscallback from the new intent. ActionEnum.valueOf throws for a null
     * or unknown action, and the empty catch swallows that error, so only a valid "location"
     * action with a safe callback name does anything.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i("ESS Mobile", "onNewIntent");
        refid = intent.getStringExtra("refid");
        action = intent.getStringExtra("action");
        callback= intent.getStringExtra("jscallback");

        try {
            ActionEnum ae = ActionEnum.valueOf(action) ;
            switch (ae) {
                case location:
                    // the callback is run as script in the page: only a function name is taken
                    if (callback.matches("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*")) getLocation(callback);
                    break;
            }
        }
        catch (Exception e) {

        }
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // A long press on Back opens SettingsActivity and consumes the event. All other keys fall
        // through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        } else {
            return super.onKeyLongPress(keyCode, event);
        }
    }




    /**
     * Dispatches a page command to its handler. getid sends two results to the same callback, and
     * closeapp ends the whole process with System.exit.
     */
    public void ExecuteJavaScript(WebView wv1, ActionEnum action, String callback){
        Log.i("ESS Mobile", "ExecuteJavaScript: callback:" + callback);
        Bundle bundle = new Bundle();
        bundle.putString("command", action.toString());

        bundle.putString("callback", callback);


        switch(action)
        {
            case getid:
                getDeviceID(callback);
                getFCMDeviceID(callback);
                break;
            case clearcache:
                SettingsActivity.clearCache();
                break;
            case location:
                getLocation(callback);
                break;
            case image:
                getImageFromDevice(callback);
                break;
            case debug:
                SetDebugMode();
                break;
            case home:
                ReloadView("", "","", "");
                Log.e("ESS Mobile", "Exec JS reload");
                break;
            case closeapp:
                System.exit(0);
                break;
        }



    }


    /**
     * Location access counts as denied only when both fine and coarse permissions are missing. In
     * that case an error result is sent. When offline, nothing is sent at all.
     */
    public void getLocation(String callback) {
        JSONResultBuilder rjson = new JSONResultBuilder();
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            rjson.setSuccess(false);
            rjson.setDeviceID(fcmid);
            rjson.setOperationData("");
            rjson.setErrorStr("user has denied location access");

            // The callback name is lower-cased before use, so a page function named "onLocation"
            // is called as "onlocation".
            wv1.loadUrl("javascript:" + callback.toLowerCase() + "(" + rjson.BuildJSONResultStr() + ")");
            Log.i("ESS Mobile", "User denied location access" + rjson.BuildJSONResultStr());


        } else {
            if (IsNetworkConnected) {
                String locjson = CurrentLocation.getLocationJSON();
                JSONResultBuilder rjson1 = new JSONResultBuilder();

                // An empty location string from CurrentLocation means no fix is available. A
                // non-empty string is sent as-is, and only while the activity is visible.
                if (locjson != "") {
                    if (CustomApplication.isActivityVisible()) {
                        wv1.loadUrl("javascript:" + callback.toLowerCase() + "(" + locjson + ")");
                        Log.i("ESS Mobile", "Sent location to portal" + locjson);
                    }
                } else {
                    rjson1.setSuccess(false);
                    rjson1.setDeviceID(fcmid);
                    rjson1.setOperationData("");
                    rjson1.setErrorStr("device was unable to obtain an accurate location.");
                    wv1.loadUrl("javascript:" + callback.toLowerCase() + "(" + rjson1.BuildJSONResultStr() + ")");

                }

            }
        }
    }

    /**
     * The operation data is a raw JSON fragment in the form "deviceID":"<token>", filled with the
     * current fcmid. Nothing is sent while offline.
     */
    private void getDeviceID(String callback){
        if (IsNetworkConnected == true) {
            JSONResultBuilder rjson1 = new JSONResultBuilder();
            rjson1.setSuccess(true);
            rjson1.setOperationData("\"deviceID\":\"" + fcmid + "\"");
            Log.i("ESS Mobile", "Got DEVICE ID: " + fcmid);
            wv1.loadUrl("javascript:" + callback.toLowerCase() + "(" + rjson1.BuildJSONResultStr() + ")");
            Log.i("ESS Mobile", "ran javascript " + callback.toLowerCase());
        }
    }

    /**
     * Builds the same result as getDeviceID. ExecuteJavaScript's getid case calls both, so the
     * callback receives it twice.
     */
    private void getFCMDeviceID(String callback){
        if (IsNetworkConnected == true) {
            JSONResultBuilder rjson1 = new JSONResultBuilder();
            rjson1.setSuccess(true);
            rjson1.setOperationData("\"deviceID\":\"" + fcmid + "\"");
            Log.i("ESS Mobile", "Got FCM DEVICE ID: " + fcmid);
            wv1.loadUrl("javascript:" + callback.toLowerCase() + "(" + rjson1.BuildJSONResultStr() + ")");
            Log.i("ESS Mobile", "ran javascript " + callback.toLowerCase());
        }
    }


    /**
     * File.createTempFile adds a generated part between the timestamp prefix and ".jpg" and
     * creates a file that did not already exist. Repeated calls within the same time stamp
     * therefore still get distinct files in the public Pictures directory.
     */
    private File create_image() throws IOException {
        @SuppressLint("SimpleDateFormat")
        String file_name = new SimpleDateFormat("yyyy_MM_ss").format(new Date());
        String new_name = "file_" + file_name + "_";
        File sd_directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(new_name, ".jpg", sd_directory);
    }

    /**
     * Creates an empty MediaStore entry, records its URI in imageUri, and asks the camera to write
     * there. The chooser is then built from the gallery apps followed by the camera apps.
     */
    private void getImageFromDevice(String callback){
        Log.i("ESS Mobile", "getImageFromDevice");
        imageCallback = callback;
        ArrayList<Intent> cameraIntents = new ArrayList<>();
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        final Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        photo = new File(Environment.getExternalStorageDirectory(), "Pic.jpg");
        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.Images.Media.TITLE, "Pic.jpg");
        // imageUri is kept so onActivityResult can report it when the camera returns no data URI.
        imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        captureIntent.putExtra("return-data", true);

        List<Intent> combinedIntents = addIntentsToList(this, cameraIntents, galleryIntent);
        combinedIntents = addIntentsToList(this, combinedIntents, captureIntent);

        Intent chooserIntent = null;

        // The last collected intent becomes the chooser's main target, and the rest become initial
        // choices. For example, two gallery apps and one camera app give the camera as the main
        // target and both galleries as extras. With no handlers at all, nothing is launched.
        if (combinedIntents.size() > 0) {
            chooserIntent = Intent.createChooser(combinedIntents.remove(combinedIntents.size() - 1),
                    "Select a profile photo");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, combinedIntents.toArray(new Parcelable[]{}));
        }

        if (chooserIntent != null) {
            startActivityForResult(chooserIntent, 2);
        }
    }

    /**
     * Adds one copy of the intent per resolving activity, each pinned to its package so the
     * chooser lists every app separately. The passed list is changed in place and also returned.
     */
    private static List<Intent> addIntentsToList(Context context, List<Intent> list, Intent intent) {
        List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo resolveInfo : resInfo) {
            String packageName = resolveInfo.activityInfo.packageName;
            Intent targetedIntent = new Intent(intent);
            targetedIntent.setPackage(packageName);
            list.add(targetedIntent);
        }
        return list;
    }


    /**
     * Handles request codes 1 (file chooser), 2 (image pick) and 0 (offline activity). The status
     * bar color is reapplied in every case.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        retrievingImage = true;
        Log.i("ESS Mobile", "onActivityResult");
        super.onActivityResult(requestCode, resultCode, intent);
        try {
            Log.i("ESS Mobile", "IMAGE result: " + resultCode);

                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimary));


          Uri[] res = null;
          if (resultCode == RESULT_OK) {
                Log.i("ESS Mobile", "IMAGE OK");
                // Check for the freshly taken image
                if (requestCode == asw_file_req) {

                    // Without a pending chooser callback, the method returns early and skips the
                    // clearing step at the end.
                    if (null == asw_file_path) {
                        Log.i("ESS Mobile", "IMAGE asw_file_path null");
                        return;
                    }
                    // A camera that writes to EXTRA_OUTPUT typically returns no data. In that case
                    // the stored photo path is reported.
                    if (intent == null || intent.getData() == null) {
                        // Capture Photo if no image available
                        if (asw_cam_message != null) {
                            res = new Uri[]{Uri.parse(asw_cam_message)};
                            Log.i("ESS Mobile", "IMAGE Uri: " + res.toString());
                        }

                    } else {
                        // A single data string gives one URI. When there is none and multiple
                        // selection is enabled, every ClipData item is copied in order.
                        String fileStringUri = intent.getDataString();
                        if (fileStringUri != null) {
                            res = new Uri[]{Uri.parse(fileStringUri)};
                        } else if (SmartWebView.ASWP_MULFILE) {

                            if (intent.getClipData() != null) {
                                final int numSelectedFiles = intent.getClipData().getItemCount();
                                res = new Uri[numSelectedFiles];
                                for (int i = 0; i < numSelectedFiles; i++) {
                                    res[i] = intent.getClipData().getItemAt(i).getUri();
                                }
                            }
                        }
                    }
                } else if (requestCode == 2) {
                    JSONResultBuilder rjson = new JSONResultBuilder();
                    rjson.setSuccess(true);
                    rjson.setDeviceID(fcmid);
                    // A gallery pick returns its URI in the intent. Otherwise the MediaStore entry
                    // created for the camera is reported.
                    Uri image = intent != null && intent.getData() != null ? intent.getData() : imageUri;
                    // The URI is placed in quotes inside the JSON fragment handed to
                    // imageCallback.
                    rjson.setOperationData("\"image\":\"" + image + "\"");
                    wv1.loadUrl("javascript:" + imageCallback.toLowerCase() + "(" + rjson.BuildJSONResultStr() + ")");
                }
            }
            // Always answer the pending chooser callback, also when cancelled
            if (asw_file_path != null) {
                // A null result tells the WebView the selection was cancelled, so it can accept a
                // new chooser request.
                asw_file_path.onReceiveValue(res);
            }

            asw_file_path = null;



        }
        catch (Exception e) {
            Log.e("ESS Mobile", "onActivityResult failed", e);
        }
    }

    /**
     * MediaStore URI of the entry created in getImageFromDevice for the camera to write into.
     */
    private Uri imageUri;


    /**
     * Writes two stores. The startup URL is saved once and never replaced, and never for
     * registration-page or "app:" URLs. The query parameters are saved as "settings1".."settingsN"
     * entries in the form "key:firstValue".
     */
    public void SaveCurrentUrl(String sitename){
        Log.i("ESS Mobile", "CURRENT Url= " + prefs.getString("startupurl", ""));
        String currentLoc = wv1.getUrl();

        if (sitename.contains("appreg.aew") != true && sitename.contains("app:") != true &&
                sitename != "") {
            SharedPreferences preferences = this.getSharedPreferences("hiddensettings", Context.MODE_PRIVATE);
            String url = preferences.getString("startupurl", "");
            // The saved value is compared against the returned default, so only a missing startup
            // URL lets this one be stored.
            if(url == "") {
                //no startup url set yet, set this one as the default URL
                Log.i("ESS Mobile", "saving Url: " + sitename);
                SharedPreferences.Editor startupurl = preferences.edit();
                startupurl.putString("startupurl", sitename);
                startupurl.commit();
            }
        }

        SharedPreferences pref2 = getSharedPreferences("settings", MODE_PRIVATE);
        final SharedPreferences.Editor settingseditor = pref2.edit();

        //split url into parameters
        if(sitename.contains("www") != true) {
            Log.i("ESS Mobile", "saving settings: " + sitename);
            try {
                Map<String, List<String>> params = getUrlParameters(sitename);
                int i = 1;
                // Numbering follows HashMap iteration order, which is not insertion order. If an
                // earlier URL had more parameters, its higher-numbered settings entries are left
                // in place.
                for (Map.Entry<String, List<String>> stringListEntry : params.entrySet()) {
                    String key = stringListEntry.getKey();
                    List<String> value = stringListEntry.getValue();
                    Log.i("ESS Mobile", "saving settings: settings" + i + ": " + key + ": " + value.get(0));
                    settingseditor.putString("settings" + i, key + ":" + value.get(0));
                    settingseditor.commit();
                    i++;
                }
            } catch (Exception e) {
                Log.i("ESS Mobile", "querystring contains no items");
            }
        }
    }

    /**
     * Parses the text after the first '?' into a map from key to values. Each pair is split at its
     * first '=', a key with no '=' gets the value "", and repeated keys collect their values in
     * order. For example, "?a=1&a=2&b" gives a:[1,2] and b:[""].
     */
    private static Map<String, List<String>> getUrlParameters(String url){
        Map<String, List<String>> params = new HashMap<>();
        String[] urlParts = url.split("\\?");
        if (urlParts.length > 1) {
            String query = urlParts[1];
            for (String param : query.split("&")) {
                String[] pair = param.split("=", 2);
                String key = "";
                try {
                    // URLDecoder also turns '+' into a space, so "x+y" decodes to "x y".
                    key = URLDecoder.decode(pair[0], "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();

                    Bundle params1 = new Bundle();
                    params1.putString("exception_type", e.getClass().getSimpleName());
                    params1.putString("exception_message", e.getMessage());
                    params1.putString("stack_trace", Log.getStackTraceString(e));

                }
                String value = "";
                if (pair.length > 1) {
                    try {
                        value = URLDecoder.decode(pair[1], "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        Bundle params1 = new Bundle();
                        params1.putString("exception_type", e.getClass().getSimpleName());
                        params1.putString("exception_message", e.getMessage());
                        params1.putString("stack_trace", Log.getStackTraceString(e));

                    }
                }

                List<String> values = params.get(key);
                if (values == null) {
                    values = new ArrayList<String>();
                    params.put(key, values);
                }
                values.add(value);
            }
        }

        return params;
    }

    /**
     * A non-empty specifiedUrl is loaded directly, whatever the connectivity. Otherwise the saved
     * startup URL is used, and only while online. Any exception is caught and logged.
     */
    public static void ReloadView(String source, String refid, String  forcesetting, String specifiedUrl){
        Log.i("ESS Mobile", "reloadView:::" + specifiedUrl);
        try {
            String currentUrl = "";
            if (wv1 != null) {
                if (specifiedUrl != "" && specifiedUrl != null) {

                    wv1.loadUrl(specifiedUrl);
                } else {
                    currentUrl = prefs.getString("startupurl", "");
                    if (IsNetworkConnected) {

                        // With forcesetting "true", the start page is requested first. If a
                        // startup URL is saved, its later loadUrl replaces the start page.
                        if (forcesetting == "true" && specifiedUrl == "") {
                            Log.i("ESS Mobile", "displaystartpage");
                            displayStartPage();

                        }
                        // A non-empty refid overwrites the static refid, while an empty one keeps
                        // the previous value.
                        if (refid != "") {
                            MainActivity.refid = refid;
                        }
                        // With no saved startup URL, the registration start page is shown instead.
                        if (currentUrl == "" && specifiedUrl == "") {
                            displayStartPage();
                            Log.i("ESS Mobile", "running startpage");

                        } else {
                            // Saved URLs containing "app:" are never loaded into the WebView.
                            if (currentUrl.contains("app:") != true) {
                                Log.i("ESS Mobile", "loading url=" + currentUrl);
                                wv1.loadUrl(currentUrl);
                            }
                        }
                    } else {
                        Log.i("ESS Mobile", "NO Network Connectivity");
                    }
                    Log.i("ESS Mobile", "CURRENT Url= " + currentUrl);

                }

            } else {
                Bundle params3 = new Bundle();
                params3.putString("message", "webview has not loaded");
                params3.putString("specifiedUrl", specifiedUrl);
                params3.putString("currentUrl", currentUrl);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Bundle params = new Bundle();
            params.putString("exception_type", e.getClass().getSimpleName());
            params.putString("exception_message", e.getMessage());
            params.putString("stack_trace", Log.getStackTraceString(e));
        }


    }




    //FOR HANDLING PERMISSIONS
    public static boolean hasPermissions(Context context, String... permissions) {
        // Returns true when the context or the list is null. Otherwise it returns false at the
        // first permission that is not granted.
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }
    /**
     * Requests the whole PERMISSIONS set under PERMISSION_ALL. onShowFileChooser calls this when
     * permissions are missing.
     */
    public void setPermissions() {
        ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_ALL);
    }

    public void DisplayPushNotification(String message){}

    /**
     * Loads the registration start page, and only while online.
     */
    private static void displayStartPage(){
        Log.i(pkgName, "DisplayPreferencesActivity");
        if (IsNetworkConnected == true) {
            wv1.loadUrl("https://www.timeportal.example/portal/terminals/appreg.aew/default?appid=essandroid");
        }

    }

    public static final String PROPERTY_REG_ID = "registration_id";
    public static final String PROPERTY_APP_VERSION = "appVersion";

    /**
     * The retry count is shared by every call and is never reset, even after success. The fetches
     * from onCreate and each onResume therefore share at most three retries over the activity's
     * lifetime.
     */
    int maxRetries = 3;
    int currentRetry = 0;
    /**
     * On success, the token is stored in fcmid. On failure, another attempt is scheduled after two
     * seconds until maxRetries is reached, after which fcmid keeps its previous value.
     */
    private void getTokenWithRetry() {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (task.isSuccessful()) {
                            // FCM Token is retrieved successfully
                            fcmid = task.getResult();
                            Log.i("ESS Mobile", "FCM Device ID:" + fcmid);
                        } else {
                            // Token retrieval failed
                            if (currentRetry < maxRetries) {
                                // If retries are still allowed, schedule a retry after a delay
                                currentRetry++;
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        getTokenWithRetry();
                                    }
                                }, 2000); // Retry after 2 seconds
                            } else {
                                Bundle params = new Bundle();
                                params.putString("message", "after three retries, no Firebase token could be obtained.");
                            }
                        }
                    }
                });
    }
}

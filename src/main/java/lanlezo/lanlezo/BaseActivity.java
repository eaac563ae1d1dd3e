/*
 * Base activity holding the permission set that the app requests and the tests compare against,
 * plus a switch for WebView remote debugging.
 */
package lanlezo.lanlezo;

import android.Manifest;
import android.app.Activity;
import android.webkit.WebView;

public class BaseActivity extends Activity {
    public static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.CAMERA
    };

    public void SetDebugMode() {
        // The setting is static, so it affects every WebView in the process.
        WebView.setWebContentsDebuggingEnabled(true);
    }
}

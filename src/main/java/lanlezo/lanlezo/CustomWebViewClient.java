/*
 * Routes app: links to MainActivity.ExecuteJavaScript and times page loads. onPageStarted starts
 * the shared wv1Timer, and onPageFinished cancels it and passes the URL to SaveCurrentUrl.
 */
package lanlezo.lanlezo;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

// Hands the portal's app://ACTION?jscallback=NAME links to MainActivity and watches page loads
public class CustomWebViewClient extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (!url.startsWith("app:")) {
            // Any other scheme loads normally in the WebView.
            return false;
        }
        Uri uri = Uri.parse(url);
        String callback = uri.getQueryParameter("jscallback");
        for (ActionEnum action : ActionEnum.values()) {
            // The host must equal a constant exactly. An unknown host or a missing jscallback runs
            // nothing, yet the link is still swallowed by returning true.
            if (action.name().equals(uri.getHost()) && callback != null) {
                MainActivity.GetInstance().ExecuteJavaScript(view, action, callback);
            }
        }
        return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        MainActivity.wv1Timer.start();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        MainActivity.wv1Timer.cancel();
        MainActivity.GetInstance().SaveCurrentUrl(url);
    }
}

/*
 * Lists the hiddensettings startup URL followed by every entry of the settings preferences. Its
 * Reset button wipes both files, clears the WebView cache, reloads MainActivity and then closes.
 */
package lanlezo.lanlezo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.Map;
import java.util.TreeMap;

// Hidden settings (long press on Back): the saved startup URL and settings, and Reset
public class SettingsActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // The first line is the startup URL, or empty when none is saved.
        StringBuilder text = new StringBuilder(getSharedPreferences("hiddensettings", MODE_PRIVATE).getString("startupurl", ""));
        // TreeMap sorts the keys, so settings appear alphabetically, each value shown through its
        // toString.
        for (Map.Entry<String, ?> setting : new TreeMap<>(getSharedPreferences("settings", MODE_PRIVATE).getAll()).entrySet()) {
            text.append('\n').append(setting.getKey()).append(" = ").append(setting.getValue());
        }
        ((TextView) findViewById(R.id.settings_text)).setText(text);
        findViewById(R.id.reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // commit writes synchronously, so the reload below no longer finds the old values.
                getSharedPreferences("hiddensettings", MODE_PRIVATE).edit().clear().commit();
                getSharedPreferences("settings", MODE_PRIVATE).edit().clear().commit();
                clearCache();
                MainActivity.ReloadView("settings", "", "true", "");
                finish();
            }
        });
    }

    public static void clearCache() {
        // Guards the case where no WebView has been created yet.
        if (MainActivity.wv1 != null) {
            MainActivity.wv1.clearCache(true);
        }
    }
}

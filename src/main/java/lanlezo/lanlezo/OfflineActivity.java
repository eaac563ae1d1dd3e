/*
 * Single-screen activity whose Retry button checks the network through MainActivity. When
 * connected, it marks MainActivity online, reloads it and closes itself.
 */
package lanlezo.lanlezo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

// Shown while there is no network; Retry reloads the portal once it is back
public class OfflineActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline);
        findViewById(R.id.retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the device is still offline a click does nothing and the screen stays
                // open.
                if (MainActivity.GetInstance().isNetworkAvailable(OfflineActivity.this)) {
                    MainActivity.IsNetworkConnected = true;
                    MainActivity.ReloadView("offline", "", "", "");
                    finish();
                }
            }
        });
    }
}

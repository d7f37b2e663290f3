/*
 * Presents radio buttons for the backend choices and keeps the chosen base URL in serverUrl while
 * the screen is open. It writes that URL to Prefs under "v2mate_debug_server_key" only when Save
 * is tapped. onCreate binds the views, and initViews restores the radio selection from the stored
 * value before it attaches the change listener. Later radio changes update serverUrl and, for two
 * of the choices, also write the "v2mate_debug_server_feedbak" flag at once.
 */
package com.calmeto.main.settings.mode;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.calmeto.main.start.MusicFloatActivity;

import free.speedvpn.video.downloader.R;

import us.zaltemex.common.cache.Prefs;

/*
 * Debug screen for choosing which backend server the app talks to.
 */
public class SettingsModeActivity extends MusicFloatActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    private ImageView backButton;
    private TextView saveButton;
    private RadioGroup modeGroup;


    /**
     * Starts as the production URL and is changed by the restore step or by radio changes; Save
     * persists whatever it holds at that moment.
     */
    private String serverUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_mode);
        backButton = findViewById(R.id.setting_mode_back);
        saveButton= findViewById(R.id.setting_mode_save);
        modeGroup = findViewById(R.id.setting_mode_group);
        initViews();
    }

    private void initViews() {
        serverUrl = "https://api.appserver.example/";
        String server = Prefs.getString("v2mate_debug_server_key", "https://api.appserver.example/");
        // Only the test and gray URLs are recognised here. Any other stored string, including the
        // qa2 URL that the vpn case can set, restores to the formal button with serverUrl left at
        // the production URL.
        if ("http://testapi.backend.example/".equals(server)) {
            serverUrl = server;
            modeGroup.check(R.id.setting_mode_text);
        } else if ("http://grayapi.backend.example/".equals(server)) {
            serverUrl = server;
            modeGroup.check(R.id.setting_mode_gray);
        } else {
            modeGroup.check(R.id.setting_mode_formal);
        }
        backButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        // The check calls above run before this listener is attached. So restoring the stored
        // choice writes no prefs, and serverUrl is set above to match the restored selection.
        modeGroup.setOnCheckedChangeListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.setting_mode_back:
                // Back leaves without saving the URL, but a flag already written by
                // onCheckedChanged during this visit stays written.
                finish();
                break;
            case R.id.setting_mode_save:
                Prefs.putString("v2mate_debug_server_key", serverUrl);
                finish();
                break;
            case R.id.setting_mode_vpn:
                Prefs.putString("v2mate_debug_server_key", serverUrl);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId){
            case R.id.setting_mode_formal:
                // This flag is written as soon as the radio changes, not on Save; the gray and vpn
                // cases leave it at whatever value was last written.
                Prefs.putBoolean("v2mate_debug_server_feedbak", false);
                serverUrl = "https://api.appserver.example/";
                break;
            case R.id.setting_mode_text:
                Prefs.putBoolean("v2mate_debug_server_feedbak", true);
                serverUrl = "http://testapi.backend.example/";
                break;
            case R.id.setting_mode_gray:
                serverUrl = "http://grayapi.backend.example/";
                break;
            case R.id.setting_mode_vpn:
                serverUrl = "http://qa2.test.backend.example/";
                break;
        }

    }
}

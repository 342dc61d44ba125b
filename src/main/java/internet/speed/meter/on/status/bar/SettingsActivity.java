/*
 * Shows the settings screen and keeps its controls, the stored preferences and the CornersHolder
 * service in step. Every change is first written to preferences through Tools, and then
 * broadcastConfigurations reads those preferences back into a "config.change.intent" broadcast, so
 * a write must always come before the broadcast. refreshEnableButtonState turns the stored enable
 * flag into the button's look and starts the service while the flag is on. The flag defaults to
 * true.
 */
package internet.speed.meter.on.status.bar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;

import internet.speed.meter.on.status.bar.utils.Tools;

public class SettingsActivity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private Button mEnableDisableButton;
    private Switch mShowOnlyWhenConnected;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);

        // The button field must be assigned before refreshEnableButtonState runs, because that
        // method styles this button.
        mEnableDisableButton = (Button) findViewById(R.id.enable_disable_button);
        mEnableDisableButton.setOnClickListener(this);

        refreshEnableButtonState();

        mShowOnlyWhenConnected = (Switch) findViewById(R.id.show_only_on_connected_switch);
        // The stored value is applied before the listener is attached, so restoring it writes
        // nothing and sends no broadcast.
        mShowOnlyWhenConnected.setChecked(Tools.getBooleanPreferences(this, "extra.show.only.when.connected", true));
        mShowOnlyWhenConnected.setOnCheckedChangeListener(this);

        findViewById(R.id.exit_view).setOnClickListener(this);

        findViewById(R.id.solve_problem_settings).setOnClickListener(this);


    }

    public void refreshEnableButtonState() {
        // While enabled, the button offers the opposite action and shows the disable drawable and
        // text. startService runs on every refresh while enabled, including each onCreate.
        if (Tools.getBooleanPreferences(this, "extra.enable.value", true)) {
            mEnableDisableButton.setBackgroundResource(R.drawable.disable);
            mEnableDisableButton.setText(getResources().getString(R.string.disable));
            startService(new Intent(SettingsActivity.this, CornersHolder.class));

        } else {
            mEnableDisableButton.setBackgroundResource(R.drawable.enable);
            mEnableDisableButton.setText(getResources().getString(R.string.enable));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.exit_view:
                finish();
                break;
            case R.id.solve_problem_settings:
                startActivity(new Intent(this, SolveProblemActivity.class));
                break;
            case R.id.enable_disable_button:
                // Flips the stored flag, broadcasts the new state, then restyles the button from
                // it. A missing value counts as true, so the first click stores false.
                Tools.writeBooleanPreferences(this, "extra.enable.value", !Tools.getBooleanPreferences(this, "extra.enable.value", true));
                broadcastConfigurations();
                refreshEnableButtonState();
                break;
            default:
                break;
        }
    }

    public void broadcastConfigurations() {
        Intent serviceConfigChangeIntent = new Intent("config.change.intent");
        serviceConfigChangeIntent.putExtra("extra.enable.value", Tools.getBooleanPreferences(this, "extra.enable.value", true));
        // Reliability is always sent as 1, and the overlay position falls back to 50 when none is
        // stored.
        serviceConfigChangeIntent.putExtra("extra.reliability.value", 1);
        serviceConfigChangeIntent.putExtra("extra.show.only.when.connected", Tools.getBooleanPreferences(this, "extra.show.only.when.connected", true));
        serviceConfigChangeIntent.putExtra("extra.overlay.position.value", Tools.getIntPreferences(this, "extra.overlay.position.value", 50));
        serviceConfigChangeIntent.putExtra("extra.notification.type", Tools.getIntPreferences(this, "extra.notification.type", MainActivity.NOTIFICATION_TYPE_1_APP));

        sendBroadcast(serviceConfigChangeIntent);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.show_only_on_connected_switch:
                // Stored before broadcastConfigurations runs, since the broadcast reads this value
                // back from preferences.
                Tools.writeBooleanPreferences(this, "extra.show.only.when.connected", isChecked);
                // When the switch is turned off and the meter is enabled, the service is started,
                // because a connection is no longer required for it to show.
                if (!isChecked) {
                    if (Tools.getBooleanPreferences(this, "extra.enable.value", true)) {

                        startService(new Intent(SettingsActivity.this, CornersHolder.class));

                    }
                }
                broadcastConfigurations();
                break;
            default:
                break;
        }
    }
}

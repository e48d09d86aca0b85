package com.symedex.avea.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.symedex.avea.ble.AveaDevice;
import com.symedex.avea.ble.BulbManager;
import com.symedex.avea.model.BulbScanResult;
import com.symedex.avea.model.BulbStatus;
import com.symedex.avea.ui.fragments.FirmwareNoUpdateDialogFragment;
import com.elgato.avea.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sets up new lamps: scans with pairing enabled, gathers the found lamps, then takes them one by
 * one. A lamp below firmware 1.1.2.328 is offered the update first; a lamp at the version is named
 * and saved. Mode 0 (extra_mode) finishes into MainActivity, mode 1 goes back where it came from.
 */
public class WelcomeActivity extends BaseLampActivity {

    @InjectView(R.id.welcome_root) View root;
    @InjectView(R.id.toolbar) Toolbar toolbar;
    @InjectView(R.id.welcome_lamp) View lamp;
    @InjectView(R.id.welcome_lamp_bg_active) View lampBgActive;
    @InjectView(R.id.welcome_title) TextView title;
    @InjectView(R.id.welcome_index) TextView index;
    @InjectView(R.id.welcome_progress) ProgressBar progress;
    @InjectView(R.id.welcome_name) EditText name;
    @InjectView(R.id.welcome_firmware_button) Button firmwareButton;

    /**
     * Found lamps in the order the scan reported them, keyed by address.
     */
    final Map<String, AveaDevice> foundLamps = new LinkedHashMap<>();
    /**
     * Found lamps whose firmware version is known, keyed by address.
     */
    final Map<String, AveaDevice> readyLamps = new HashMap<>();

    int currentIndex = 0;
    int mode;
    /**
     * Set once the setup runnable has been posted, so later status events do not post it again.
     */
    boolean autoAdvanceScheduled = false;
    /**
     * Set while the found lamps are being taken one by one; scan results are then ignored.
     */
    boolean pairing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        ButterKnife.inject(this);

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        mode = getIntent().getIntExtra("extra_mode", 0);
        if (mode == 1) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationOnClickListener(new WelcomeBackListener(this));
        }

        name.setOnEditorActionListener(new WelcomeEditorActionListener(this));
        root.getViewTreeObserver().addOnGlobalLayoutListener(new WelcomeLampLayoutListener(this));

        // The scan itself is started by BaseLampActivity once Bluetooth is on.
        BulbManager.getInstance().setPairingEnabled(true);
        resetViews();
    }

    /**
     * Going back ends pairing and the search before the screen below starts its own scan.
     */
    @Override
    public void onBackPressed() {
        BulbManager.getInstance().setPairingEnabled(false);
        BulbManager.getInstance().stopScan();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BulbManager.getInstance().setPairingEnabled(false);
        ButterKnife.reset(this);
    }

    AveaDevice getCurrentLamp() {
        return new ArrayList<>(foundLamps.values()).get(currentIndex);
    }

    private void resetViews() {
        title.setText(R.string.welcome_searching);
        progress.setVisibility(View.VISIBLE);
        index.setVisibility(View.GONE);
        lampBgActive.setVisibility(View.INVISIBLE);
        name.setVisibility(View.GONE);
        firmwareButton.setVisibility(View.GONE);
    }

    void showLampsFoundView() {
        title.setText(R.string.welcome_name_lamp);
        lampBgActive.setVisibility(View.VISIBLE);
        firmwareButton.setVisibility(View.GONE);
        name.setVisibility(View.VISIBLE);
        name.requestFocus();
    }

    void showFirmwareUpdateView() {
        title.setText(R.string.welcome_firmware_needed);
        lampBgActive.setVisibility(View.VISIBLE);
        name.setVisibility(View.GONE);
        firmwareButton.setVisibility(View.VISIBLE);
    }

    /**
     * Shown where the firmware check finds the lamp already at the version; OK closes it.
     */
    void showNoUpdateDialog() {
        FirmwareNoUpdateDialogFragment dialog = new FirmwareNoUpdateDialogFragment();
        dialog.setButtonListener(new WelcomeNoUpdateDismissListener());
        dialog.show(getSupportFragmentManager(), "fw_no_update");
    }

    void updateSelectedLamp() {
        index.setText(getString(R.string.welcome_index, currentIndex + 1, foundLamps.size()));
        String lampName = getCurrentLamp().getName();
        name.setText(lampName != null ? lampName : "");
    }

    /**
     * The lamp shows its welcome light, so the user can tell which one is being set up.
     */
    void identifyCurrentLamp() {
        getCurrentLamp().setWelcome(true);
    }

    void startFirmwareUpdate() {
        getCurrentLamp().startHandshake(this, new WelcomeLampEventListener(this));
    }

    /**
     * Saves the current lamp under the typed name and moves on to the next found lamp, or finishes
     * after the last one.
     */
    void advanceToNextLamp() {
        BulbManager.getInstance().saveNewBulb(getApplicationContext(), getCurrentLamp(), name.getText().toString());

        if (currentIndex + 1 < foundLamps.size()) {
            currentIndex += 1;
            identifyCurrentLamp();
            updateSelectedLamp();
            if (getCurrentLamp().isVersionCompatible("1.1.2.328")) {
                showNoUpdateDialog();
                showLampsFoundView();
            } else {
                showFirmwareUpdateView();
            }
        } else {
            finishSetup();
        }
    }

    void finishSetup() {
        // Pairing ends before the main screen starts its scan, which then connects the saved lamps.
        BulbManager.getInstance().setPairingEnabled(false);
        if (mode == 0) {
            startActivity(new Intent(this, MainActivity.class));
        }
        finish();
    }

    void resetToWelcomeView() {
        foundLamps.clear();
        readyLamps.clear();
        currentIndex = 0;
        autoAdvanceScheduled = false;
        pairing = false;
        resetViews();
        BulbManager.getInstance().startScan();
    }

    public void onEventMainThread(BulbScanResult result) {
        if (!pairing && result.getBulbs() != null) {
            for (AveaDevice bulb : result.getBulbs()) {
                foundLamps.put(bulb.getAddress(), bulb);
            }
        }
    }

    /**
     * A found lamp is ready once its firmware version has been read; when all found lamps are
     * ready, the setup runnable takes over.
     */
    @Override
    public void onEventMainThread(BulbStatus event) {
        super.onEventMainThread(event);
        AveaDevice bulb = event.getBulb();
        if (bulb != null && foundLamps.containsKey(bulb.getAddress()) && bulb.getFirmwareVersion() != null) {
            readyLamps.put(bulb.getAddress(), bulb);
            foundLamps.put(bulb.getAddress(), bulb);
            if (!autoAdvanceScheduled && readyLamps.size() == foundLamps.size()) {
                autoAdvanceScheduled = true;
                root.post(new WelcomeSetupRunnable(this));
            }
        }
    }
}

package com.symedex.avea.ui.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.symedex.avea.AveaApplication;
import com.symedex.avea.model.BulbInfo;
import com.symedex.avea.model.BulbState;
import com.symedex.avea.model.BulbStatus;
import com.symedex.avea.util.CommonUtils;
import com.elgato.avea.R;

/**
 * Base of the lamp screens. The content lies under a translucent, tinted status bar; the bars'
 * heights are kept for applyActionBarPadding. While the screen is shown it is registered (sticky)
 * on the app's bus, so the bulb events reach the handlers subclasses override. When a screen
 * starts with Bluetooth off, the user is asked to turn it on (request code 1).
 */
public class BaseLampActivity extends AppCompatActivity {

    private static final String TAG = BaseLampActivity.class.getSimpleName();

    SystemBarTintManager tintManager;

    /**
     * Height of the toolbar in pixels, from the theme's actionBarSize.
     */
    int actionBarHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonUtils.setOrientationForDevice(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setStatusBarTintResource(R.color.primary);

        TypedValue value = new TypedValue();
        if (getTheme().resolveAttribute(R.attr.actionBarSize, value, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(value.data, getResources().getDisplayMetrics());
        }
    }

    /**
     * Pads the top of a view that lies under the status bar and the toolbar by both heights, so
     * its content starts below them. With clip false the content scrolls on under the bars.
     */
    void applyActionBarPadding(View view, boolean clip) {
        view.setPadding(view.getPaddingLeft(),
                tintManager.getConfig().getStatusBarHeight() + actionBarHeight,
                view.getPaddingRight(), view.getPaddingBottom());
        if (view instanceof ViewGroup) {
            ((ViewGroup) view).setClipToPadding(clip);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        new Handler(Looper.getMainLooper()).post(new BluetoothEnableRunnable(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!AveaApplication.getEventBus().isRegistered(this)) {
            AveaApplication.getEventBus().registerSticky(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        AveaApplication.getEventBus().unregister(this);
    }

    /**
     * Bluetooth was turned on from the prompt: the runnable now starts the scan.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK) {
            new Handler(Looper.getMainLooper()).post(new BluetoothEnableRunnable(this));
        }
    }

    public void onEventMainThread(BulbInfo event) {
        Log.v(TAG, "bulb info: " + event);
    }

    public void onEventMainThread(BulbStatus event) {
        Log.v(TAG, "bulb status: " + event);
    }

    public void onEventMainThread(BulbState event) {
        Log.v(TAG, "bulb state: " + event);
    }
}

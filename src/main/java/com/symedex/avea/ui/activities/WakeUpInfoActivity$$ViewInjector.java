/*
 * Binds the wake-up info screen's toolbar and overlay into the activity's fields; inject must run
 * after the layout is set, findRequiredView fails when an ID is absent, and reset clears both
 * references.
 */
package com.symedex.avea.ui.activities;

import android.view.View;

import butterknife.ButterKnife;

import com.elgato.avea.R;

public class WakeUpInfoActivity$$ViewInjector<T extends WakeUpInfoActivity> implements ButterKnife.Injector<T> {
    @Override
    public void inject(ButterKnife.Finder finder, T target, Object source) {
        target.toolbar = finder.castView(finder.<View>findRequiredView(source, R.id.toolbar, "field 'toolbar'"), R.id.toolbar, "field 'toolbar'");
        target.overlay = finder.findRequiredView(source, R.id.wake_up_info_web_view_fragment_overlay, "field 'overlay'");
    }

    @Override
    public void reset(T target) {
        target.toolbar = null;
        target.overlay = null;
    }
}

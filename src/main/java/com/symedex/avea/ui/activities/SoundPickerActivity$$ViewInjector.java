/*
 * Binds the sound picker's views into the activity's fields and attaches its two click handlers.
 * inject has to run once the layout is set and before any of those fields are read, and reset
 * clears the field references again. findRequiredView fails with the quoted field or method text
 * when an ID is absent, and castView converts each view to its field's type.
 */
package com.symedex.avea.ui.activities;

import android.view.View;

import butterknife.ButterKnife;

import com.elgato.avea.R;

public class SoundPickerActivity$$ViewInjector<T extends SoundPickerActivity> implements ButterKnife.Injector<T> {
    @Override
    public void inject(ButterKnife.Finder finder, final T target, Object source) {
        target.rootView = finder.findRequiredView(source, R.id.sound_picker_scroll_view, "field 'rootView'");
        target.toolbar = finder.castView(finder.<View>findRequiredView(source, R.id.toolbar, "field 'toolbar'"), R.id.toolbar, "field 'toolbar'");
        target.songsList = finder.castView(finder.<View>findRequiredView(source, R.id.sound_picker_songs_list, "field 'songsList'"), R.id.sound_picker_songs_list, "field 'songsList'");
        target.morningBirdsCheckBox = finder.castView(finder.<View>findRequiredView(source, R.id.item_sound_picker_morning_birds_checkbox, "field 'morningBirdsCheckBox'"), R.id.item_sound_picker_morning_birds_checkbox, "field 'morningBirdsCheckBox'");
        target.noneCheckBox = finder.castView(finder.<View>findRequiredView(source, R.id.item_sound_none_checkbox, "field 'noneCheckBox'"), R.id.item_sound_none_checkbox, "field 'noneCheckBox'");
        // The click targets are the row views, not the checkboxes bound above, and each listener
        // is given both this injector and the activity.
        finder.<View>findRequiredView(source, R.id.sound_picker_morning_birds, "method 'morningBirds'").setOnClickListener(new SoundMorningBirdsClickListener(this, target));
        finder.<View>findRequiredView(source, R.id.sound_picker_none, "method 'none'").setOnClickListener(new SoundNoneClickListener(this, target));
    }

    @Override
    public void reset(T target) {
        target.rootView = null;
        target.toolbar = null;
        target.songsList = null;
        target.morningBirdsCheckBox = null;
        target.noneCheckBox = null;
    }
}

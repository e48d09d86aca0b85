package com.symedex.avea.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.symedex.avea.lamp.Track;
import com.symedex.avea.scenes.SceneManager;
import com.symedex.avea.util.CommonUtils;
import com.elgato.avea.R;

import java.util.ArrayList;

/**
 * Rows of the recent tracks, followed by one row that opens the file picker. The rows sit in a
 * LinearLayout, not a list view, so each row reports its own click with its position.
 */
public class SongsAdapter extends ArrayAdapter<Track> {
    private final LayoutInflater inflater;
    private SoundSelectionListener listener;

    public SongsAdapter(Context context, LayoutInflater inflater) {
        super(context, 0, new ArrayList<Track>());
        this.inflater = inflater;
    }

    public void setOnSongClickListener(SoundSelectionListener listener) {
        this.listener = listener;
    }

    /**
     * One more than the tracks: the last position is the file picker row.
     */
    @Override
    public int getCount() {
        return super.getCount() + 1;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view;
        if (position == getCount() - 1) {
            view = inflater.inflate(R.layout.item_sound_picker_choose_file, parent, false);
        } else {
            view = convertView != null ? convertView : inflater.inflate(R.layout.item_sound_picker_song, parent, false);
            Track track = getItem(position);
            ((TextView) view.findViewById(R.id.item_sound_picker_song_name)).setText(track.getName());
            ((TextView) view.findViewById(R.id.item_sound_picker_song_artist)).setText(track.getArtist());
            ((TextView) view.findViewById(R.id.item_sound_picker_song_length)).setText(CommonUtils.formatDuration(track.getLength()));
            // The sound picker always edits the start scene, so its sound is the checked row.
            ((CheckBox) view.findViewById(R.id.item_sound_picker_song_checkbox)).setChecked(
                    track.getUri().equals(SceneManager.getInstance().getStartScene().getInfo().getSoundUri()));
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSoundSelected(position);
            }
        });
        return view;
    }
}

/*
 * Lets the user choose the wake-up sound of the start scene: the bundled morning birds asset, no
 * sound, or an audio file from a recent-songs list or from the system document picker. Each choice
 * writes a sound URI and name into the scene's info, schedules a commit, updates the checkboxes
 * and song rows, and, for a sound, plays a preview on the alarm stream. Previews share one
 * MediaPlayer and one saved alarm level: releasePlayer runs before each new player, and the level
 * goes back to savedVolume before any boost, on choosing none, and in onStop. onCreate must run
 * first, as it sets scene, songAdapter and audioManager.
 */
package com.symedex.avea.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.symedex.avea.lamp.Track;
import com.symedex.avea.scenes.Scene;
import com.symedex.avea.scenes.SceneManager;
import com.symedex.avea.scenes.SceneScheduler;
import com.symedex.avea.ui.adapters.SongsAdapter;
import com.symedex.avea.ui.fragments.NavigationDrawerFragment;
import com.symedex.avea.util.CommonUtils;
import com.symedex.avea.util.SpanFormatter;
import com.elgato.avea.R;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class SoundPickerActivity extends BaseLampActivity {

    AudioManager audioManager;
    /**
     * Alarm level that the previews put back; onCreate reads it from the stream, and the preview
     * methods overwrite it only just before a boost.
     */
    int savedVolume;
    private int maxVolume;

    /**
     * Start scene from SceneManager, whose info receives every choice made on this screen.
     */
    private Scene scene;
    /**
     * Preview player, set back to null by releasePlayer.
     */
    private MediaPlayer mediaPlayer;

    @InjectView(R.id.item_sound_picker_morning_birds_checkbox)
    CheckBox morningBirdsCheckBox;

    @InjectView(R.id.item_sound_none_checkbox)
    CheckBox noneCheckBox;

    @InjectView(R.id.sound_picker_scroll_view)
    View rootView;

    @InjectView(R.id.toolbar)
    Toolbar toolbar;

    @InjectView(R.id.sound_picker_songs_list)
    LinearLayout songsList;
    private SongsAdapter songAdapter;

    private final SceneScheduler sceneScheduler = SceneScheduler.getInstance();

    // Rebuilds the song rows, reusing existing row views; the last row is always created anew.
    private void refreshSongViews() {
        int songViewsNumber = songAdapter.getCount();
        View[] songViews = new View[songViewsNumber];
        int listViewsNumber = songsList.getChildCount();
        if (listViewsNumber > 1) {
            for (int i = 0; i < listViewsNumber - 1; i++) {
                songViews[i] = songsList.getChildAt(i);
            }
        }

        // The kept rows must be detached before they are added again, since addView throws for a
        // view that still has a parent.
        songsList.removeAllViews();
        for (int i = 0; i < songViewsNumber; i++) {
            // For example, with four positions and four children, rows 0 to 2 get their old views
            // and row 3 gets null; a position with no kept child also gets null.
            View view = songAdapter.getView(i, i != songViewsNumber - 1 ? songViews[i] : null, songsList);
            songsList.addView(view);
        }
    }

    void playSong(int position) {
        // The adapter's last position opens the document picker instead of naming a track.
        if (position == songAdapter.getCount() - 1) {
            openSoundFilePicker();
            return;
        }

        Track track = songAdapter.getItem(position);

        // The choice is stored and a commit scheduled before playback, so it is kept even if the
        // player throws IOException below.
        scene.getInfo().setSoundUri(track.getUri());
        scene.getInfo().setSoundName(track.getName());
        sceneScheduler.scheduleCommit();

        releasePlayer();

        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(getApplicationContext(), Uri.parse(track.getUri()));
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
            mediaPlayer.prepare();
            mediaPlayer.start();

            // Any earlier boost is undone first, so the check below compares against the user's
            // own level.
            if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != savedVolume)
                audioManager.setStreamVolume(AudioManager.STREAM_ALARM, savedVolume, 0);

            // Boosts only below half the maximum: with a maximum of 7, half is 3.5, so a level of
            // 2 is saved and raised to floor(3.5) = 3, while a level of 4 is left alone.
            if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) < maxVolume / 2.f) {
                savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
                audioManager.setStreamVolume(AudioManager.STREAM_ALARM, (int) Math.floor(maxVolume / 2.f), AudioManager.FLAG_SHOW_UI);

                // The completion listener is attached only when a boost has happened.
                mediaPlayer.setOnCompletionListener(new SoundPickerRestoreVolumeListener(this));
            }

            // Points the hardware volume keys at the alarm stream while this screen is in front.
            setVolumeControlStream(AudioManager.STREAM_ALARM);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // A song is now the choice, so both fixed options are unchecked and the rows are redrawn.
        morningBirdsCheckBox.setChecked(false);
        noneCheckBox.setChecked(false);
        songAdapter.notifyDataSetChanged();
        refreshSongViews();
    }

    void openSoundFilePicker() {
        Intent intent = new Intent();
        intent.setType("audio/*");
        intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // EXTRA_LOCAL_ONLY asks the picker for documents already on the device.
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        // Request code 1698 is the value onActivityResult matches to recognise this picker's
        // result.
        startActivityForResult(intent, 1698);
    }

    @OnClick(R.id.sound_picker_morning_birds)
    void morningBirds() {
        releasePlayer();
        mediaPlayer = new MediaPlayer();
        // The bundled sound is read through its file descriptor, using the offset and length of
        // its entry.
        AssetFileDescriptor afd = scene.getMorningBirdsAsset();
        try {
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
            mediaPlayer.prepare();
            mediaPlayer.start();

            // Same restore-then-boost steps as in playSong.
            if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != savedVolume)
                audioManager.setStreamVolume(AudioManager.STREAM_ALARM, savedVolume, 0);

            if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) < maxVolume / 2.f) {
                savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
                audioManager.setStreamVolume(AudioManager.STREAM_ALARM, (int) Math.floor(maxVolume / 2.f), AudioManager.FLAG_SHOW_UI);

                mediaPlayer.setOnCompletionListener(new SoundPickerRestoreVolumeListener(this));
            }

            setVolumeControlStream(AudioManager.STREAM_ALARM);
        } catch (IOException e) {
            e.printStackTrace();
        }

        scene.getInfo().setSoundName(getString(R.string.sound_picker_morning_birds));
        // This fixed URI is what onCreate compares against to check the morning birds box.
        scene.getInfo().setSoundUri("avea://morning_birds");
        sceneScheduler.scheduleCommit();

        morningBirdsCheckBox.setChecked(true);
        noneCheckBox.setChecked(false);
        songAdapter.notifyDataSetChanged();
        refreshSongViews();
    }

    @OnClick(R.id.sound_picker_none)
    void none() {
        // Choosing none stops any preview, undoes a boost and hands the volume keys back to their
        // default stream.
        releasePlayer();

        if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != savedVolume)
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, savedVolume, 0);

        scene.getInfo().setSoundName(getString(R.string.sound_picker_none_header));
        scene.getInfo().setSoundUri("avea://none");
        sceneScheduler.scheduleCommit();

        morningBirdsCheckBox.setChecked(false);
        noneCheckBox.setChecked(true);
        songAdapter.notifyDataSetChanged();
        refreshSongViews();

        setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

        if (requestCode == 1698 && resultCode == RESULT_OK) {
            if (resultData != null && resultData.getData() != null) {
                Uri uri = resultData.getData();
                // Keeps only the read and write grant bits from the result, the flags
                // takePersistableUriPermission accepts, so access to the document lasts beyond
                // this session; a failure is only logged.
                final int takeFlags = resultData.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                try {
                    getContentResolver().takePersistableUriPermission(uri, takeFlags);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The title falls back from file metadata to the provider's display name and then
                // to the URI's last path segment.
                String name = null;
                String artist = null;
                MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
                try {
                    metaRetriever.setDataSource(this, uri);
                    name = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                    artist = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (TextUtils.isEmpty(artist))
                    artist = getString(R.string.sound_picker_song_unknown_artist);
                if (TextUtils.isEmpty(name)) {
                    Cursor returnCursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
                    if (returnCursor != null && returnCursor.moveToFirst()) {
                        name = returnCursor.getString(0);
                    }
                    if (returnCursor != null) {
                        returnCursor.close();
                    }
                }
                if (TextUtils.isEmpty(name)) {
                    // The pattern strips the last dot and what follows it, so "alarm.mp3" becomes
                    // "alarm".
                    name = uri.getLastPathSegment().replaceFirst("[.][^.]+$", "");
                }

                // This player exists only to read the duration, and is released once it has. If it
                // is null, the duration stays 0.
                MediaPlayer mp = MediaPlayer.create(this, uri);

                int duration = 0;
                if (mp != null) {
                    duration = mp.getDuration();
                    mp.stop();
                    mp.release();
                }

                Track item = new Track(uri.toString(), name, artist, duration);
                // An equal track already in the adapter is moved to the front, and a new one is
                // inserted there.
                int index = songAdapter.getPosition(item);
                if (index < 0) {
                    songAdapter.insert(item, 0);
                    // After an insert, once getCount() minus one exceeds 5 the entry at index 5 is
                    // removed; for example a count of 7 falls to 6.
                    if (songAdapter.getCount() - 1 > 5) {
                        songAdapter.remove(songAdapter.getItem(5));
                    }
                } else {
                    songAdapter.remove(songAdapter.getItem(index));
                    songAdapter.insert(item, 0);
                }
                // The track is also handed to SceneManager's recent songs, and the rows are
                // redrawn afterwards.
                SceneManager.getInstance().addRecentSong(item);
                songAdapter.notifyDataSetChanged();
                refreshSongViews();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sound_picker);
        // ButterKnife.inject needs the layout set above, and binds the fields and click methods
        // used below.
        ButterKnife.inject(this);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(SpanFormatter.colorText(getResources().getColor(R.color.yellow), getTitle().toString().toUpperCase()));
        toolbar.setNavigationOnClickListener(new SoundPickerBackListener(this));

        NavigationDrawerFragment navigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        // The drawer is set up only when the fragment exists, is ready and is not editing.
        if (navigationDrawerFragment != null && navigationDrawerFragment.isReady() && !navigationDrawerFragment.isEditing()) {
            navigationDrawerFragment.setUp(
                    R.id.navigation_drawer,
                    null);
            applyActionBarPadding(navigationDrawerFragment.getDrawerView(), true);
        }

        scene = SceneManager.getInstance().getStartScene();

        // Each box is checked only if the scene's stored URI equals its fixed marker, so a song
        // URI leaves both unchecked.
        morningBirdsCheckBox.setChecked("avea://morning_birds".equals(scene.getInfo().getSoundUri()));
        noneCheckBox.setChecked("avea://none".equals(scene.getInfo().getSoundUri()));

        songAdapter = new SongsAdapter(this, getLayoutInflater());
        songAdapter.setOnSongClickListener(new SoundPickerAdapterItemListener(this));

        // Tracks whose files no longer exist are dropped, and the rest fill the adapter in stored
        // order.
        List<Track> songs = SceneManager.getInstance().getRecentSongs();
        if (songs != null) {
            Iterator<Track> iterator = songs.iterator();
            while (iterator.hasNext()) {
                Track item = iterator.next();
                if (!CommonUtils.fileExists(item.getUri())) {
                    // songs is the stored list itself, so the iterator removes the track from it.
                    iterator.remove();
                    continue;
                }
                songAdapter.add(item);
            }
        }
        refreshSongViews();

        // savedVolume is taken here, before any preview, as the user's own alarm level.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
        savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);

        applyActionBarPadding(rootView, true);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Leaving the screen restores the alarm level and stops and releases the preview's player,
        // so neither a boost nor the player outlasts the screen.
        if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != savedVolume)
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, savedVolume, 0);

        releasePlayer();
        setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
    }

    /**
     * Stops the preview if it plays and releases its player, playing or not.
     */
    private void releasePlayer() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}

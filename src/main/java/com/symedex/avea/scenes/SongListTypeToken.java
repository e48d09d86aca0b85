package com.symedex.avea.scenes;

import com.symedex.avea.lamp.Track;
import com.b.a.c.a_2;

import java.util.ArrayList;

/**
 * Type argument ArrayList<Track>, used when readRecentSongs reads lastSongsJson.
 */
class SongListTypeToken extends a_2<ArrayList<Track>> {

    final SceneManager manager;

    SongListTypeToken(SceneManager sceneManager) {
        this.manager = sceneManager;
    }
}

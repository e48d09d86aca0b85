/*
 * Gson type token for an ArrayList of Track, used by SceneManager to read the saved recent tracks.
 */
package com.symedex.avea.scenes;

import com.symedex.avea.lamp.Track;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

class SongListTypeToken extends TypeToken<ArrayList<Track>> {

    /**
     * Set by the constructor but never read in the shown code.
     */
    final SceneManager manager;

    SongListTypeToken(SceneManager sceneManager) {
        this.manager = sceneManager;
    }
}

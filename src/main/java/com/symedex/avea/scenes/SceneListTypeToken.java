/*
 * Gson type token for an ArrayList of Scene, used by SceneManager to read the saved scene list.
 */
package com.symedex.avea.scenes;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

class SceneListTypeToken extends TypeToken<ArrayList<Scene>> {

    /**
     * Set by the constructor but never read in the shown code; the token works without it.
     */
    final SceneManager manager;

    SceneListTypeToken(SceneManager sceneManager) {
        this.manager = sceneManager;
    }
}

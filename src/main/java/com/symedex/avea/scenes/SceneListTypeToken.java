package com.symedex.avea.scenes;

import com.b.a.c.a_2;

import java.util.ArrayList;

/**
 * Type argument ArrayList<Scene>, used when loadScenes reads scenesJson.
 */
class SceneListTypeToken extends a_2<ArrayList<Scene>> {

    final SceneManager manager;

    SceneListTypeToken(SceneManager sceneManager) {
        this.manager = sceneManager;
    }
}

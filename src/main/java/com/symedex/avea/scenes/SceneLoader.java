/*
 * Builds the scene list from the asset Sorting.plist on a background thread. It reads the ordered
 * "sorting" array of scene names, creates each Scene by name, indexes it and its sub-scenes by id
 * into a fresh map on the manager, and restores the active scene from the saved name. Each scene
 * reaches the list only through an AddSceneTask posted to the manager's main-thread handler. A
 * FinishLoadTask posted last then saves the list, and because posts to one handler run in order,
 * it sees every added scene.
 */
package com.symedex.avea.scenes;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListFormatException;
import com.dd.plist.PropertyListParser;
import com.symedex.avea.util.CommonUtils;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Task, which loads all scenes from plist.
 */
class SceneLoader implements Runnable {

    /**
     * Shared with the posted tasks, which reach the scene list and handler through it.
     */
    final SceneManager manager;

    SceneLoader(SceneManager sceneManager) {
        this.manager = sceneManager;
    }

    @Override
    public void run() {
        // A missing asset or a parse error is only printed and leaves the name array empty, so no
        // scene is added but FinishLoadTask still runs and saves.
        InputStream inputStream = null;
        try {
            inputStream = CommonUtils.getAppContext().getResources().getAssets().open("Sorting.plist");
        } catch (IOException e) {
            e.printStackTrace();
        }
        NSDictionary root = null;
        if (inputStream != null) {
            try {
                root = (NSDictionary) PropertyListParser.parse(inputStream);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (PropertyListFormatException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            } catch (SAXException e) {
                e.printStackTrace();
            }
        }
        NSObject[] sceneNames = new NSObject[0];
        if (root != null) {
            // The order of this array becomes the list order, because AddSceneTasks are posted in
            // the same order.
            sceneNames = ((NSArray) root.objectForKey("sorting")).getArray();
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(CommonUtils.getAppContext());
        String lastActiveSceneName = preferences.getString("last_active_scene_name", null);
        // The map is replaced and filled here on the loader thread, while the list itself is
        // filled on the main thread.
        manager.sceneById = new HashMap<Integer, Scene>();
        for (NSObject sceneNameNode : sceneNames) {
            String sceneName = ((NSString) sceneNameNode).getContent();
            Scene scene = null;
            try {
                // Building a scene reads its data by name and may throw IOException; that scene is
                // skipped and the loop goes on.
                scene = new Scene(sceneName);
                if (sceneName.equals(lastActiveSceneName)) {
                    manager.setActiveScene(scene);
                }
                // A later scene or sub-scene with the same id replaces the earlier entry, unlike
                // indexScenes, which never lets a sub-scene replace one.
                manager.sceneById.put(scene.getInfo().getId(), scene);
                if (scene.hasSubScenes()) {
                    for (Scene subScene : scene.getSubScenes()) {
                        if (subScene.getName().equals(lastActiveSceneName)) {
                            manager.setActiveScene(subScene);
                        }
                        manager.sceneById.put(subScene.getInfo().getId(), subScene);
                    }
                }
                manager.mainHandler.post(new AddSceneTask(this, scene));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Posted after all AddSceneTasks, so the save and the version write happen once the whole
        // list is in place.
        manager.mainHandler.post(new FinishLoadTask(this,preferences));
    }
}

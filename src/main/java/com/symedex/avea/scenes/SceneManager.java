/*
 * Holds the app's single ordered scene list, an id index, and the active, edited and last color
 * scenes, and persists the list as JSON under files/data; recent tracks are kept and saved the
 * same way. Construction reads the saved JSON, and if nothing was read or the stored scenes
 * version is below 5, it clears the list and starts a background SceneLoader. That loader's
 * main-thread tasks add the scenes one by one, then save the list and record version 5. Changes to
 * the list post an EmptyModel on the event bus so listeners refresh. Localized names come from
 * strings files in assets and are reloaded when the default language changes.
 */
package com.symedex.avea.scenes;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.symedex.avea.AveaApplication;
import com.symedex.avea.model.EmptyModel;
import com.symedex.avea.lamp.Track;
import com.symedex.avea.util.CommonUtils;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Manager for loading, editing, saving scenes.
 */
public class SceneManager {

    /**
     * Created lazily by getInstance, which is synchronized so concurrent first callers get the
     * same object.
     */
    private static SceneManager instance;
    // Name of the wake-up scene in Sorting.plist
    private static final String START_SCENE_NAME = "wakeup";
    /**
     * Position matters: the first four entries are the top scenes checked by isInTopScenes, and
     * moveScene inserts at index 0 or 4.
     */
    List<Scene> scenes = new ArrayList<Scene>();
    /**
     * Null until indexScenes or SceneLoader assigns a new map.
     */
    Map<Integer, Scene> sceneById;
    /**
     * Key to text pairs read from the strings files of the current language.
     */
    private Map<String, String> localeStrings;
    /**
     * Language the strings were loaded for; each lookup compares it with the current default to
     * decide whether to reload.
     */
    private String language;
    /**
     * Cached by getEditedScene; FinishLoadTask reads it and sets it back to null when carrying
     * settings over to the rebuilt list.
     */
    Scene editedScene; // An editing scene
    private Scene activeScene = null; // Current active scene
    /**
     * Set only when setActiveScene receives a solid color scene, and never cleared here.
     */
    private Scene lastColorScene = null; // Last active color scene
    /**
     * Null means not read yet; getRecentSongs reads the file on first use.
     */
    private List<Track> recentSongs = null;
    /**
     * Bound to the main looper; SceneLoader posts its AddSceneTask and FinishLoadTask through it
     * so list changes run on the main thread.
     */
    final Handler mainHandler;

    /**
     * The first call runs the constructor, with its file reads, on the caller's thread.
     */
    public static synchronized SceneManager getInstance() {
        if (instance == null) {
            instance = new SceneManager();
        }
        return instance;
    }

    private SceneManager() {
        // Set first: the loader thread started below posts its results to it.
        mainHandler = new Handler(Looper.getMainLooper());
        // FinishLoadTask stores 5 after a rebuild; an absent key reads as 0, so a first start or
        // an older list forces a rebuild from assets.
        int scenesVersion = PreferenceManager.getDefaultSharedPreferences(CommonUtils.getAppContext()).getInt("scenes_version", 0);
        loadScenes(CommonUtils.getAppContext());
        if (scenes.size() == 0 || scenesVersion < 5) {
            // Remember the edited scene before the list is rebuilt
            getEditedScene();
            scenes.clear();
            // Listeners first see the empty list, then one update per scene as the loader adds
            // them.
            AveaApplication.getEventBus().post(new EmptyModel());
            loadScenesFromAssets();
        }
        loadLocaleStrings(CommonUtils.getAppContext());
    }

    /**
     * Creates files/data/scenesJson if needed and overwrites it with the whole list; it shares the
     * instance lock with loadScenes and the other synchronized methods. Failures are only printed.
     */
    private synchronized void writeScenes(Context context) {
        File dir = context.getFilesDir();
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File dataDir = new File(dir.getPath() + File.separator + "data");
        if (!dataDir.exists()) {
            dataDir.mkdirs();
        }
        File scenesJson = new File(dataDir.getPath(), "scenesJson");
        if (!scenesJson.exists()) {
            try {
                scenesJson.createNewFile();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        try {
            FileWriter writer = new FileWriter(scenesJson);
            // Only fields marked with @Expose are written; loadScenes reads with a plain Gson.
            new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(scenes, writer);
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads both strings files for the current language from assets/strings/<language>/ into a
     * fresh map. A missing file is only printed, so the keys of the other file remain, and a key
     * present in both files takes the value from the sounds file.
     */
    private void loadLocaleStrings(Context context) {
        language = Locale.getDefault().getLanguage();
        localeStrings = new HashMap<String, String>();
        String fileName;
        String[] files = new String[]{"ScenesName.strings", "SoundsName.strings"};
        for (int i = 0; i < files.length; i++) {
            fileName = files[i];
            try {
                InputStream inputStream = context.getAssets().open("strings/" + language + "/" + fileName);
                BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
                String line = r.readLine();
                while (line != null) {
                    // Example: the line "wakeup" = "Wake Up"; loses its quotes and semicolon,
                    // splits into "wakeup " and " Wake Up", and is stored trimmed as wakeup to
                    // Wake Up. Lines without exactly one '=', such as blank lines or values
                    // containing '=', are skipped.
                    String[] parts = line.trim().replace("\"", "").replace(";", "").split("=");
                    if (parts != null && parts.length == 2) {
                        localeStrings.put(parts[0].trim(), parts[1].trim());
                    }
                    line = r.readLine();
                }
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same layout as writeScenes but for the recent tracks in lastSongsJson, and without the
     * instance lock.
     */
    private void writeRecentSongs(Context context) {
        File dir = context.getFilesDir();
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File dataDir = new File(dir.getPath() + File.separator + "data");
        if (!dataDir.exists()) {
            dataDir.mkdirs();
        }
        File songsJson = new File(dataDir.getPath(), "lastSongsJson");
        if (!songsJson.exists()) {
            try {
                songsJson.createNewFile();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        try {
            FileWriter writer = new FileWriter(songsJson);
            new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(recentSongs, writer);
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Leaves recentSongs unchanged when the file is missing, and an IOException is swallowed. An
     * empty file yields null, and a JsonSyntaxException is not caught, so it reaches the caller.
     */
    private void readRecentSongs(Context context) {
        File dir = context.getFilesDir();
        File dataDir = new File(dir.getPath() + File.separator + "data");
        File json = new File(dataDir.getPath(), "lastSongsJson");
        if (json.exists()) {
            try (FileReader reader = new FileReader(json)) {
                recentSongs = new GsonBuilder().create().fromJson(reader, new SongListTypeToken(this).getType());
            } catch (IOException e) {
            }
        }
    }

    private void loadScenesFromAssets() {
        // The loader runs on its own thread, so the constructor returns with the list still empty;
        // scenes arrive later through mainHandler.
        new Thread(new SceneLoader(this)).start();
    }

    /**
     * Rebuilds the id map from the whole current list and restores the active scene from the saved
     * name; if several scenes match, the last one checked ends up active. A top-level scene
     * replaces any entry with its id, while a sub-scene is only added when its id is still free.
     */
    private void indexScenes() {
        sceneById = new HashMap<Integer, Scene>();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(CommonUtils.getAppContext());
        String lastActiveSceneName = preferences.getString("last_active_scene_name", null);
        for (Scene scene : scenes) {
            if (scene.getName().equals(lastActiveSceneName)) {
                setActiveScene(scene);
            }
            sceneById.put(scene.getInfo().getId(), scene);
            if (scene.hasSubScenes()) {
                for (Scene subScene : scene.getSubScenes()) {
                    if (subScene.getName().equals(lastActiveSceneName)) {
                        setActiveScene(subScene);
                    }
                    if (!sceneById.containsKey(subScene.getInfo().getId()))
                        sceneById.put(subScene.getInfo().getId(), subScene);
                }
            }
        }
    }

    public Scene getSceneById(int id) {
        return sceneById.get(id);
    }

    /**
     * Reloads the strings when the device language differs from the loaded one; an unknown key
     * gives null.
     */
    public String getLocalizedString(String key) {
        if (language == null || !language.equals(Locale.getDefault().getLanguage())) {
            loadLocaleStrings(CommonUtils.getAppContext());
        }
        return localeStrings.get(key);
    }

    /**
     * Appends to the current list rather than replacing it. A missing or empty file or a
     * JsonSyntaxException leaves the list unchanged.
     */
    public synchronized void loadScenes(Context context) {
        File dir = context.getFilesDir();
        File dataDir = new File(dir.getPath() + File.separator + "data");
        File json = new File(dataDir.getPath(), "scenesJson");
        if (json.exists()) {
            try (FileReader reader = new FileReader(json)) {
                List<Scene> loadedScenes = new GsonBuilder().create().fromJson(reader, new SceneListTypeToken(this).getType());
                // An empty file gives null: the list stays unchanged, as for a missing file.
                if (loadedScenes != null) {
                    scenes.addAll(loadedScenes);
                    // The index and the active scene are rebuilt over the whole list, including
                    // any scenes that were already present.
                    indexScenes();
                    AveaApplication.getEventBus().post(new EmptyModel());
                }
            } catch (IOException e) {
            } catch (JsonSyntaxException e) {
            }
        }
    }

    public void removeRecentSong(Track track) {
        recentSongs.remove(track);
    }

    /**
     * Deactivates the previous scene only if it is a different object, then saves the name so
     * indexScenes and SceneLoader can restore it after a reload. Passing null removes the saved
     * name but keeps the last color scene and its saved name.
     */
    public void setActiveScene(Scene scene) {
        if (activeScene != null && activeScene != scene) {
            activeScene.setActive(false);
        }
        activeScene = scene;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(CommonUtils.getAppContext());
        if (scene != null) {
            preferences.edit().putString("last_active_scene_name", scene.getName()).apply();
            // Solid color scenes are also remembered as the last color scene, both in memory and
            // under their own preference key.
            if (scene.isSolidColor()) {
                lastColorScene = scene;
                preferences.edit().putString("last_color_active_scene_name", scene.getName()).apply();
            }
        } else {
            preferences.edit().remove("last_active_scene_name").apply();
        }
    }

    /**
     * Puts the scene at the top of the list, or takes it out of the first positions.
     */
    public synchronized void moveScene(Scene scene, boolean edited) {
        // Example with the list A,B,C,D,E,F: editing non-solid C gives C,A,B,D,E,F, and if E, now
        // at index 4, is solid it is dropped. A solid scene is inserted at 0 without first being
        // removed. The list needs at least five entries at these index calls.
        if (edited) {
            if (!scene.isSolidColor()) {
                scenes.remove(scene);
            }
            scenes.add(0, scene);
            if (scenes.get(4).isSolidColor()) {
                scenes.remove(4);
            }
        } else {
            // Unedited: the scene leaves its place and, unless solid, comes back at index 4, just
            // after the top four.
            scenes.remove(scene);
            if (!scene.isSolidColor())
                scenes.add(4, scene);
        }
        AveaApplication.getEventBus().post(new EmptyModel());
    }

    public void persistRecentSongs() {
        writeRecentSongs(CommonUtils.getAppContext());
    }

    /**
     * Keeps at most five tracks, newest first, and writes the file on every call. Example: five
     * tracks plus a new one make six, and the sixth is dropped. A track that is already present
     * moves to the front. The saved list is read first if nothing has read it yet.
     */
    public void addRecentSong(Track track) {
        if (getRecentSongs() == null) {
            recentSongs = new ArrayList<Track>();
        }
        int index = recentSongs.indexOf(track);
        if (index < 0) {
            recentSongs.add(0, track);
            if (recentSongs.size() > 5) {
                recentSongs.remove(recentSongs.get(5));
            }
        } else {
            // indexOf and remove go by Track.equals, so an equal track moves to the front and the
            // passed instance replaces the stored one.
            recentSongs.remove(recentSongs.get(index));
            recentSongs.add(0, track);
        }
        persistRecentSongs();
    }

    public void activateScene(Scene scene) {
        scene.setActive(true);
        setActiveScene(scene);
    }

    public synchronized List<Scene> getScenes() {
        return scenes;
    }

    /**
     * Top scenes are indexes 0 to 3; a scene not in the list gives -1 and so false.
     */
    public boolean isInTopScenes(Scene scene) {
        return scenes.indexOf(scene) >= 0 && scenes.indexOf(scene) < 4;
    }

    /**
     * Scans the whole list, so the last edited scene wins; the result stays cached until
     * FinishLoadTask clears it. While no scene is edited it returns null and scans again on each
     * call.
     */
    public synchronized Scene getEditedScene() {
        if (editedScene == null) {
            for (Scene scene : scenes) {
                if (scene.isEdited()) {
                    editedScene = scene;
                }
            }
        }
        return editedScene;
    }

    public void saveScenes() {
        writeScenes(CommonUtils.getAppContext());
    }

    public Scene getActiveScene() {
        return activeScene;
    }

    public Scene getLastColorScene() {
        return lastColorScene;
    }

    /**
     * Returns the wake-up scene of the list. While the scenes are still being built from assets
     * it is not in the list yet, and a copy built from its asset is returned instead.
     */
    public synchronized Scene getStartScene() {
        // Returns the first scene flagged as wake-up.
        for (Scene scene : scenes) {
            if (scene.isWakeup()) {
                return scene;
            }
        }
        try {
            // Built fresh on each such call; an IOException from the asset read becomes an
            // unchecked IllegalStateException.
            return new Scene(START_SCENE_NAME);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns the last color scene with id 14, or the first scene if there is none.
     */
    public Scene findColorScene() {
        // With an empty list this get throws IndexOutOfBoundsException. Only top-level solid
        // scenes and sub-scenes of solid color groups are searched.
        Scene resultScene = scenes.get(0);
        for (Scene scene : scenes) {
            if (scene.isSolidColor() && scene.getInfo().getId() == 14) {
                resultScene = scene;
            } else if (scene.isSolidColorsGroup()) {
                for (Scene subScene : scene.getSubScenes()) {
                    if (subScene.isSolidColor() && subScene.getInfo().getId() == 14) {
                        resultScene = subScene;
                    }
                }
            }
        }
        return resultScene;
    }

    public List<Track> getRecentSongs() {
        // May still return null when the file is missing or empty.
        if (recentSongs == null) {
            readRecentSongs(CommonUtils.getAppContext());
        }
        return recentSongs;
    }

}

/*
 * Reads and writes the saved bulb list as JSON in a file named bulbCache, in a data folder under
 * the app's files directory. Both methods build Gson to take only fields marked with its Expose
 * annotation, so they must keep the same settings or saved fields go missing on reload.
 */
package com.symedex.avea.ble;

import android.content.Context;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class BulbCache {

    public static List<AveaDevice> loadBulbs(Context context) {
        File contextPath = context.getFilesDir();
        // The path must match the one saveBulbs builds, or saved bulbs are never found.
        File contentFile = new File(contextPath.getPath() + File.separator + "data", "bulbCache");

        List<AveaDevice> saved;

        if (contentFile.exists()) {
            try (FileReader fileReader = new FileReader(contentFile)) {
                saved = new com.google.gson.GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(fileReader, new BulbListTypeToken().getType());
                // Gson returns null for an empty file, which becomes an empty list here.
                if (saved == null) {
                    saved = new ArrayList<>();
                }
            } catch (IOException e) {
                // A read failure returns null, whereas a missing file returns an empty list, so
                // callers must handle both results.
                saved = null;
            }

        } else {
            saved = new ArrayList<>();
        }

        return saved;
    }

    public static void saveBulbs(Context context, List<AveaDevice> bulbs) {
        File contextPath = context.getFilesDir();
        // The folders and file are created first so the FileWriter below has a path to open.
        if (!contextPath.exists()) {
            contextPath.mkdirs();
        }
        File dataFolder = new File(contextPath.getPath() + File.separator + "data");
        if (!dataFolder.exists()) {
            dataFolder.mkdirs();
        }
        File cacheFile = new File(dataFolder.getPath(), "bulbCache");
        if (!cacheFile.exists()) {
            try {
                cacheFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        FileWriter outStream;
        try {
            outStream = new FileWriter(cacheFile);
            // The whole list is written each time, replacing what the file held.
            new com.google.gson.GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(bulbs, outStream);
            outStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}

/*
 * Reads the bundled raw resource in the background and parses one image from its start. If bytes
 * remain past that image, it parses a second image that follows it. On success it starts the
 * updater's write task with the parsed images. On failure it sets the dialog to FAILED or
 * DISCONNECTED, depending on whether the bulb is still connected.
 */
package com.symedex.avea.ble;

import android.os.AsyncTask;
import android.util.Log;

import com.symedex.avea.ui.fragments.FirmwareUpdateState;
import com.elgato.avea.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

class FirmwareLoadTask extends AsyncTask<Void, Integer, Boolean> {
    final FirmwareUpdater updater;
    private List<FirmwareImage> images;

    FirmwareLoadTask(FirmwareUpdater updater) {
        super();
        this.updater = updater;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Boolean result = false;
        try (InputStream fileInputStream = updater.activity.getResources().openRawResource(R.raw.ericino_2540_328)) {

            ByteArrayOutputStream buffer = new ByteArrayOutputStream();

            int read = 0;
            byte[] data = new byte[1024];

            // Copies in 1024-byte chunks until read returns 0 or -1.
            while ((read = fileInputStream.read(data, 0, data.length)) > 0) {
                buffer.write(data, 0, read);
            }
            data = buffer.toByteArray();

            Log.d(FirmwareUpdater.TAG, "total length: " + data.length);

            images = new ArrayList<>();
            FirmwareImage image = updater.parseImage(data, 0);
            images.add(image);
            publishProgress(1, 0, 0);

            // At most two images are parsed; bytes past the second are ignored.
            if (data.length > image.getByteLength()) {
                image = updater.parseImage(data, images.get(0).getByteLength());
                images.add(image);
            }

            result = true;
        } catch (Exception e) {
            result = false;
            e.printStackTrace();
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Runs on the main thread, so the dialog and the write task are driven from there.
        if (result) {
            updater.dialog.updateProgress(2, 0, 2);
            updater.writeTask.execute(images.toArray(new FirmwareImage[images.size()]));
        } else if ((updater.bulb != null) && updater.bulb.isConnected()) {
            updater.dialog.setCurrentState(FirmwareUpdateState.FAILED);
        } else {
            updater.dialog.setCurrentState(FirmwareUpdateState.DISCONNECTED);
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        updater.dialog.updateProgress(values[0], values[1], values[2]);
    }
}

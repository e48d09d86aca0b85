/*
 * Static helpers shared across the app: toasts, asset and file checks, bitmap loading, screen
 * orientation, and parsing or blending color strings. The color helpers work on two string shapes.
 * parseArgbColor reads six- or eight-digit hex. blendSceneColors produces sixteen-digit strings of
 * four four-digit channels, and parseCompactColor reads that shape. toDisplayColor then flattens a
 * parsed color onto white for display. Most helpers reach resources through getAppContext.
 */
package com.symedex.avea.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.TextView;
import android.widget.Toast;

import com.symedex.avea.AveaApplication;
import com.symedex.avea.scenes.Scene;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.elgato.avea.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class CommonUtils {

    /**
     * Linear step from old to new, with the cast truncating toward zero. For example, 0x0000 to
     * 0x1000 at fraction 0.5 gives 0x0800, and fraction 1 returns newChannel.
     */
    private static int interpolateChannel(int oldChannel, int newChannel, float fraction) {
        return (int)(oldChannel + (newChannel - oldChannel) * fraction);
    }


    public static Context getAppContext() {
        return AveaApplication.getContext();
    }

    /**
     * Builds the toast but does not show it, so the caller must call show(). The root of
     * R.layout.toast must be a TextView, or the cast fails.
     */
    public static Toast makeToast(Context context, String message) {
        Toast toast = new Toast(context);
        LayoutInflater inflate = LayoutInflater.from(context);
        TextView root = (TextView) inflate.inflate(R.layout.toast, null);
        root.setText(message);
        toast.setView(root);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        return toast;
    }

    /**
     * Returns null instead of throwing when the asset can't be opened, so callers must check for
     * null. The caller owns the stream and must close it.
     */
    public static InputStream openAsset(String assetName) {
        InputStream result = null;
        try {
            result = getAppContext().getResources().getAssets().open(assetName);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    // Blends the scene's low, mid and high colors (four 16-bit hex channels each); 0.5 yields the mid color.
    public static String blendSceneColors(float progress, Scene scene, boolean useDeepColor) {
        String result = "";
        if (!useDeepColor) {
            // The exact midpoint returns the stored mid string as is, without parsing or
            // reformatting it.
            if (progress == 0.5f) {
                result = scene.getColorSettings().getColors().getMidColor();
            } else {
                // Each color string is read as four 16-bit channels at offsets 0, 4, 8 and 12. A
                // string shorter than 16 characters throws StringIndexOutOfBoundsException, and
                // non-hex digits throw NumberFormatException.
                int red = Integer.parseInt(scene.getColorSettings().getColors().getMidColor().substring(0, 4), 16);
                int green = Integer.parseInt(scene.getColorSettings().getColors().getMidColor().substring(4, 8), 16);
                int blue = Integer.parseInt(scene.getColorSettings().getColors().getMidColor().substring(8, 12), 16);
                int white = Integer.parseInt(scene.getColorSettings().getColors().getMidColor().substring(12, 16), 16);

                // Progress is not clamped, so values outside 0 to 1 extrapolate past the low or
                // high color.
                if (progress < 0.5f) {
                    int relaxRed = Integer.parseInt(scene.getColorSettings().getColors().getLowColor().substring(0, 4), 16);
                    int relaxGreen = Integer.parseInt(scene.getColorSettings().getColors().getLowColor().substring(4, 8), 16);
                    int relaxBlue = Integer.parseInt(scene.getColorSettings().getColors().getLowColor().substring(8, 12), 16);
                    int relaxWhite = Integer.parseInt(scene.getColorSettings().getColors().getLowColor().substring(12, 16), 16);

                    // Below the midpoint, progress 0 to 0.5 maps to fraction 0 to 1, from low to
                    // mid. For example, progress 0.25 with low red 0x0000 and mid red 0x1000 gives
                    // red 0x0800.
                    result = String.format("%04x%04x%04x%04x", interpolateChannel(relaxRed, red, progress * 2), interpolateChannel(relaxGreen, green, progress * 2), interpolateChannel(relaxBlue, blue, progress * 2), interpolateChannel(relaxWhite, white, progress * 2));
                } else {
                    int concentrateRed = Integer.parseInt(scene.getColorSettings().getColors().getHighColor().substring(0, 4), 16);
                    int concentrateGreen = Integer.parseInt(scene.getColorSettings().getColors().getHighColor().substring(4, 8), 16);
                    int concentrateBlue = Integer.parseInt(scene.getColorSettings().getColors().getHighColor().substring(8, 12), 16);
                    int concentrateWhite = Integer.parseInt(scene.getColorSettings().getColors().getHighColor().substring(12, 16), 16);

                    // Above the midpoint, (progress - 0.5) * 2 maps 0.5 to 1 onto 0 to 1, from mid
                    // to high. Progress 1 yields the high color reformatted as lowercase
                    // four-digit hex.
                    result = String.format("%04x%04x%04x%04x", interpolateChannel(red, concentrateRed, (progress - 0.5f) * 2), interpolateChannel(green, concentrateGreen, (progress - 0.5f) * 2), interpolateChannel(blue, concentrateBlue, (progress - 0.5f) * 2), interpolateChannel(white, concentrateWhite, (progress - 0.5f) * 2));
                }
            }
        } else if (progress == 0.5f) {
            result = scene.getColorSettings().getDeepColors().getMidColor();
        } else {
            int red = Integer.parseInt(scene.getColorSettings().getDeepColors().getMidColor().substring(0, 4), 16);
            int green = Integer.parseInt(scene.getColorSettings().getDeepColors().getMidColor().substring(4, 8), 16);
            int blue = Integer.parseInt(scene.getColorSettings().getDeepColors().getMidColor().substring(8, 12), 16);
            int white = Integer.parseInt(scene.getColorSettings().getDeepColors().getMidColor().substring(12, 16), 16);

            if (progress < 0.5f) {
                int relaxRed = Integer.parseInt(scene.getColorSettings().getDeepColors().getLowColor().substring(0, 4), 16);
                int relaxGreen = Integer.parseInt(scene.getColorSettings().getDeepColors().getLowColor().substring(4, 8), 16);
                int relaxBlue = Integer.parseInt(scene.getColorSettings().getDeepColors().getLowColor().substring(8, 12), 16);
                int relaxWhite = Integer.parseInt(scene.getColorSettings().getDeepColors().getLowColor().substring(12, 16), 16);

                result = String.format("%04x%04x%04x%04x", interpolateChannel(relaxRed, red, progress * 2), interpolateChannel(relaxGreen, green, progress * 2), interpolateChannel(relaxBlue, blue, progress * 2), interpolateChannel(relaxWhite, white, progress * 2));
            } else {
                int concentrateRed = Integer.parseInt(scene.getColorSettings().getDeepColors().getHighColor().substring(0, 4), 16);
                int concentrateGreen = Integer.parseInt(scene.getColorSettings().getDeepColors().getHighColor().substring(4, 8), 16);
                int concentrateBlue = Integer.parseInt(scene.getColorSettings().getDeepColors().getHighColor().substring(8, 12), 16);
                int concentrateWhite = Integer.parseInt(scene.getColorSettings().getDeepColors().getHighColor().substring(12, 16), 16);

                result = String.format("%04x%04x%04x%04x", interpolateChannel(red, concentrateRed, (progress - 0.5f) * 2), interpolateChannel(green, concentrateGreen, (progress - 0.5f) * 2), interpolateChannel(blue, concentrateBlue, (progress - 0.5f) * 2), interpolateChannel(white, concentrateWhite, (progress - 0.5f) * 2));
            }
        }
        return result;
    }

    /**
     * Takes milliseconds, drops the part below a second and formats minutes:seconds with no hour
     * field. For example, 125999 gives 125 s, so "02:05", and 3723000 gives "62:03".
     */
    public static String formatDuration(int duration) {
        String result;
        duration = duration / 1000;
        int min = duration / 60;
        int sec = duration % 60;
        result = String.format("%02d:%02d", min, sec);
        return result;
    }

    /**
     * Each byte becomes two uppercase hex digits plus a space, including after the last byte. For
     * example, {0x0A, -1} gives "0A FF ". Null and empty arrays both give "".
     */
    public static String toHexString(byte[] array) {
        String result = "";
        if (array == null) {
            result = "";
        } else {
            StringBuffer sb = new StringBuffer();
            for (int i=0; i<array.length; i++) {
                sb.append(String.format("%02X ", array[i]));
            }

            result = sb.toString();
        }
        return result;
    }

    public static void setOrientationForDevice(Activity target) {
        // R.bool.isTablet is a resource value, so it follows the resource qualifiers of the
        // current configuration. Tablets rotate as the user allows, while other devices stay in
        // portrait but may flip with the sensor.
        boolean isTablet = target.getResources().getBoolean(R.bool.isTablet);
        if (isTablet) {
            target.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        } else {
            target.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    /**
     * Loads synchronously through the ImageLoader singleton, blocking the calling thread until the
     * image is loaded.
     */
    public static Bitmap loadBitmap(String url) {
        Bitmap result = ImageLoader.getInstance().loadImageSync(url);
        return result;
    }

    /**
     * Reads RRGGBB with an optional trailing AA, not Android's AARRGGBB order. For example,
     * "FF000080" gives 0x80FF0000. Null or fewer than six characters returns opaque black,
     * 0xFF000000, and characters past the eighth are ignored.
     */
    public static int parseArgbColor(String hexColor) {
        int r = 0, g = 0, b = 0, a = 0xff;

        if (!TextUtils.isEmpty(hexColor) && hexColor.length() >= 6) {
            r = Integer.parseInt(hexColor.substring(0, 2), 16);
            g = Integer.parseInt(hexColor.substring(2, 4), 16);
            b = Integer.parseInt(hexColor.substring(4, 6), 16);
            if (hexColor.length() >= 8) {
                a = Integer.parseInt(hexColor.substring(6, 8), 16);
            }
        }

        // a << 24 sets the sign bit when alpha is 0x80 or more, but the sum still gives the right
        // bit pattern as a negative int.
        int result = (a << 24) + (r << 16) + (g << 8) + b;
        return result;
    }

    // Reads alpha, red, green and blue from the 16-character channel string; alpha is inverted and scaled.
    public static int parseCompactColor(String rgba) {
        int a = 0xff, r = 0, g = 0, b = 0;

        if (!TextUtils.isEmpty(rgba) && rgba.length() >= 16) {
            // Only the middle two digits of each four-digit channel are read, at offsets 1-2, 5-6,
            // 9-10 and 13-14. For example, a channel "0abc" contributes 0xab.
            a = Integer.parseInt(rgba.substring(1, 3), 16);
            r = Integer.parseInt(rgba.substring(5, 7), 16);
            g = Integer.parseInt(rgba.substring(9, 11), 16);
            b = Integer.parseInt(rgba.substring(13, 15), 16);
        }
        // This step also runs when the string was too short, so invalid input gives 255 -
        // 255*11/12 = 22, that is 0x16000000. A read alpha of 0 gives 255, and 0xFF gives 22 after
        // integer division.
        a  = 255 - a * 11 / 12;

        int result = (a << 24) + (r << 16) + (g << 8) + b;
        return result;
    }

    /**
     * Lays a color from parseCompactColor onto white and returns it opaque, so a color with much
     * white in it shows pale. For example, 0x80FF0000 gives 0xFFFF7F7F.
     */
    public static int toDisplayColor(int color) {
        // The unsigned shift and mask recover alpha 0 to 255 even when the int is negative. Alpha
        // 0 gives pure white, and alpha 255 keeps the color unchanged.
        int a = (color >>> 24) & 0xff;
        int r = 255 - (255 - ((color >> 16) & 0xff)) * a / 255;
        int g = 255 - (255 - ((color >> 8) & 0xff)) * a / 255;
        int b = 255 - (255 - (color & 0xff)) * a / 255;
        return 0xff000000 + (r << 16) + (g << 8) + b;
    }

    /**
     * Parses a whole-number dp string and truncates after scaling. For example, "3" at density 1.5
     * gives 4. A non-integer string throws NumberFormatException.
     */
    public static int dpToPx(String sizeStringInDp) {
        return (int) (Integer.parseInt(sizeStringInDp) * CommonUtils.getAppContext().getResources().
                getDisplayMetrics().density);
    }

    public static boolean fileExists(String uriString) {
        boolean result = false;
        Uri uri = Uri.parse(uriString);
        // file: URIs are checked directly on disk. Any other URI is resolved through the content
        // resolver's DATA column.
        if ("file".equals(uri.getScheme())) {
            result = new File(uri.getPath()).exists();
        } else {
            ContentResolver cr = AveaApplication.getContext().getContentResolver();
            Cursor cursor = cr.query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
            // The cursor is closed on both branches before the path is used. A null cursor or an
            // empty result leaves the result false.
            if(cursor != null && cursor.moveToFirst()) {
                String path = cursor.getString(0);
                cursor.close();
                // A row whose DATA path is empty or null is treated as existing, without a disk
                // check.
                if (TextUtils.isEmpty(path)) {
                    result = true;
                } else {
                    result = new File(path).exists();
                }
            } else if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }
}

/*
 * Makes bitmaps with rounded corners and a tinted favorite-button drawable from app resources.
 * createSolidBitmap and createBanner fill a new ARGB bitmap with one color and pass it to
 * clipRoundCorners. clipRoundCorners redraws any bitmap through a shader into a fresh bitmap with
 * transparent corners. roundCorners is the shortcut that always clips.
 */
package com.symedex.avea.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.graphics.drawable.DrawableCompat;

import com.elgato.avea.R;

public class ImageUtils {
    public static int getScreenHeight() {
        return CommonUtils.getAppContext().getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Width and height must be positive, or Bitmap.createBitmap throws.
     */
    public static Bitmap createSolidBitmap(int color, int width, int height, boolean enableClip) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return clipRoundCorners(bitmap, enableClip);
    }

    public static Bitmap roundCorners(Bitmap bitmap) {
        return clipRoundCorners(bitmap, true);
    }

    public static Bitmap clipRoundCorners(Bitmap bitmap, boolean enableClip) {
        // The int cast truncates: density 2 gives 7, density 3 gives 5, and any density above 15
        // gives 0. A factor of 0 makes the radius 0 even with clipping.
        int roundCorners = (int) (15 / CommonUtils.getAppContext().getResources().getDisplayMetrics().density);
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        // CLAMP tiling with a same-sized rect makes the shader paint the source pixel for pixel.
        // Areas outside the rounded rect stay transparent because a new ARGB_8888 bitmap starts
        // cleared.
        BitmapShader shader = new BitmapShader (bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint.setShader(shader);
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);

        // The radius is the density-derived factor times the dimension in pixels, so it shrinks as
        // density grows. Without clipping it is 0, so the corners stay square.
        final float roundPx = !enableClip ? 0 : roundCorners * CommonUtils.getAppContext().getResources().
                getDimensionPixelOffset(R.dimen.widget_round_corners_radius);

        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        return output;
    }

    public static Bitmap createBanner(int colorRgb) {
        // Always 720 by 378 pixels and always clipped, regardless of screen size.
        return createSolidBitmap(colorRgb, 720, 378, true);
    }

    public static Drawable createFavoriteDrawable(int colorRgb) {
        StateListDrawable stateListDrawable = new StateListDrawable();
        Resources res = CommonUtils.getAppContext().getResources();
        // StateListDrawable picks the first matching state, so pressed wins over checked. The
        // empty state set added last is the fallback, and adding it earlier would hide the other
        // states.
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, res.getDrawable(R.drawable.scenesettings_favorite_button_pressed));

        Drawable activeDrawable = DrawableCompat.wrap(res.getDrawable(R.drawable.scenesettings_favorite_button_active));
        // MULTIPLY keeps the image's shading and scales it by colorRgb, so white areas take the
        // color and black stays black.
        DrawableCompat.setTintMode(activeDrawable, PorterDuff.Mode.MULTIPLY);
        DrawableCompat.setTint(activeDrawable, colorRgb);

        stateListDrawable.addState(new int[]{android.R.attr.state_checked}, activeDrawable);
        stateListDrawable.addState(new int[]{}, res.getDrawable(R.drawable.scenesettings_favorite_button_default));

        // Insets all four sides by the padding dimension, so the visible button is smaller than
        // its bounds.
        InsetDrawable result = new InsetDrawable(stateListDrawable,
                res.getDimensionPixelSize(R.dimen.favorite_checkbox_bg_padding));
        return result;
    }
}

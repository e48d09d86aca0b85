/*
 * Feeds a list view with the scenes of SceneManager. The adapter keeps no list of its own: every
 * count, lookup and row reads getScenes() again, so they all follow that list as it is at the
 * moment. Rows are recycled, and each row is given rowHeight pixels only when it is first
 * inflated.
 */
package com.symedex.avea.ui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.symedex.avea.ble.BulbManager;
import com.symedex.avea.scenes.Scene;
import com.symedex.avea.scenes.SceneManager;
import com.symedex.avea.util.CommonUtils;
import com.symedex.avea.util.ImageUtils;
import com.elgato.avea.R;

/**
 * Rows of the main screen, one per scene of SceneManager's live list, each rowHeight pixels high.
 * A solid-colour scene shows its colour, any other scene its image. The title is bold while the
 * scene runs on an active bulb.
 */
public class ScenesAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final int rowHeight;

    public ScenesAdapter(Context context, int rowHeight) {
        this.inflater = LayoutInflater.from(context);
        this.rowHeight = rowHeight;
    }

    /**
     * The position must lie inside the list's range. Past its end, get throws.
     */
    public Scene getSceneAt(int position) {
        return SceneManager.getInstance().getScenes().get(position);
    }

    /**
     * -1 when the scene is not in the list.
     */
    public int indexOf(Scene scene) {
        return SceneManager.getInstance().getScenes().indexOf(scene);
    }

    @Override
    public int getCount() {
        return SceneManager.getInstance().getScenes().size();
    }

    @Override
    public Object getItem(int position) {
        return getSceneAt(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so an id does not stay with its scene when the list changes
        // order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Only a new row needs the layout params, because a recycled row still carries them from
        // its first inflation.
        if (view == null) {
            view = inflater.inflate(R.layout.item_scene, parent, false);
            view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight));
        }
        Scene scene = getSceneAt(position);

        ImageView image = (ImageView) view.findViewById(R.id.item_scene_image);
        // Both branches set a fresh bitmap, so a recycled row never keeps the image of its
        // previous scene.
        if (scene.isSolidColor()) {
            image.setImageBitmap(ImageUtils.createBanner(scene.getColor()));
        } else {
            image.setImageBitmap(CommonUtils.loadBitmap(scene.getImage()));
        }

        TextView title = (TextView) view.findViewById(R.id.item_scene_title);
        title.setText(scene.getInfo().getTitle().toUpperCase());
        title.setTextColor(scene.getTitleColor());
        // Bold needs both the scene marked active and an active bulb, so with no active bulb every
        // title is normal. Setting NORMAL each time also clears the bold left on a recycled row.
        title.setTypeface(Typeface.DEFAULT, scene.isActive() && BulbManager.getInstance().hasActiveBulb()
                ? Typeface.BOLD : Typeface.NORMAL);
        return view;
    }
}

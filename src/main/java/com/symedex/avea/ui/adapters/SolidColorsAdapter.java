/*
 * Lists the sub-scenes of the one group scene given at construction. Each count and lookup reads
 * group.getSubScenes() again, and the position serves as the item id.
 */
package com.symedex.avea.ui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.symedex.avea.ble.BulbManager;
import com.symedex.avea.scenes.Scene;
import com.elgato.avea.R;

/**
 * Rows of a solid-colours group, one per sub-scene: its colour and its title, bold while the
 * colour runs on an active bulb.
 */
public class SolidColorsAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final Scene group;

    public SolidColorsAdapter(Context context, Scene group) {
        this.inflater = LayoutInflater.from(context);
        this.group = group;
    }

    /**
     * The position must lie inside the sub-scene list's range.
     */
    public Scene getScene(int position) {
        return group.getSubScenes().get(position);
    }

    @Override
    public int getCount() {
        return group.getSubScenes().size();
    }

    @Override
    public Object getItem(int position) {
        return getScene(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is. The swatch, the title and the typeface are all set
        // again below, so nothing of the row's previous sub-scene stays.
        View view = convertView != null ? convertView : inflater.inflate(R.layout.item_solid_color, parent, false);
        Scene scene = getScene(position);

        view.findViewById(R.id.item_solid_color_swatch).setBackgroundColor(scene.getColor());
        TextView title = (TextView) view.findViewById(R.id.item_solid_color_title);
        title.setText(scene.getInfo().getTitle().toUpperCase());
        // Bold only when this sub-scene is active and BulbManager has an active bulb. Otherwise
        // NORMAL, which clears the bold of a reused row.
        title.setTypeface(Typeface.DEFAULT, scene.isActive() && BulbManager.getInstance().hasActiveBulb()
                ? Typeface.BOLD : Typeface.NORMAL);
        return view;
    }
}

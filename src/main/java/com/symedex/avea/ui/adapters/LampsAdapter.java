package com.symedex.avea.ui.adapters;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.symedex.avea.lamp.LampModel;
import com.symedex.avea.lamp.LampState;
import com.elgato.avea.R;

import java.util.ArrayList;

/**
 * Rows of the saved lamps, followed by one row that adds a lamp. In edit mode each lamp row holds
 * a name field (Done renames the lamp) and a remove button.
 */
public class LampsAdapter extends ArrayAdapter<LampModel> {
    private final LayoutInflater inflater;
    private boolean editMode = false;

    public LampsAdapter(Context context) {
        super(context, 0, new ArrayList<LampModel>());
        inflater = LayoutInflater.from(context);
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    /**
     * One more than the lamps: the last position is the "add lamp" row.
     */
    @Override
    public int getCount() {
        return super.getCount() + 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position == getCount() - 1) {
            return inflater.inflate(R.layout.item_lamp_add, parent, false);
        }

        final LampModel lamp = getItem(position);
        View view;
        if (editMode) {
            view = inflater.inflate(R.layout.item_lamp_edit, parent, false);
            EditText name = (EditText) view.findViewById(R.id.item_lamp_edit_name);
            name.setText(lamp.getName());
            name.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        lamp.renameBulb(textView.getText().toString());
                    }
                    return false;
                }
            });
            view.findViewById(R.id.item_lamp_edit_remove).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    lamp.remove();
                }
            });
        } else {
            view = inflater.inflate(R.layout.item_lamp, parent, false);
            TextView name = (TextView) view.findViewById(R.id.item_lamp_name);
            name.setText(lamp.getName());
            // An unavailable lamp is dimmed; the colour dot shows only while the lamp is on.
            name.setAlpha(lamp.getState() == LampState.UNAVAILABLE ? 0.5f : 1f);
            View color = view.findViewById(R.id.item_lamp_color);
            color.setBackgroundColor(lamp.getColor());
            color.setVisibility(lamp.getState() == LampState.ON ? View.VISIBLE : View.INVISIBLE);
        }
        return view;
    }
}

/*
 * Lists the solid colors of one scene and opens the settings screen for the row the user picks.
 * onCreate resolves the scene from the id extra, colors the title with the scene's color and hands
 * the scene to a SolidColorsAdapter. The settings screen is started for a result, and when it
 * returns RESULT_OK (its favorite box checked) this screen finishes too. Bulb events and onResume
 * call notifyDataSetChanged so the rows redraw.
 */
package com.symedex.avea.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnItemClick;

import com.symedex.avea.model.BulbInfo;
import com.symedex.avea.model.BulbState;
import com.symedex.avea.model.BulbStatus;
import com.symedex.avea.scenes.Scene;
import com.symedex.avea.scenes.SceneManager;
import com.symedex.avea.ui.adapters.SolidColorsAdapter;
import com.symedex.avea.ui.fragments.NavigationDrawerFragment;
import com.symedex.avea.util.SpanFormatter;
import com.elgato.avea.R;

public class SolidColorsActivity extends BaseLampActivity {

    private static final String ARG_SCENE_ID = "ARG_SCENE_ID";
    /**
     * Used only to recognise the settings screen's result in onActivityResult.
     */
    private static final int SOLID_COLOR_SETTINGS_REQUEST_CODE = 7331;

    @InjectView(R.id.toolbar) Toolbar toolbar;
    @InjectView(R.id.solid_colors_list_view) ListView solidColorsListView;

    private Scene scene;

    private SolidColorsAdapter adapter;

    public static Intent createIntent(Context context, Scene scene) {
        Intent intent = new Intent(context, SolidColorsActivity.class);
        intent.putExtra(ARG_SCENE_ID, scene.getInfo().getId());
        return intent;
    }

    /**
     * Any other request code or result leaves the list open.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The settings screen returns RESULT_OK when the scene is marked as a favorite
        if (requestCode == SOLID_COLOR_SETTINGS_REQUEST_CODE && resultCode ==  RESULT_OK)
            finish();
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_solid_colors);
        ButterKnife.inject(this);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new SolidColorsBackListener(this));
        NavigationDrawerFragment navigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        if (navigationDrawerFragment != null && navigationDrawerFragment.isReady() && !navigationDrawerFragment.isEditing()) {
            navigationDrawerFragment.setUp(R.id.navigation_drawer, null);
            applyActionBarPadding(navigationDrawerFragment.getDrawerView(), true);
        }

        // A missing extra gives -1 as the id passed to getSceneById.
        scene = SceneManager.getInstance().getSceneById(getIntent().getIntExtra(ARG_SCENE_ID, -1));
        // The title takes the scene's own color, unlike the settings screen, which uses white.
        int color = scene.getColor();

        getSupportActionBar().setBackgroundDrawable(null);
        getSupportActionBar().setTitle(SpanFormatter.colorText(color, scene.getInfo().getTitle().toUpperCase()));

        // The adapter is created here, so the event handlers and onResume depend on onCreate
        // having run.
        adapter = new SolidColorsAdapter(this, scene);
        solidColorsListView.setAdapter(adapter);
        applyActionBarPadding(solidColorsListView, false);
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Nulls the toolbar and list fields after the activity is torn down.
        ButterKnife.reset(this);
    }

    /**
     * Each bulb event makes the list redraw its rows with the current bulb data.
     */
    @Override public void onEventMainThread(BulbInfo event) {
        super.onEventMainThread(event);
        adapter.notifyDataSetChanged();
    }

    @Override public void onEventMainThread(BulbStatus event) {
        super.onEventMainThread(event);
        adapter.notifyDataSetChanged();
    }

    @Override public void onEventMainThread(BulbState event) {
        super.onEventMainThread(event);
        adapter.notifyDataSetChanged();
    }

    @Override protected void onResume() {
        super.onResume();
        // Rows are redrawn on return, because bulb state or the scene may have changed on the
        // settings screen.
        adapter.notifyDataSetChanged();
    }

    @OnItemClick(R.id.solid_colors_list_view) void openSolidColorSettings(int position) {
        // The position selects the adapter's scene for that row, and only that scene's id reaches
        // the settings screen.
        startActivityForResult(SolidColorSettingsActivity.createIntent(this, adapter.getScene(position)), SOLID_COLOR_SETTINGS_REQUEST_CODE);
    }
}

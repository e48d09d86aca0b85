/*
 * Shows the scene list as the home screen with a navigation drawer, and opens the settings screen
 * that fits a tapped scene. onCreate injects the views, sets up the drawer and sizes the rows
 * before it attaches the adapter. The bulb and EmptyModel handlers and onResume all redraw the
 * list through that adapter. A sticky SceneHolder, posted when a scene is made a favorite in
 * SceneSettingsActivity, scrolls the list to that scene once and is then removed from the bus.
 */
package com.symedex.avea.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnItemClick;
import butterknife.Optional;

import com.symedex.avea.AveaApplication;
import com.symedex.avea.model.BulbInfo;
import com.symedex.avea.model.BulbState;
import com.symedex.avea.model.BulbStatus;
import com.symedex.avea.model.EmptyModel;
import com.symedex.avea.model.SceneHolder;
import com.symedex.avea.scenes.Scene;
import com.symedex.avea.tracking.EventTracker;
import com.symedex.avea.ui.adapters.ScenesAdapter;
import com.symedex.avea.ui.fragments.NavigationDrawerFragment;
import com.symedex.avea.util.ImageUtils;
import com.elgato.avea.R;

public class MainActivity extends BaseLampActivity {

    @InjectView(R.id.toolbar)
    Toolbar toolbar;

    @Optional
    @InjectView(R.id.drawer_layout)
    DrawerLayout drawerLayout;

    @InjectView(R.id.main_scenes_list_view)
    ListView mainScenesListView;

    private NavigationDrawerFragment navigationDrawerFragment;

    private ScenesAdapter scenesAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ButterKnife.inject(this);
        setSupportActionBar(toolbar);

        // The action bar shows a logo drawable in place of text, so the title is blanked.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.appbar_aveal_logo));
            getSupportActionBar().setTitle("");
        }

        navigationDrawerFragment =
                (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        // drawerLayout comes from an optional injection and may be null here.
        navigationDrawerFragment.setUp(R.id.navigation_drawer, drawerLayout);

        // Row height shares the remaining screen height, capped at the preferred height
        int max = (int) ((ImageUtils.getScreenHeight() - tintManager.getConfig().getStatusBarHeight() - actionBarHeight) / 4.2f);
        // For example, a 1920 px screen with a 75 px status bar and a 168 px action bar gives
        // (1920-75-168)/4.2 = 399 px. If the preferred dimension is 300 px, the cap lowers max to
        // 300.
        if (max > getResources().getDimensionPixelSize(R.dimen.main_scene_preferred_height)) {
            max = getResources().getDimensionPixelSize(R.dimen.main_scene_preferred_height);
        }
        scenesAdapter = new ScenesAdapter(this, max);
        mainScenesListView.setAdapter(scenesAdapter);

        applyActionBarPadding(mainScenesListView, false);
        applyActionBarPadding(navigationDrawerFragment.getDrawerView(), true);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first; only when the drawer is closed can back leave the
        // activity.
        if (navigationDrawerFragment.isDrawerOpen()) {
            navigationDrawerFragment.toggleDrawer();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the injected view references once the activity is torn down.
        ButterKnife.reset(this);
    }

    /**
     * Chooses the screen by the kind of scene: a solid-colors group opens SolidColorsActivity, a
     * single solid color opens SolidColorSettingsActivity, and any other scene opens
     * SceneSettingsActivity.
     */
    @OnItemClick(R.id.main_scenes_list_view)
    void openSceneDetails(int position) {
        final Scene clickedScene = scenesAdapter.getSceneAt(position);
        Intent intent;
        if (!clickedScene.isSolidColorsGroup()) {
            if (!clickedScene.isSolidColor()) {
                intent = SceneSettingsActivity.createIntent(this, clickedScene);
            } else {
                intent = SolidColorSettingsActivity.createIntent(this, clickedScene);
            }
        } else {
            intent = SolidColorsActivity.createIntent(this, clickedScene);
        }
        startActivity(intent);
    }

    /**
     * Each bulb event goes to the base handler first, then the list is redrawn so the rows show
     * the new bulb data.
     */
    @Override
    public void onEventMainThread(BulbInfo event) {
        super.onEventMainThread(event);
        scenesAdapter.notifyDataSetChanged();
    }

    @Override
    public void onEventMainThread(BulbStatus event) {
        super.onEventMainThread(event);
        scenesAdapter.notifyDataSetChanged();
    }

    @Override
    public void onEventMainThread(BulbState event) {
        super.onEventMainThread(event);
        scenesAdapter.notifyDataSetChanged();
    }

    /**
     * Unlike the bulb handlers, this one makes no base-class call and only redraws the list.
     */
    public void onEventMainThread(EmptyModel model) {
        scenesAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventTracker.getInstance().pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws on every return, because the settings screens may have changed scene state while
        // this screen was hidden.
        scenesAdapter.notifyDataSetChanged();

        final SceneHolder sceneHolder =
                AveaApplication.getEventBus().getStickyEvent(SceneHolder.class);
        // setSelection scrolls to the scene's index. Removing the sticky event afterwards stops
        // later resumes from jumping back to it.
        if (sceneHolder != null) {
            mainScenesListView.setSelection(scenesAdapter.indexOf(sceneHolder.getScene()));
            AveaApplication.getEventBus().removeStickyEvent(sceneHolder);
        }
    }
}

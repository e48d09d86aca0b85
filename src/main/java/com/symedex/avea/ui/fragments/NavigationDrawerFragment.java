/*
 * Manages the side drawer that lists saved lamps. setUp wires the drawer layout and toggle and
 * fills a LampsAdapter. Each lamp event received while resumed rebuilds that list from
 * BulbManager's saved bulbs. Lamp rows toggle their lamp, the last row starts WelcomeActivity, the
 * edit container switches the adapter's edit mode, and the support view opens a localized web
 * page. Order matters: onViewCreated injects the views, setUp must follow before any event or
 * click because it creates the adapter, and onResume registers for events before turning lamps on.
 */
package com.symedex.avea.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.OnItemClick;

import com.symedex.avea.AveaApplication;
import com.symedex.avea.ble.AveaDevice;
import com.symedex.avea.ble.BulbManager;
import com.symedex.avea.lamp.LampModel;
import com.symedex.avea.lamp.LampState;
import com.symedex.avea.model.BulbInfo;
import com.symedex.avea.model.BulbState;
import com.symedex.avea.model.BulbStatus;
import com.symedex.avea.model.PlaceholderModel;
import com.symedex.avea.ui.activities.WelcomeActivity;
import com.symedex.avea.ui.adapters.LampsAdapter;
import com.elgato.avea.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Drawer holding the saved lamp list, an edit mode and a support link. Lamp events reach it
 * between the event bus registration in onResume() and the unregistration in onPause().
 */
public class NavigationDrawerFragment extends Fragment {

	/**
	 * Bundle key under which selectedPosition is saved and restored.
	 */
	private static final String STATE_SELECTED_NAVIGATION_DRAWER_POSITION = "selected_navigation_drawer_position";

	ActionBarDrawerToggle drawerToggle;
	private DrawerLayout drawerLayout;
	private View drawerView;

	private LampsAdapter lampsAdapter;

	@InjectView(R.id.navdrawer_lamps_list) ListView mDrawerListView;
	@InjectView(R.id.navdrawer_version) TextView version;
	@InjectView(R.id.navdrawer_lamps_edit) View editButton;
	@InjectView(R.id.navdrawer_lamps_edit_container) View editContainer;
	@InjectView(R.id.navdrawer_lamps_edit_save) View editSaveButton;
	@InjectView(R.id.navdrawer_elgato_support) View supportButton;

	/**
	 * Round-trips through the saved-instance bundle.
	 */
	private int selectedPosition = 0;
	private boolean wasRestored;
	/**
	 * Read from shared preferences in onCreate; when true, setUp does not open the drawer by
	 * itself.
	 */
	boolean drawerLearned;
	boolean editMode = false;

	private ActionBar getActionBar() {
		return ((AppCompatActivity)getActivity()).getSupportActionBar();
	}

	/**
	 * Rebuilds the adapter from scratch, one LampModel per saved bulb. The edit container is shown
	 * only while at least one lamp is saved. With none saved, an active edit mode is switched off
	 * through editLamps so the buttons return to their normal state.
	 */
	private void refreshLamps() {

		List<AveaDevice> savedLamps = BulbManager.getInstance().getSavedBulbs();
		List<LampModel> lamps = new ArrayList<LampModel>();

		for (AveaDevice lamp : savedLamps) {
			lamps.add(new LampModel(lamp));
		}

		lampsAdapter.clear();
		lampsAdapter.addAll(lamps);
		lampsAdapter.notifyDataSetChanged();

		if (lamps.size() > 0) {
			editContainer.setVisibility(View.VISIBLE);
		} else {
			editContainer.setVisibility(View.GONE);
			if (editMode) {
				editLamps();
			}
		}
	}

	/**
	 * Builds a fresh LampModel per saved bulb and calls turnOn on each whose state is not
	 * UNAVAILABLE; the models are not kept.
	 */
	private void connectLamps() {

		List<AveaDevice> savedLamps = BulbManager.getInstance().getSavedBulbs();

		for (AveaDevice lamp : savedLamps) {

			LampModel lampModel = new LampModel(lamp);

			if (lampModel.getState() != LampState.UNAVAILABLE)
				lampModel.turnOn();
		}
	}

	public static void hideKeyboard(Activity context) {
		InputMethodManager inputManager = (InputMethodManager) context
				.getSystemService(Activity.INPUT_METHOD_SERVICE);

		View currentFocusedView = context.getCurrentFocus();

		// With nothing focused, a new View that is not attached to any window supplies the token
		// passed on.
		if (currentFocusedView == null) {
			currentFocusedView = new View(context);
		}

		inputManager.hideSoftInputFromWindow(
				currentFocusedView.getWindowToken(), 0);
	}

	public void closeDrawer(){
		if (drawerLayout != null)
			drawerLayout.closeDrawer(drawerView);
	}

	public void openDrawer(){
		if (drawerLayout != null)
			drawerLayout.openDrawer(drawerView);
	}

	public void toggleDrawer(){
		if (isDrawerOpen()) {
			closeDrawer();
		} else {
			openDrawer();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_navigation_drawer,
				container, false);
	}

	/**
	 * fragmentId names the drawer's view in the activity. With a null drawerLayout, only the
	 * adapter and list are set up, and drawerToggle stays null. Precondition: the host is an
	 * AppCompatActivity with an action bar, and onViewCreated has run, because mDrawerListView and
	 * editContainer are used.
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
		drawerView = getActivity().findViewById(fragmentId);
		if (drawerLayout != null) {
			this.drawerLayout = drawerLayout;
			this.drawerLayout.setDrawerShadow(
					R.drawable.drawer_shadow,
					Gravity.START);
			ActionBar actionBar = getActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);

			drawerToggle = new NavigationDrawerToggle(
					this,
					getActivity(),
					drawerLayout,
					(Toolbar) getActivity().findViewById(R.id.toolbar),
					R.string.navigation_drawer_open,
					R.string.navigation_drawer_close);

			// Opens the drawer on a fresh start for a user who has not learned it yet; a restored
			// fragment does not open it here.
			if (!drawerLearned && !wasRestored) {
					drawerLayout.openDrawer(drawerView);
			}

			// NavigationDrawerRunnable runs later from the drawer layout's message queue, after
			// this method returns.
			drawerLayout.post(new NavigationDrawerRunnable(this));

			drawerLayout.setDrawerListener(drawerToggle);
		}

		lampsAdapter = new LampsAdapter(getActivity());
		refreshLamps();
		mDrawerListView.setAdapter(lampsAdapter);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Once the user has opened the drawer, it no longer opens by itself.
		drawerLearned = PreferenceManager
				.getDefaultSharedPreferences(getActivity()).getBoolean("navigation_drawer_learned", false);
		if (savedInstanceState != null) {
			// Restores the value written in onSaveInstanceState, which defaults to 0.
			selectedPosition = savedInstanceState
					.getInt(STATE_SELECTED_NAVIGATION_DRAWER_POSITION);
			// Marks a restore so that setUp does not open the drawer again.
			wasRestored = true;
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		ButterKnife.inject(this, view);

		version.setText(getResources().getString(R.string.navdrawer_version, "1.10.1084"));
	}

	/**
	 * Returns false until setUp has supplied a drawer layout.
	 */
	public boolean isDrawerOpen() {
		return drawerLayout != null && drawerLayout.isDrawerOpen(drawerView);
	}

	public boolean isReady() {
		return isAdded();
	}

	public boolean isEditing() {
		return editMode;
	}

	public View getDrawerView() {
		return drawerView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		ButterKnife.reset(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_SELECTED_NAVIGATION_DRAWER_POSITION,
				selectedPosition);
	}

	@OnClick(R.id.navdrawer_lamps_edit_container)
	void editLamps() {
		// Each call flips the mode. refreshLamps also calls this to leave edit mode once no lamp
		// is left.
		editMode = !editMode;
		lampsAdapter.setEditMode(editMode);
		lampsAdapter.notifyDataSetChanged();
		if (editMode) {
			editButton.setVisibility(View.GONE);
			editSaveButton.setVisibility(View.VISIBLE);
		} else {
			editButton.setVisibility(View.VISIBLE);
			editSaveButton.setVisibility(View.GONE);
		}
		// The support view is disabled while editing, and leaving edit mode hides the soft
		// keyboard.
		supportButton.setEnabled(!editMode);
		if (!editMode) {
			hideKeyboard(getActivity());
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Forward the new configuration the drawer toggle component.
		drawerToggle.onConfigurationChanged(newConfig);
	}

	public void onEventMainThread(PlaceholderModel placeholder) {
		refreshLamps();

		// At one row or fewer, which is the count at which onItemClick finds no lamp rows, this
		// returns to WelcomeActivity in mode 0 and finishes the current activity.
		if (lampsAdapter.getCount() <= 1) {
			Intent i = new Intent(getActivity(), WelcomeActivity.class);
			i.putExtra("extra_mode", 0);
			getActivity().finish();
			startActivity(i);
		}
	}

	public void onEventMainThread(BulbInfo info) {
		refreshLamps();

		// Removing the handled sticky event keeps registerSticky in a later onResume from
		// delivering this BulbInfo again.
		AveaApplication.getEventBus().removeStickyEvent(info);
	}

	public void onEventMainThread(BulbStatus status) {
		refreshLamps();
	}

	public void onEventMainThread(BulbState state) {
		refreshLamps();

		// As with BulbInfo, the handled sticky state is removed so it is not redelivered on the
		// next resume.
		AveaApplication.getEventBus().removeStickyEvent(state);
	}

	@OnItemClick(R.id.navdrawer_lamps_list)
	void onItemClick(int position) {
		// Every row but the last toggles its lamp, and the last row opens WelcomeActivity unless
		// editing. With 3 rows, rows 0 and 1 toggle lamps and row 2 starts mode 1. With 1 row, row
		// 0 starts mode 0 and finishes the current activity.
		if (position < lampsAdapter.getCount() - 1) {
			LampModel lampModel = lampsAdapter.getItem(position);

			if (lampModel != null)
				lampModel.toggle();

		} else if (position == lampsAdapter.getCount() - 1 && !editMode) {
			Intent i = new Intent(getActivity(), WelcomeActivity.class);
			if (lampsAdapter.getCount() > 1) {
				i.putExtra("extra_mode", 1);
			} else {
				i.putExtra("extra_mode", 0);
				getActivity().finish();
			}
			startActivity(i);
		}
	}

	@OnClick(R.id.navdrawer_elgato_support)
	void openSupport() {

		// The support_url format gets the default locale's language and country codes, for example
		// de and DE for German in Germany.
		Intent i = new Intent(Intent.ACTION_VIEW,
				Uri.parse(getString(R.string.support_url,
						Locale.getDefault().getLanguage(),
						Locale.getDefault().getCountry())));
		try {
			startActivity(i);
		} catch (Exception e) {
			Toast.makeText(getActivity(), "No browser installed", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Lamps are reconnected each time onResume() runs, after registering for events.
		AveaApplication.getEventBus().registerSticky(this);

		connectLamps();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Unregistering here ends event delivery, so the list does not refresh while the fragment
		// is paused.
		AveaApplication.getEventBus().unregister(this);
	}
}

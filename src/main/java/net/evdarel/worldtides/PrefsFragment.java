/*
 * Settings screen that binds two unit radio buttons and a 24-hour toggle to string values in the
 * preferences held by Data.instance(). Each control shows the stored value when the view is built,
 * and writes its new value on every click. A missing key reads as "", which leaves all three
 * controls unchecked.
 */
package net.evdarel.worldtides;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.ToggleButton;

public class PrefsFragment extends MyFragment {

	public static PrefsFragment newInstance(MainActivity activity) {
		PrefsFragment fragment = new PrefsFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_prefs, container,
				false);
	

		final RadioButton meters = (RadioButton) view
				.findViewById(R.id.metersButton);
		meters.setChecked(getPref("Units").equals("Meters"));
		meters.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				setPref("Units", "Meters");

			}
		});

		final RadioButton feet = (RadioButton) view
				.findViewById(R.id.feetButton);
		feet.setChecked(getPref("Units").equals("Feet"));
		feet.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				setPref("Units", "Feet");

			}
		});
		
		final ToggleButton hour24 = (ToggleButton) view
				.findViewById(R.id.hour24Button);
		// Checked only when the stored value is exactly "On".
		hour24.setChecked(getPref("Hour24").equals("On"));
		hour24.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// By the time onClick runs, the button has already toggled, so isChecked gives the
				// new state.
				boolean state = hour24.isChecked();
				setPref("Hour24", state == true ? "On" : "Off");

			}
		});

		return view;
	}

	/**
	 * apply() updates the in-memory preferences at once and writes them to disk in the background.
	 */
	void setPref(String pref, String text) {
		SharedPreferences prefs = Data.instance().preferences;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(pref, text);
		editor.apply();
	}

	/**
	 * Returns "" for an unset key, so the equals calls above get a non-null string when nothing is
	 * stored.
	 */
	String getPref(String pref) {
		SharedPreferences prefs = Data.instance().preferences;
		return prefs.getString(pref, "");
	}

}

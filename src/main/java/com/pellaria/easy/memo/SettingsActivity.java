/*
 * Lets the user pick the memo text colour, background colour and text size, stored in the
 * "setting" preferences. Colours are saved as the decimal string of the ARGB int under "textcolor"
 * and "backcolor", where an empty string means the defaults #263238 and #ffffff; the size is saved
 * under "textsize" as the chosen list text. Each choice is committed as soon as it is made, so the
 * save button only closes the screen. refresh shows the stored values on the two swatches and the
 * spinner, and runs from onStart and after defaults are restored.
 */
package com.pellaria.easy.memo;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import yuku.ambilwarna.AmbilWarnaDialog;

public class SettingsActivity extends AppCompatActivity {
	private LinearLayout settingsll1;
	private LinearLayout settingsll2;
	private Spinner spinner1;

	private SharedPreferences setting;
	private String[] sizes;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		initialize();

	}

	private void initialize() {
		settingsll1 = findViewById(R.id.settingsll1);
		settingsll2 = findViewById(R.id.settingsll2);
		spinner1 = findViewById(R.id.spinner1);
		TextView restoreButton = findViewById(R.id.restoreButton);
		TextView saveButton = findViewById(R.id.btn_save);

		setting = getSharedPreferences("setting", Activity.MODE_PRIVATE);

		// Index 0 is a placeholder that is never stored; the rest are sizes as text, e.g. position
		// 7 is "16".
		sizes = new String[]{"select", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "24", "25", "26", "27", "28",
				"30", "35", "40", "45", "50"};

		ArrayAdapter<String> adapter = new ArrayAdapter<>(
				this,
				android.R.layout.simple_spinner_dropdown_item,
				sizes);
		spinner1.setAdapter(adapter);

		settingsll1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View p1) {
				int defaultColor;
				// The picker opens on the stored colour, or on the default when none is stored.
				if (setting.getString("textcolor", "").equals("")) {
					defaultColor = Color.parseColor("#263238");
				} else {
					defaultColor = Integer.valueOf(setting.getString("textcolor", ""));
				}

				AmbilWarnaDialog dialog = new AmbilWarnaDialog(SettingsActivity.this, defaultColor, new AmbilWarnaDialog.OnAmbilWarnaListener() {

					@Override
					public void onOk(AmbilWarnaDialog dialog, int color) {
						settingsll1.setBackgroundColor(color);
						// The colour int is kept as decimal text: opaque black is stored as
						// "-16777216", which Integer.valueOf reads back to the same int.
						setting.edit().putString("textcolor", String.valueOf(color)).commit();
					}

					@Override
					public void onCancel(AmbilWarnaDialog dialog) {
						//Operation Aborted
					}
				});

				dialog.show();
			}
		});

		settingsll2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View p1) {
				int defaultColor;
				if (setting.getString("backcolor", "").equals("")) {
					defaultColor = Color.parseColor("#ffffff");
				} else {
					defaultColor = Integer.valueOf(setting.getString("backcolor", ""));
				}

				AmbilWarnaDialog dialog = new AmbilWarnaDialog(SettingsActivity.this, defaultColor, new AmbilWarnaDialog.OnAmbilWarnaListener() {

					@Override
					public void onOk(AmbilWarnaDialog dialog, int color) {
						settingsll2.setBackgroundColor(color);
						setting.edit().putString("backcolor", String.valueOf(color)).commit();
					}

					@Override
					public void onCancel(AmbilWarnaDialog dialog) {
						//Operation Aborted
					}
				});

				dialog.show();
			}
		});

		spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> p1, View p2, int position, long p4) {
				// Selecting the placeholder leaves the stored size as it was.
				if (position != 0) {
					setting.edit().putString("textsize", sizes[position]).commit();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> p1) {
			}
		});

		restoreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {

				// Empty colours fall back to the defaults, while the size is set to "16" rather
				// than emptied, so the spinner shows 16 after refresh.
				setting.edit().putString("textcolor", "").commit();
				setting.edit().putString("backcolor", "").commit();
				setting.edit().putString("textsize", "16").commit();
				refresh();
			}
		});

		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}

	@Override
	protected void onStart() {
		// Runs on every return to the screen, so the swatches and spinner match what is stored.
		refresh();
		super.onStart();
	}

	public void refresh() {
		if (setting.getString("textcolor", "").equals("")) {
			settingsll1.setBackgroundColor(Color.parseColor("#263238"));
		} else {
			settingsll1.setBackgroundColor(Integer.valueOf(setting.getString("textcolor", "")));
		}

		if (setting.getString("backcolor", "").equals("")) {
			settingsll2.setBackgroundColor(Color.parseColor("#ffffff"));
		} else {
			settingsll2.setBackgroundColor(Integer.valueOf(setting.getString("backcolor", "")));
		}

		if (setting.getString("textsize", "").equals("")) {
			// With no stored size the spinner shows the placeholder.
			spinner1.setSelection(0);
		} else {
			// A stored size not in the list leaves the spinner where it was.
			for (int i = 0; i < sizes.length; i++) {
				if (sizes[i].equals(setting.getString("textsize", ""))) {
					spinner1.setSelection(i);
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar's up arrow acts as the back button.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}
}

/*
 * Robolectric tests of SettingsActivity, which keeps text colour, background colour and text size
 * as strings in the "setting" preferences, with colours as decimal ARGB ints. The tests pick
 * colours through the picker dialog, set the size spinner and press restore. They then check what
 * was stored and what the swatches, the spinner and MainActivity's list rows show.
 */
package com.pellaria.easy.memo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	private final SharedPreferences setting = RuntimeEnvironment.getApplication().getSharedPreferences("setting", Context.MODE_PRIVATE);

	/**
	 * Swatches carry their colour as a ColorDrawable background; any other background makes the
	 * cast throw.
	 */
	private static int colour(View swatch) {
		return ((ColorDrawable) swatch.getBackground()).getColor();
	}

	/** Drags the picker's hue bar halfway down, then presses OK. */
	static void pickColour() {
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		View hue = picker.findViewById(yuku.ambilwarna.R.id.ambilwarna_viewHue);
		hue.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, hue.getMeasuredHeight() / 2f, 0));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void pickedColoursAreStoredAndShownInTheList() {
		MainActivityTest.store("a");
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		View text = activity.findViewById(R.id.settingsll1);
		View back = activity.findViewById(R.id.settingsll2);
		text.performClick();
		pickColour();
		back.performClick();
		pickColour();
		// parseInt throws on the "" default, so this also fails if no text colour was stored.
		int textColour = Integer.parseInt(setting.getString("textcolor", ""));
		assertNotEquals(Color.parseColor("#263238"), textColour);
		assertEquals(textColour, colour(text));
		assertEquals(Integer.parseInt(setting.getString("backcolor", "")), colour(back));

		// A fresh MainActivity reads the same preferences, so its first list row shows the picked
		// colours.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = main.findViewById(R.id.listview1);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(textColour, ((TextView) row.findViewById(R.id.textview1)).getCurrentTextColor());
		assertEquals(colour(back), colour(row.findViewById(R.id.linear1)));
	}

	@Test
	public void chosenSizeIsStoredButNotThePlaceholder() {
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		Spinner spinner = activity.findViewById(R.id.spinner1);
		// Spinner position 20 holds "30", which gets stored; position 0 is a placeholder, and
		// selecting it leaves "30" in place.
		spinner.setSelection(20);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("30", setting.getString("textsize", ""));
		spinner.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("30", setting.getString("textsize", ""));
	}

	@Test
	public void reopeningShowsStoredValuesAndRestoreResetsThem() {
		// -65536 and -16711936 are Color.RED and Color.GREEN as ints.
		setting.edit().putString("textcolor", "-65536").putString("backcolor", "-16711936").putString("textsize", "45").commit();
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		Spinner spinner = activity.findViewById(R.id.spinner1);
		assertEquals(Color.RED, colour(activity.findViewById(R.id.settingsll1)));
		assertEquals(Color.GREEN, colour(activity.findViewById(R.id.settingsll2)));
		assertEquals("45", spinner.getSelectedItem());

		activity.findViewById(R.id.restoreButton).performClick();
		// Restore empties both colour keys and sets the size to 16; a removed key would read as
		// "x", so "||16" shows both colours are "" and the size is "16".
		assertEquals("||16", setting.getString("textcolor", "x") + "|" + setting.getString("backcolor", "x") + "|" + setting.getString("textsize", ""));
		assertEquals(Color.parseColor("#263238"), colour(activity.findViewById(R.id.settingsll1)));
		assertEquals(Color.WHITE, colour(activity.findViewById(R.id.settingsll2)));
		assertEquals("16", spinner.getSelectedItem());
	}

	@Test
	public void saveAndUpArrowCloseTheScreen() {
		SettingsActivity saved = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		saved.findViewById(R.id.btn_save).performClick();
		assertTrue(saved.isFinishing());
		SettingsActivity up = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		shadowOf(up).clickMenuItem(android.R.id.home);
		assertTrue(up.isFinishing());
	}
}

/*
 * Checks that the info menu item of MainActivity starts InfoActivity, and that the started screen
 * shows the app name and the info text.
 */
package com.pellaria.easy.memo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {

	@Test
	public void opensFromMenuAndShowsItsText() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.info);
		InfoActivity info = Robolectric.buildActivity(InfoActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// The content view's first child is the root of the info layout, whose first two children
		// are read as the name and text TextViews.
		ViewGroup page = (ViewGroup) ((ViewGroup) info.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(info.getString(R.string.app_name), ((TextView) page.getChildAt(0)).getText().toString());
		assertEquals(info.getString(R.string.info_text), ((TextView) page.getChildAt(1)).getText().toString());
	}
}

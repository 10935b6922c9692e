/*
 * Asks the package manager for the app's launch intent, loads the class it names and starts it as
 * an Activity. It then checks that the activity is MainActivity with its list and linear11 visible
 * and a backup item in its options menu.
 */
package com.pellaria.easy.memo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as a launcher does: the manifest's launcher activity, with its list and its
 * action-bar menu.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherStartsMainActivityWithListAndMenu() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.pellaria.easy.memo");
		// A missing launcher entry fails here instead of as a null pointer in getComponent;
		// asSubclass below throws if the named class is not an Activity.
		assertNotNull(launch);
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		assertEquals(MainActivity.class, activity.getClass());
		ListView list = activity.findViewById(R.id.listview1);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.linear11).getVisibility());
		assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.backup));
	}
}

/*
 * Robolectric tests of FilesActivity. One test puts two empty files in MMemo, then checks the
 * sorted list, the view intent for the tapped PDF and the toast when no app can open a file. The
 * other checks that the list is empty when the folder does not exist yet.
 */
package com.pellaria.easy.memo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FilesActivityTest {

	@Before
	public void setUp() {
		// Uris built here must resolve against this test's external files folder, not a root
		// cached by an earlier test.
		MainActivityTest.forgetFileProviderRoots();
	}

	@Test
	public void listsSavedFilesAndOpensTheOneTapped() throws Exception {
		File folder = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "MMemo");
		folder.mkdirs();
		new File(folder, "memobackup.json").createNewFile();
		new File(folder, "a.pdf").createNewFile();
		FilesActivity activity = Robolectric.buildActivity(FilesActivity.class).setup().get();
		ListView list = activity.findViewById(R.id.files_list);
		assertEquals(2, list.getAdapter().getCount());
		// The files are created as memobackup.json then a.pdf, and folder.list gives no order, so
		// these positions hold only because the activity sorts the names.
		assertEquals("a.pdf", list.getAdapter().getItem(0));
		assertEquals("memobackup.json", list.getAdapter().getItem(1));

		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("content://com.pellaria.easy.memo.provider/files/MMemo/a.pdf", open.getData().toString());
		assertEquals("application/pdf", open.getType());
		assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

		// checkActivities(true) makes startActivity throw ActivityNotFoundException for intents
		// that no registered activity handles, which drives the toast branch.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		assertEquals(activity.getString(R.string.no_app_found), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void opensEmptyBeforeAnythingIsSaved() {
		FilesActivity activity = Robolectric.buildActivity(FilesActivity.class).setup().get();
		assertEquals(0, ((ListView) activity.findViewById(R.id.files_list)).getAdapter().getCount());
	}
}

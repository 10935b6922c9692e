/*
 * Robolectric tests of MainActivity's memo list, which lives in preferences "memo" as contents
 * under key k, title under "mk" and date under "nk" for k from 1 upward. Helpers seed that store,
 * start the activity and let the main looper run, read titles back from the adapter or from
 * preferences, and drive the long-press popup menu. The tests cover order and colours, search, the
 * three ways to delete, copy, share, duplicate, backup and restore, and the menu items that open
 * other screens.
 */
package com.pellaria.easy.memo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private SharedPreferences memo;
	private MainActivity activity;
	private ListView list;

	@Before
	public void setUp() {
		memo = RuntimeEnvironment.getApplication().getSharedPreferences("memo", Context.MODE_PRIVATE);
		forgetFileProviderRoots();
	}

	/**
	 * FileProvider caches its roots statically, while each test has its own external files folder.
	 */
	static void forgetFileProviderRoots() {
		((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
	}

	/** Stores memos 1..n with the given titles, contents "text <title>" and dates on day k. */
	static void store(String... titles) {
		SharedPreferences.Editor editor = RuntimeEnvironment.getApplication().getSharedPreferences("memo", Context.MODE_PRIVATE).edit();
		for (int k = 1; k <= titles.length; k++) {
			// store("a", "b") writes 1="text a", m1="a", n1="01 Dec 2026 10:00" and 2="text b",
			// m2="b", n2="02 Dec 2026 10:00".
			editor.putString("" + k, "text " + titles[k - 1]).putString("m" + k, titles[k - 1]).putString("n" + k, "0" + k + " Dec 2026 10:00");
		}
		editor.commit();
	}

	private void start() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		list = activity.findViewById(R.id.listview1);
		// Runs what was posted to the main looper during setup, so list rows exist before tests
		// fetch them with getChildAt.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
	}

	private String title(int position) {
		// getView with a null convertView builds a fresh row, so this reads the adapter's data
		// even for rows that are not laid out.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.textview1)).getText().toString();
	}

	/** The stored titles, key 1 first, up to the first empty contents. */
	private String stored() {
		StringBuilder titles = new StringBuilder();
		// Stops at the first key with empty contents, the end-of-list rule NewMemoActivity also
		// relies on; after b is deleted from a, b, c, keys 1 and 2 are read and "a c" is returned.
		for (int k = 1; !memo.getString("" + k, "").isEmpty(); k++) {
			titles.append(memo.getString("m" + k, "")).append(' ');
		}
		return titles.toString().trim();
	}

	/** Long-presses the row at position and picks the popup item with that id. */
	private void longPress(int position, int itemId) {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		View row = list.getChildAt(position);
		// The row passed in comes from getChildAt, so it must already be laid out, which the idle
		// above allows; position is also passed as the id.
		list.getOnItemLongClickListener().onItemLongClick(list, row, position, position);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView items = find(popup.getContentView(), ListView.class);
		// The popup content holds a ListView of MenuItems; the item with a matching id is clicked,
		// and if none matches nothing happens.
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (((android.view.MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId) {
				items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
			}
		}
	}

	/** The first view of that kind in the tree under view. */
	static <T> T find(View view, Class<T> kind) {
		// Depth-first: the view itself is tested before its children, and null comes back when
		// nothing in the tree matches.
		if (kind.isInstance(view)) {
			return kind.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), kind);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void listShowsNewestFirstInStoredColours() {
		store("first", "second");
		// Colours are stored as decimal strings of signed ARGB ints, so -16776961 and -256 must
		// read back as 0xFF0000FF and 0xFFFFFF00.
		RuntimeEnvironment.getApplication().getSharedPreferences("setting", Context.MODE_PRIVATE).edit()
				.putString("textcolor", "-16776961").putString("backcolor", "-256").commit();
		start();
		View row = list.getAdapter().getView(0, null, list);
		// Rows run newest first, so memo 2 is row 0; the title line is "k. title" and the second
		// line joins the date, cut to day, month and year, to the contents.
		assertEquals("2. second", ((TextView) row.findViewById(R.id.textview1)).getText().toString());
		assertEquals("02 Dec 2026: text second", ((TextView) row.findViewById(R.id.textview2)).getText().toString());
		assertEquals(0xFF0000FF, ((TextView) row.findViewById(R.id.textview1)).getCurrentTextColor());
		assertEquals(0xFFFFFF00, ((ColorDrawable) row.findViewById(R.id.linear1).getBackground()).getColor());
		assertEquals("1. first", title(1));
		// linear11 is hidden once memos exist; the next test finds the empty-list text in
		// textview11 when there are none.
		assertEquals(View.GONE, activity.findViewById(R.id.linear11).getVisibility());
	}

	@Test
	public void emptyListShowsMainpageAndLinkOpensVideo() {
		start();
		assertTrue(((TextView) activity.findViewById(R.id.textview11)).getText().toString().startsWith("No memos yet"));
		// Tapping the link text must start a view intent for a fixed video address.
		activity.findViewById(R.id.textview12).performClick();
		assertEquals(Uri.parse("https://youtu.be/a8gP8eyw2Uw"), shadowOf(activity).getNextStartedActivity().getData());
	}

	@Test
	public void searchMatchesTitleOrContentsInAnyCase() {
		store("Apple", "pear", "grape");
		start();
		// The search box is the action view of the options menu item at index 6.
		SearchView search = (SearchView) shadowOf(activity).getOptionsMenu().getItem(6).getActionView();
		// Matching ignores case and looks at titles: "AP" hits Apple and grape but not pear, and
		// the hits keep their newest-first order and their own numbers.
		search.setQuery("AP", false);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("3. grape", title(0));
		assertEquals("1. Apple", title(1));
		// "text pe" matches only the contents "text pear", so contents are searched as well as
		// titles.
		search.setQuery("text pe", false);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("2. pear", title(0));
	}

	@Test
	public void longPressDeleteShiftsLaterMemos() {
		store("a", "b", "c");
		start();
		// Row 1 of a, b, c is memo b; deleting it moves c down to key 2, and key 3 no longer holds
		// contents.
		longPress(1, R.id.main_delete);
		assertEquals("a c", stored());
		assertEquals(2, list.getAdapter().getCount());
	}

	@Test
	public void deleteFromFilteredListShiftsEveryStoredMemo() {
		store("ka", "b", "kc", "d", "e");
		start();
		((SearchView) shadowOf(activity).getOptionsMenu().getItem(6).getActionView()).setQuery("k", false);
		// Row 1 of the filtered list is stored memo 1, so that is the one deleted; each later memo
		// moves down one key and key 5 is emptied.
		longPress(1, R.id.main_delete);
		assertEquals("b kc d e", stored());
		assertEquals("", memo.getString("5", ""));
	}

	@Test
	public void deleteModeIconDeletesAndTapLeavesMode() {
		store("a", "b", "c");
		start();
		// Delete mode shows an icon on the rows; tapping row 0's icon deletes the newest memo, c.
		shadowOf(activity).clickMenuItem(R.id.delete);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		View icon = list.getChildAt(0).findViewById(R.id.lmapimage1);
		assertEquals(View.VISIBLE, icon.getVisibility());
		icon.performClick();
		assertEquals("a b", stored());
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		// In delete mode a row tap only leaves the mode: the icons hide and no editor is started.
		list.performItemClick(list.getChildAt(0), 0, 0);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.lmapimage1).getVisibility());
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void copyShareAndCreateCopy() {
		store("a", "b");
		start();
		// Row 1 is memo a, whose contents are copied to the clipboard with a toast.
		longPress(1, R.id.main_copy_clipboard);
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("text a", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals(activity.getString(R.string.copied), ShadowToast.getTextOfLatestToast());

		longPress(0, R.id.main_share);
		// Share starts a chooser whose EXTRA_INTENT is ACTION_SEND with the title as subject and
		// the contents as text.
		Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertEquals("b", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("text b", share.getStringExtra(Intent.EXTRA_TEXT));

		// Create copy appends memo a again at the next free key, 3, so it becomes the newest row,
		// "3. a".
		longPress(1, R.id.main_create_copy);
		assertEquals("a b a", stored());
		assertEquals("3. a", title(0));
	}

	@Test
	public void backupThenRestoreAppendsMemos() throws Exception {
		store("a", "b");
		start();
		Thread.sleep(200); // refresh builds the backup list on a background thread
		shadowOf(activity).clickMenuItem(R.id.backup);
		// Each backup entry carries the title as "data", the contents as "content" and the date
		// cut to day, month and year as "date".
		File backup = new File(activity.getExternalFilesDir(null), "MMemo/memobackup.json");
		String json = new String(Files.readAllBytes(backup.toPath()));
		assertTrue(json, json.contains("\"data\":\"b\"") && json.contains("\"content\":\"text a\"") && json.contains("\"date\":\"01 Dec 2026\""));
		// After writing, backup shares the file through its FileProvider Uri inside a chooser.
		Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("content://com.pellaria.easy.memo.provider/files/MMemo/memobackup.json",
				share.getParcelableExtra(Intent.EXTRA_STREAM).toString());

		shadowOf(activity).clickMenuItem(R.id.restore);
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("*/*", pick.getType()); // the backup may be typed as JSON
		// Restoring the file just written appends its two memos at keys 3 and 4 instead of
		// replacing the stored ones.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(backup)));
		assertEquals("a b a b", stored());
		assertEquals("4. b", title(0));
	}

	@Test
	public void restoreRefusesFileOfOtherName() throws Exception {
		store("a");
		start();
		// A file named memo.txt is refused with a toast even though "[]" is a valid empty JSON
		// array, and the stored memo is left as it was.
		File other = new File(activity.getExternalFilesDir(null), "memo.txt");
		Files.write(other.toPath(), "[]".getBytes());
		shadowOf(activity).clickMenuItem(R.id.restore);
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(other)));
		assertEquals(activity.getString(R.string.unsupported_format), ShadowToast.getTextOfLatestToast());
		assertEquals("a", stored());
	}

	@Test
	public void menuOpensInfoFilesAndSettings() {
		start();
		int[] items = {R.id.info, R.id.files, R.id.settings};
		Class<?>[] screens = {InfoActivity.class, FilesActivity.class, SettingsActivity.class};
		// getNextStartedActivity consumes each intent, so each check sees only the screen started
		// by its own click.
		for (int i = 0; i < items.length; i++) {
			shadowOf(activity).clickMenuItem(items[i]);
			assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}
	}
}

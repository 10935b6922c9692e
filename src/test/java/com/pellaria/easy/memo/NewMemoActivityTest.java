/*
 * Robolectric tests of NewMemoActivity opened the way MainActivity opens it: a new memo from the
 * floating button, an edit from a list tap, the refusal of empty contents, the stored text size,
 * and the PDF and styled-view buttons. Results are read from preferences "memo" or from the
 * screens the editor starts.
 */
package com.pellaria.easy.memo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class NewMemoActivityTest {
	private final SharedPreferences memo = RuntimeEnvironment.getApplication().getSharedPreferences("memo", Context.MODE_PRIVATE);

	/** Opens the editor the way MainActivity started it. */
	private NewMemoActivity editor(MainActivity main) {
		// The editor is built from the very intent MainActivity started, which also checks its
		// target; which memo to edit reaches the editor through "a" in preferences "number", not
		// through intent extras.
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(NewMemoActivity.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(NewMemoActivity.class, started).setup().get();
	}

	private static void type(NewMemoActivity editor, String title, String contents) {
		((EditText) editor.findViewById(R.id.newmemo_title)).setText(title);
		((EditText) editor.findViewById(R.id.newmemo_contents)).setText(contents);
	}

	@Test
	public void newMemoShowsAtTopOfList() {
		// With one memo stored, the new memo takes the first free key, 2, and shows as "2. fresh".
		MainActivityTest.store("old");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		main.findViewById(R.id._fab).performClick();
		NewMemoActivity editor = editor(main);
		type(editor, "fresh", "new words");
		editor.findViewById(R.id.newmemo_save).performClick();
		assertTrue(editor.isFinishing());
		// Walking MainActivity from pause back to resume mimics returning from the editor, after
		// which the list must show the saved memo.
		controller.pause().stop().restart().start().resume();
		ListView list = main.findViewById(R.id.listview1);
		android.view.View row = list.getAdapter().getView(0, null, list);
		assertEquals("2. fresh", ((TextView) row.findViewById(R.id.textview1)).getText().toString());
		// The row shows the save date cut to day, month and year in English, so the expected text
		// is today's date in that form.
		String today = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).format(new Date());
		assertEquals(today + ": new words", ((TextView) row.findViewById(R.id.textview2)).getText().toString());
	}

	@Test
	public void editingMemoTwoChangesItAlone() {
		MainActivityTest.store("a", "b", "c");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = main.findViewById(R.id.listview1);
		// Rows run newest first, so tapping row 1 of a, b, c opens memo 2, b.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		NewMemoActivity editor = editor(main);
		assertEquals("b", ((EditText) editor.findViewById(R.id.newmemo_title)).getText().toString());
		assertEquals("text b", ((EditText) editor.findViewById(R.id.newmemo_contents)).getText().toString());
		type(editor, "B", "changed");
		editor.findViewById(R.id.newmemo_save).performClick();
		// Only key 2 changes: keys 1 and 3 keep their contents, key 4 stays empty so no memo was
		// added, and memo 1 keeps its seeded date.
		assertEquals("text a|changed|text c|", memo.getString("1", "") + "|" + memo.getString("2", "") + "|" + memo.getString("3", "") + "|" + memo.getString("4", ""));
		assertEquals("a B c", memo.getString("m1", "") + " " + memo.getString("m2", "") + " " + memo.getString("m3", ""));
		assertEquals("01 Dec 2026 10:00", memo.getString("n1", ""));
	}

	@Test
	public void emptyContentsAreNotSaved() {
		// Without MainActivity, "a" in "number" is empty, so this opens as a new memo.
		NewMemoActivity editor = Robolectric.buildActivity(NewMemoActivity.class).setup().get();
		type(editor, "title only", "");
		editor.findViewById(R.id.newmemo_save).performClick();
		assertEquals(editor.getString(R.string.empty_memo), ShadowToast.getTextOfLatestToast());
		assertFalse(editor.isFinishing());
		// Empty contents keep the editor open and write nothing at all to "memo".
		assertTrue(memo.getAll().isEmpty());
	}

	@Test
	public void storedTextSizeShowsInContents() {
		// The size is stored as a string and applied with setTextSize in sp; with Robolectric's
		// default density, 30 sp reads back as 30 px.
		RuntimeEnvironment.getApplication().getSharedPreferences("setting", Context.MODE_PRIVATE).edit().putString("textsize", "30").commit();
		NewMemoActivity editor = Robolectric.buildActivity(NewMemoActivity.class).setup().get();
		assertEquals(30f, ((EditText) editor.findViewById(R.id.newmemo_contents)).getTextSize(), 0.01f);
	}

	@Test
	public void pdfAndStyledViewOpenOnEditorsText() {
		NewMemoActivity editor = Robolectric.buildActivity(NewMemoActivity.class).setup().get();
		type(editor, "Plan", "Buy milk");
		// PDF hands the text over through preferences "number" as text1 and text2, and the
		// preview's first page shows the contents after two blank lines.
		editor.findViewById(R.id.newmemo_pdf).performClick();
		Intent pdf = shadowOf(editor).getNextStartedActivity();
		PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, pdf).setup().get();
		assertEquals("\n\nBuy milk", ((TextView) preview.findViewById(R.id.pTextView2)).getText().toString());
		assertEquals("Plan", RuntimeEnvironment.getApplication().getSharedPreferences("number", Context.MODE_PRIVATE).getString("text1", ""));

		// The styled view gets the title and contents as intent extras instead.
		editor.findViewById(R.id.newmemo_styled).performClick();
		Intent styled = shadowOf(editor).getNextStartedActivity();
		ReadtextActivity readtext = Robolectric.buildActivity(ReadtextActivity.class, styled).setup().get();
		assertEquals("Plan", ((TextView) readtext.findViewById(R.id.readtext_title)).getText().toString());
		assertEquals("Buy milk", ((TextView) readtext.findViewById(R.id.textview1)).getText().toString());
	}
}

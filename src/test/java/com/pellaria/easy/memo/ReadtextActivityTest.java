/*
 * Robolectric tests that open ReadtextActivity with a title, the fixed memo text and a saved style
 * list, then select character ranges in its text view and click its tool views. After each step
 * they check the spans on the shown text and the "stylejson" string the activity keeps in the
 * "number" preferences. Most tests go through open, apply and spans: open replaces the activity
 * and text fields, apply selects, clicks and lets the main looper run, and spans reports what got
 * styled. Other tests drive the colour pickers, the size grid, the image pick, the style-removal
 * dialog, PDF export and the menu views.
 */
package com.pellaria.easy.memo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.BulletSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ReadtextActivityTest {
	/**
	 * Offsets used below: "Buy" is 0-3, "milk" 4-8, the newline sits at 8, "and" is 9-12, "bread"
	 * 13-18, "to" 19-21 and "day" 21-24, 24 characters in all.
	 */
	private static final String TEXT = "Buy milk\nand bread today";
	/**
	 * The activity writes its style list here as "stylejson", and one test seeds the picker's
	 * "color" here; tests read it after each action to check what was saved.
	 */
	private final SharedPreferences pos = RuntimeEnvironment.getApplication().getSharedPreferences("number", Context.MODE_PRIVATE);
	private ReadtextActivity activity;
	private TextView text;

	@Before
	public void setUp() {
		MainActivityTest.forgetFileProviderRoots();
	}

	/**
	 * Each call builds a fresh activity through create, start and resume and repoints activity and
	 * text, so later helpers act on the new screen; format carries the JSON style list to restore,
	 * or "" for none.
	 */
	private void open(String format) {
		Intent intent = new Intent().putExtra("title", "Shopping").putExtra("text", TEXT).putExtra("format", format);
		activity = Robolectric.buildActivity(ReadtextActivity.class, intent).setup().get();
		text = activity.findViewById(R.id.textview1);
	}

	private void apply(int tool, int start, int end) {
		// The selection is set on the shown Spannable itself because the tools style whatever
		// range the text view has selected; a start equal to the end makes an empty selection.
		Selection.setSelection((Spannable) text.getText(), start, end);
		activity.findViewById(tool).performClick();
		// Idling the main looper runs work posted by the click, so dialogs and saved styles are in
		// place before any assert.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The ranges of the shown spans of that kind, as "start-end" joined by spaces. */
	private String spans(Class<?> kind) {
		Spanned shown = (Spanned) text.getText();
		StringBuilder ranges = new StringBuilder();
		// Spans come in the order getSpans gives them; with none the result is "", and two spans
		// give for example "0-3 4-8" once the leading space is trimmed.
		for (Object span : shown.getSpans(0, shown.length(), kind)) {
			ranges.append(' ').append(shown.getSpanStart(span)).append('-').append(shown.getSpanEnd(span));
		}
		return ranges.toString().trim();
	}

	/**
	 * Casts the latest dialog to the androidx AlertDialog, so it throws ClassCastException on the
	 * colour picker, which pickerOk reads as a platform AlertDialog instead.
	 */
	private static void press(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Presses OK in the colour picker, on the colour it opened with. */
	private static void pickerOk() {
		// The first idle lets the picker's dialog come up before its button is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void opensWithSavedStylesAndDropsStaleOnes() {
		// The italic entry says 4-8 holds "eggs", but the text there is "milk", so it is dropped
		// from both the spans and the saved list; "Buy" at 0-3 matches and stays. Start and end
		// are given as decimals.
		open("[{\"style\":\"bold\",\"start\":0.0,\"end\":3.0,\"selection\":\"Buy\"},"
				+ "{\"style\":\"italic\",\"start\":4.0,\"end\":8.0,\"selection\":\"eggs\"}]");
		assertEquals("Shopping", ((TextView) activity.findViewById(R.id.readtext_title)).getText().toString());
		assertEquals(TEXT, text.getText().toString());
		assertEquals("0-3", spans(StyleSpan.class));
		assertFalse(pos.getString("stylejson", "").contains("italic"));
		assertTrue(pos.getString("stylejson", "").contains("bold"));
	}

	@Test
	public void toolsStyleTheSelectionAndStylesComeBack() {
		open("");
		// tools, kinds, ranges and expected are parallel arrays: step i selects ranges[i], clicks
		// tools[i] and compares all spans of kinds[i]. So expected grows as one kind gains ranges;
		// for example the second StyleSpan tool turns "0-3" into "0-3 4-8".
		int[] tools = {R.id.imageview1, R.id.imageview2, R.id.imageview_underline, R.id.imageview_strike, R.id.imageview_super,
				R.id.imageview_subscript, R.id.image_alleft, R.id.image_alcenter, R.id.image_alright};
		Class<?>[] kinds = {StyleSpan.class, StyleSpan.class, UnderlineSpan.class, StrikethroughSpan.class, SuperscriptSpan.class,
				SubscriptSpan.class, AlignmentSpan.class, AlignmentSpan.class, AlignmentSpan.class};
		String[] expected = {"0-3", "0-3 4-8", "9-12", "13-18", "19-21", "21-24", "0-3", "0-3 4-8", "0-3 4-8 9-12"};
		int[][] ranges = {{0, 3}, {4, 8}, {9, 12}, {13, 18}, {19, 21}, {21, 24}, {0, 3}, {4, 8}, {9, 12}};
		for (int i = 0; i < tools.length; i++) {
			apply(tools[i], ranges[i][0], ranges[i][1]);
			assertEquals(expected[i], spans(kinds[i]));
		}
		Spanned shown = (Spanned) text.getText();
		assertEquals(Typeface.BOLD, shown.getSpans(0, 3, StyleSpan.class)[0].getStyle());
		assertEquals(Typeface.ITALIC, shown.getSpans(5, 7, StyleSpan.class)[0].getStyle());
		assertEquals(Layout.Alignment.ALIGN_CENTER, shown.getSpans(5, 7, AlignmentSpan.class)[0].getAlignment());
		// The right-align tool gives ALIGN_OPPOSITE; the lookups at 5-7 and 10-11 each land on the
		// single span inside "milk" and "and".
		assertEquals(Layout.Alignment.ALIGN_OPPOSITE, shown.getSpans(10, 11, AlignmentSpan.class)[0].getAlignment());

		// Seeds the stored colour as blue, so the text-colour picker opens on it and OK keeps it;
		// the highlight below still comes out yellow, so that picker does not open on this value.
		pos.edit().putString("color", String.valueOf(Color.BLUE)).commit();
		apply(R.id.imageview3, 0, 8);
		pickerOk();
		apply(R.id.imageview4, 4, 8);
		pickerOk();
		// Bullets go on each line's part of the selection, so 4-12 across the newline gives 4-8
		// and 9-12.
		apply(R.id.imageview5, 4, 12);
		apply(R.id.imageview6, 13, 18);
		// Clicks item 2 of the size grid in the latest dialog, which the asserts below show puts
		// size 30 on "bread".
		GridView sizes = MainActivityTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), GridView.class);
		sizes.performItemClick(sizes.getAdapter().getView(2, null, sizes), 2, 2);
		shown = (Spanned) text.getText();
		assertEquals(Color.BLUE, shown.getSpans(0, 8, ForegroundColorSpan.class)[0].getForegroundColor());
		assertEquals(Color.YELLOW, shown.getSpans(4, 8, BackgroundColorSpan.class)[0].getBackgroundColor());
		assertEquals("4-8 9-12", spans(BulletSpan.class));
		assertEquals(30, shown.getSpans(13, 18, AbsoluteSizeSpan.class)[0].getSize());
		assertEquals("13-18", spans(AbsoluteSizeSpan.class));

		// Reopening with the saved list checks that every kind written above comes back on the
		// same ranges.
		open(pos.getString("stylejson", ""));
		assertEquals("0-3 4-8", spans(StyleSpan.class));
		assertEquals("0-3 4-8 9-12", spans(AlignmentSpan.class));
		assertEquals("4-8 9-12", spans(BulletSpan.class));
		assertEquals("0-8", spans(ForegroundColorSpan.class));
		assertEquals("4-8", spans(BackgroundColorSpan.class));
		assertEquals("13-18", spans(AbsoluteSizeSpan.class));
		assertEquals("19-21", spans(SuperscriptSpan.class));
	}

	@Test
	public void nothingSelectedAsksForASelection() {
		open("");
		// An empty selection at 3 styles nothing: a toast asks for a selection, and the saved list
		// stays an empty JSON array.
		apply(R.id.imageview1, 3, 3);
		assertEquals(activity.getString(R.string.select_text_then_click), ShadowToast.getTextOfLatestToast());
		assertEquals("[]", pos.getString("stylejson", ""));
		// The image tool with no selection shows an explanation dialog instead of starting a pick.
		apply(R.id.image_imagespan, 3, 3);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(activity.getString(R.string.how_to_add_image),
				((TextView) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
	}

	@Test
	public void overlappingRangesOfOneStyleMerge() {
		open("");
		// Italic goes on 0-3, then bold on 4-8 and 6-12; the two bold ranges overlap and join into
		// one span 4-12, while italic stays apart as a different style.
		apply(R.id.imageview2, 0, 3);
		apply(R.id.imageview1, 4, 8);
		apply(R.id.imageview1, 6, 12);
		assertEquals("0-3 4-12", spans(StyleSpan.class));
		assertEquals(Typeface.BOLD, ((Spanned) text.getText()).getSpans(10, 11, StyleSpan.class)[0].getStyle());
		// Bolding 5-7, inside 4-12, adds no span; the saved selection text is "milk\nand", the
		// text at 4-12 with its newline escaped in the JSON.
		apply(R.id.imageview1, 5, 7);
		assertEquals("0-3 4-12", spans(StyleSpan.class));
		assertTrue(pos.getString("stylejson", "").contains("\"selection\":\"milk\\nand\""));
	}

	@Test
	public void bulletsMarkEachSelectedLineEvenRepeatedOrEmptyOnes() {
		// In "ab\n\nab\ncd" the lines are 0-2, the empty 3-3, 4-6 and 7-9; all four get a bullet,
		// including the repeated "ab" and the zero-length empty line. No title or format extra is
		// given.
		activity = Robolectric.buildActivity(ReadtextActivity.class, new Intent().putExtra("text", "ab\n\nab\ncd")).setup().get();
		text = activity.findViewById(R.id.textview1);
		apply(R.id.imageview5, 0, 9);
		assertEquals("0-2 3-3 4-6 7-9", spans(BulletSpan.class));
	}

	@Test
	public void pickedImageIsCopiedAndDrawnInPlace() throws Exception {
		open("");
		apply(R.id.image_imagespan, 4, 8);
		// With 4-8 selected, the image tool starts an activity for result that asks for any image
		// type.
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("image/*", pick.getType());
		File picked = new File(activity.getCacheDir(), "photo.png");
		// Writes a real 4x4 PNG to the cache and returns its file URI as the picked result.
		try (FileOutputStream out = new FileOutputStream(picked)) {
			Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		// The activity copies the pick into Images under its external files folder: exactly one
		// file with the same byte length, shown as an ImageSpan over the selection and named in
		// the saved list.
		File[] copies = new File(activity.getExternalFilesDir(null), "Images").listFiles();
		assertEquals(1, copies.length);
		assertEquals(picked.length(), copies[0].length());
		assertEquals("4-8", spans(ImageSpan.class));
		assertTrue(pos.getString("stylejson", "").contains(copies[0].getName()));
	}

	@Test
	public void removeAllStylesOrChosenOnes() {
		open("");
		apply(R.id.imageview1, 0, 3);
		apply(R.id.imageview_underline, 4, 8);
		apply(R.id.imageview_strike, 9, 12);
		// The remove tool opens a dialog; its negative button leads to a list with one row per
		// applied style, three here.
		apply(R.id.imageview7, 0, 0);
		press(DialogInterface.BUTTON_NEGATIVE);
		ListView chosen = MainActivityTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
		assertEquals(3, chosen.getAdapter().getCount());
		// Marks row 1, which the asserts show is the underline, so the positive button then
		// removes only that style.
		chosen.getAdapter().getView(1, null, chosen).findViewById(R.id.dialoglistitemImageView1).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("", spans(UnderlineSpan.class));
		assertEquals("0-3", spans(StyleSpan.class));
		assertFalse(pos.getString("stylejson", "").contains("underline"));

		// This time the positive button in the first dialog removes every style, leaving the saved
		// list as "[]".
		apply(R.id.imageview7, 0, 0);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("", spans(StyleSpan.class) + spans(StrikethroughSpan.class));
		assertEquals("[]", pos.getString("stylejson", ""));
	}

	@Test
	public void pageColourComesFromThePicker() {
		open("");
		activity.findViewById(R.id.image_background).performClick();
		// Pressing OK on the page-colour picker's opening colour paints linear1 yellow.
		pickerOk();
		assertEquals(Color.YELLOW, ((ColorDrawable) activity.findViewById(R.id.linear1).getBackground()).getColor());
	}

	@Test
	public void pdfIsSavedUnderTheTitleAndOffered() throws Exception {
		open("");
		File folder = new File(activity.getExternalFilesDir(null), "MMemo");
		// Two saves under the same title: the first writes Shopping.pdf, the second writes
		// Shopping1.pdf, and the dialog left showing names the second path.
		activity.findViewById(R.id.image_download).performClick();
		activity.findViewById(R.id.image_download).performClick();
		// The short memo fits on one page.
		try (PDDocument pdf = Loader.loadPDF(new File(folder, "Shopping.pdf"))) {
			assertEquals(1, pdf.getNumberOfPages());
		}
		Dialog saved = ShadowDialog.getLatestDialog();
		File second = new File(folder, "Shopping1.pdf");
		assertTrue(second.exists());
		assertEquals(second.getAbsolutePath(), ((TextView) saved.findViewById(R.id.savedfileTextView1)).getText().toString());

		saved.findViewById(R.id.savedfileButton2).performClick();
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		// The view intent carries a content URI from the app's file provider rather than the file
		// path.
		assertEquals("content://com.pellaria.easy.memo.provider/files/MMemo/Shopping1.pdf", open.getData().toString());
		// Each button is clicked on a shown dialog, so the same dialog is shown again before the
		// next click.
		saved.show();
		saved.findViewById(R.id.savedfileButton3).performClick();
		// The share button starts a chooser; the share intent wrapped in it carries the same
		// content URI as EXTRA_STREAM.
		Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(open.getData(), share.getParcelableExtra(Intent.EXTRA_STREAM));
		saved.show();
		saved.findViewById(R.id.allfilesButton).performClick();
		assertEquals(FilesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		saved.show();
		saved.findViewById(R.id.savedfileButton1).performClick();
		assertFalse(saved.isShowing());
	}

	@Test
	public void moreAndCloseToggleToolsFilesOpensAndBackLeaves() {
		open("");
		View more = activity.findViewById(R.id.linear_vmenu);
		assertEquals(View.GONE, more.getVisibility());
		// The more view shows the extra tool row, and close hides it again.
		activity.findViewById(R.id.imageview_more).performClick();
		assertEquals(View.VISIBLE, more.getVisibility());
		activity.findViewById(R.id.image_close).performClick();
		assertEquals(View.GONE, more.getVisibility());
		activity.findViewById(R.id.image_files).performClick();
		assertEquals(FilesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.findViewById(R.id.imageview_back).performClick();
		assertTrue(activity.isFinishing());
	}
}

/*
 * Robolectric tests of PreviewActivity over a 120-line memo stored in preferences "number" as
 * text1 and text2, long enough to span several pages. They check page splitting and the page list,
 * the default and empty PDF names, the saved PDF read back with PDFBox, a repeated name, and the
 * buttons of the saved-file dialog.
 */
package com.pellaria.easy.memo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class PreviewActivityTest {
	private PreviewActivity activity;
	private File folder;

	@Before
	public void setUp() {
		MainActivityTest.forgetFileProviderRoots();
		StringBuilder text = new StringBuilder();
		// Each line ends in a newline, giving 120 lines that must be split over more than one
		// page.
		for (int i = 1; i <= 120; i++) {
			text.append("Line ").append(i).append(" of a memo long enough for several pages\n");
		}
		// The text is stored before the activity is built, since the first page shown right after
		// setup already holds it.
		RuntimeEnvironment.getApplication().getSharedPreferences("number", Context.MODE_PRIVATE).edit()
				.putString("text1", "Plan").putString("text2", text.toString()).commit();
		activity = Robolectric.buildActivity(PreviewActivity.class).setup().get();
		folder = new File(activity.getExternalFilesDir(null), "MMemo");
	}

	/** Presses save, types the name and confirms; returns the dialog shown last. */
	private Dialog save(String name) {
		activity.findViewById(R.id.save).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The name field is the first child of linear4 in the save dialog, and textview4 confirms;
		// a null name keeps the default.
		EditText field = (EditText) ((LinearLayout) dialog.findViewById(R.id.linear4)).getChildAt(0);
		if (name != null) {
			field.setText(name);
		}
		dialog.findViewById(R.id.textview4).performClick();
		// Confirming may show a new dialog, so the latest dialog is read again after the click.
		return ShadowDialog.getLatestDialog();
	}

	/** Whether the page image has a dark pixel in rows from..to. */
	private static boolean inked(BufferedImage page, int from, int to) {
		for (int y = from; y < to; y++) {
			for (int x = 0; x < page.getWidth(); x++) {
				// Rows run from inclusive to exclusive; a pixel counts as ink when its low (blue)
				// byte is below 128, which dark text on a white page meets.
				if ((page.getRGB(x, y) & 0xFF) < 128) {
					return true;
				}
			}
		}
		return false;
	}

	private static BufferedImage image(PDPage page) throws Exception {
		// Reads the first XObject in the page's resources as an image, so each saved page is
		// expected to be drawn as one image.
		return ((PDImageXObject) page.getResources().getXObject(page.getResources().getXObjectNames().iterator().next())).getImage();
	}

	@Test
	public void firstPageShowsAndPreviewListsEveryPage() {
		String first = ((TextView) activity.findViewById(R.id.pTextView2)).getText().toString();
		assertTrue(first.startsWith("\n\nLine 1 of"));
		assertFalse(first.contains("Line 120 "));
		ListView pages = activity.findViewById(R.id.previewListView1);
		assertTrue(pages.getAdapter().getCount() > 1);
		// The preview button swaps the single-page view for the list of pages, whose last row
		// holds the end of the memo; back swaps them again.
		activity.findViewById(R.id.preview).performClick();
		assertEquals(View.VISIBLE, pages.getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.previewLinearLayout1).getVisibility());
		View last = pages.getAdapter().getView(pages.getAdapter().getCount() - 1, null, pages);
		assertTrue(((TextView) last.findViewById(R.id.previewTextView2)).getText().toString().contains("Line 120 "));
		activity.findViewById(R.id.back).performClick();
		assertEquals(View.GONE, pages.getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.previewLinearLayout1).getVisibility());
	}

	@Test
	public void nameDefaultsToDateAndEmptyNameWritesNothing() {
		activity.findViewById(R.id.save).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText field = (EditText) ((LinearLayout) dialog.findViewById(R.id.linear4)).getChildAt(0);
		// The default name is the day and short month in the default locale, an underscore and
		// four digits.
		String today = new SimpleDateFormat("ddMMM_", Locale.getDefault()).format(new Date());
		assertTrue(field.getText().toString(), field.getText().toString().matches(today + "\\d{4}"));
		field.setText("");
		dialog.findViewById(R.id.textview4).performClick();
		assertEquals(activity.getString(R.string.write_pdf_name), ShadowToast.getTextOfLatestToast());
		// An empty name gives a toast and no file: the folder is missing or empty.
		assertFalse(folder.exists() && folder.list().length > 0);
	}

	@Test
	public void savesOnePdfPageForEachPageWithTitleOnFirst() throws Exception {
		save("memo");
		int count = ((ListView) activity.findViewById(R.id.previewListView1)).getAdapter().getCount();
		try (PDDocument pdf = Loader.loadPDF(new File(folder, "memo.pdf"))) {
			// The PDF has one page per row of the preview list.
			assertEquals(count, pdf.getNumberOfPages());
			BufferedImage first = image(pdf.getPage(0));
			BufferedImage second = image(pdf.getPage(1));
			// Rows 5 to 21 carry ink on page one, where the title goes, but are blank on page two,
			// while page two has ink from row 25 down to 24 rows above its bottom.
			assertTrue(inked(first, 5, 22));
			assertFalse(inked(second, 5, 22));
			assertTrue(inked(second, 25, second.getHeight() - 24));
		}
		// Saving under the same name again writes memo1.pdf and leaves memo.pdf in place.
		save("memo");
		assertTrue(new File(folder, "memo1.pdf").exists());
	}

	@Test
	public void savedDialogClosesOpensSharesAndListsFiles() {
		Dialog saved = save("memo");
		String path = new File(folder, "memo.pdf").getAbsolutePath();
		// The saved dialog shows the absolute path of the new file.
		assertEquals(path, ((TextView) saved.findViewById(R.id.savedfileTextView1)).getText().toString());
		// The first button closes the dialog, so it is shown again before each following button.
		saved.findViewById(R.id.savedfileButton1).performClick();
		assertFalse(saved.isShowing());

		saved.show();
		// The second button opens the PDF through the FileProvider Uri for MMemo/memo.pdf.
		saved.findViewById(R.id.savedfileButton2).performClick();
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("content://com.pellaria.easy.memo.provider/files/MMemo/memo.pdf", open.getData().toString());
		assertEquals("application/pdf", open.getType());

		saved.show();
		// The third button shares the same Uri as a PDF inside a chooser.
		saved.findViewById(R.id.savedfileButton3).performClick();
		Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("application/pdf", share.getType());
		assertEquals(open.getData(), share.getParcelableExtra(Intent.EXTRA_STREAM));

		saved.show();
		// The all-files button opens FilesActivity.
		saved.findViewById(R.id.allfilesButton).performClick();
		assertEquals(FilesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// With checkActivities on, no activity resolves the view intent, so opening shows the
		// no_app_found toast instead.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		saved.show();
		saved.findViewById(R.id.savedfileButton2).performClick();
		assertEquals(activity.getString(R.string.no_app_found), ShadowToast.getTextOfLatestToast());
	}
}

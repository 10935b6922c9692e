// Stand-in for Android's PDF renderer, which Robolectric lacks: a Robolectric shadow of PdfDocument
// whose pages draw on bitmaps of the page's size; writeTo writes those page images as a real PDF
// through PDFBox. It is registered for every run in src/test/resources/robolectric.properties.
package com.pellaria.easy.memo.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {
	private final List<Bitmap> pages = new ArrayList<>();

	@Implementation
	protected PdfDocument.Page startPage(PdfDocument.PageInfo pageInfo) {
		Bitmap bitmap = Bitmap.createBitmap(pageInfo.getPageWidth(), pageInfo.getPageHeight(), Bitmap.Config.ARGB_8888);
		pages.add(bitmap);
		return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
				ClassParameter.from(Canvas.class, new Canvas(bitmap)),
				ClassParameter.from(PdfDocument.PageInfo.class, pageInfo));
	}

	/**
	 * Checks nothing and ignores its argument, unlike Android, which throws if the page is not the
	 * current one.
	 */
	@Implementation
	protected void finishPage(PdfDocument.Page page) {
	}

	@Implementation
	protected void writeTo(OutputStream out) throws IOException {
		try (PDDocument pdf = new PDDocument()) {
			for (Bitmap bitmap : pages) {
				int width = bitmap.getWidth();
				int height = bitmap.getHeight();
				int[] pixels = new int[width * height];
				bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
				BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
				image.setRGB(0, 0, width, height, pixels, 0, width);
				PDPage page = new PDPage(new PDRectangle(width, height));
				pdf.addPage(page);
				try (PDPageContentStream content = new PDPageContentStream(pdf, page)) {
					content.drawImage(LosslessFactory.createFromImage(pdf, image), 0, 0, width, height);
				}
			}
			pdf.save(out);
		}
	}

	/**
	 * Has an empty body here; Android's close frees the document, and later calls then throw.
	 */
	@Implementation
	protected void close() {
	}
}

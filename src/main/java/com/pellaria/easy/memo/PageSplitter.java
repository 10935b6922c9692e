/*
 * Breaks text into page-sized CharSequences by measuring each word with a TextPaint. append splits
 * on newlines and appendText on spaces, and appendWord places each word on the current line,
 * moving the line onto the current page when the word would reach pageWidth and starting a new
 * page when that line would push the content past pageHeight. The current line, the current page
 * and their heights and widths carry over between append calls, so several calls continue one
 * layout, and getPages returns a snapshot that leaves that state as it is.
 */
package com.pellaria.easy.memo;

import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.StyleSpan;

import java.util.ArrayList;
import java.util.List;

public class PageSplitter {
    private final List<CharSequence> pages = new ArrayList<>();
    private final float lineSpacingMultiplier;
    private final float lineSpacingExtra;
    private int textLineHeight;
    private SpannableStringBuilder currentLine = new SpannableStringBuilder();
    private SpannableStringBuilder currentPage = new SpannableStringBuilder();
    private int currentLineHeight;
    private int currentLineWidth;
    private int pageWidth;
    private int pageHeight;
    private int pageContentHeight;

    public PageSplitter(int pageWidth, int pageHeight, float lineSpacingMultiplier, float lineSpacingExtra) {
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
        this.lineSpacingMultiplier = lineSpacingMultiplier;
        this.lineSpacingExtra = lineSpacingExtra;
    }

    public void append(String text, TextPaint mTextPaint) {
        // The line height is the paint's recommended line spacing scaled and padded, then rounded
        // up. For spacing 20, multiplier 1.2 and extra 2, it is 26.
        textLineHeight = (int) Math.ceil(mTextPaint.getFontMetrics(null) * lineSpacingMultiplier + lineSpacingExtra);
        // The -1 limit keeps trailing empty pieces, so "a\n" gives "a" and "" and the final
        // newline is still laid out.
        String[] tokens = text.split("\n", -1);    // splits text on newline NOT product newline on width

        int i;
        for (i = 0; i < tokens.length - 1; i++) {
            appendText(tokens[i], mTextPaint);
            appendNewLine();
        }
        appendText(tokens[i], mTextPaint);
    }

    private void appendText(String text, TextPaint mTextPaint) {
        String[] tokens = text.split(" ", -1);//keeps spaces not splits on spaces for adding in text tokens

        int i;
        for (i = 0; i < tokens.length - 1; i++) {
            // Each space is put back on the word before it, so "a  b" becomes "a ", " " and "b"
            // and no spaces are lost.
            appendWord(tokens[i] + " ", mTextPaint);
        }
        appendWord(tokens[i], mTextPaint);
    }

    private void appendNewLine() {
        // Only source newlines add a "\n"; lines broken for width get none.
        currentLine.append("\n");
        checkForPageEnd();
        appendLineToPage(textLineHeight);
    }

    private void checkForPageEnd() {
        //height is full not enough
        if (pageContentHeight + currentLineHeight > pageHeight) {
            pages.add(currentPage);
            currentPage = new SpannableStringBuilder();
            pageContentHeight = 0;

        }
    }

    private void appendWord(String word, TextPaint mTextPaint) {
        int wordWidth = (int) Math.ceil(mTextPaint.measureText(word));

        // For pageWidth 100, a 30-wide word on a line already 70 wide gives 100, which is not
        // below 100, so the line is closed first. A word wider than the page still goes whole onto
        // a new line.
        if (currentLineWidth + wordWidth >= pageWidth) {
            //width is full nt enough
            checkForPageEnd();
            appendLineToPage(textLineHeight);
        }
        appendTextToLine(word, mTextPaint, wordWidth);
    }

    //now add line to current page
    private void appendLineToPage(int lineHeight) {
        currentPage.append(currentLine);
        pageContentHeight += currentLineHeight;

        currentLine = new SpannableStringBuilder();
        // A new line already counts a full line height before any word is added.
        currentLineHeight = lineHeight;
        currentLineWidth = 0;
    }

    private void appendTextToLine(String word, TextPaint mTextPaint, int wordWidth) {
        currentLineHeight = Math.max(currentLineHeight, textLineHeight);

        currentLine.append(this.renderToSpannable(word, mTextPaint));
        currentLineWidth += wordWidth;
    }

    public List<CharSequence> getPages() {
        List<CharSequence> copy = new ArrayList<>(pages);

        SpannableStringBuilder lastPage = new SpannableStringBuilder(currentPage);

        // The same height check as checkForPageEnd decides whether the unfinished line fits on the
        // last page or starts a page of its own.
        if (pageContentHeight + currentLineHeight > pageHeight) {
            copy.add(lastPage);

            lastPage = new SpannableStringBuilder();
        }
        lastPage.append(currentLine); //appends the unfinished current line
        copy.add(lastPage);
        return copy;
    }

    private SpannableString renderToSpannable(String word, TextPaint mTextPaint) {
        final SpannableString spannable = new SpannableString(word);

        // Bold from the paint is carried into the text as a span, so the pages keep it when drawn
        // with another paint.
        if (mTextPaint.isFakeBoldText()) {
            spannable.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, spannable.length(), 0);
        }
        return spannable;
    }
}

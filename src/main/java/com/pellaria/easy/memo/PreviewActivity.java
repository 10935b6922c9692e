/*
 * Shows a stored memo as fixed-size pages and saves those pages as a PDF in the app's external
 * files folder. On creation the text under "text2" in the "number" preferences is split into page
 * texts held in pages, which feed both the list preview and the PDF loop. One page layout
 * (linear1) and the list take turns on screen through the preview and back buttons. Saving asks
 * for a file name, picks a free one, draws linear1 once per page onto a PdfDocument and writes it,
 * then offers to open, share or browse the saved files; path and myFile carry the chosen file
 * between these steps.
 */
package com.pellaria.easy.memo;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class PreviewActivity extends AppCompatActivity {
	
	private Button back;
	private LinearLayout linear1;
	private TextView textview2;
	private Button preview;
	private ListView listview1;
	private Button save;
	/**
	 * One map per page, holding the page text under "data"; the adapter holds this same list, so
	 * it is filled before the adapter is set.
	 */
	private final ArrayList<HashMap<String, String>> pages = new ArrayList<>();
	/**
	 * Preferences file "number": "text1" holds the title and "text2" the memo body.
	 */
	private SharedPreferences pos;
	/**
	 * Set when a save is confirmed; path is shown in the saved dialog and myFile is the file that
	 * is opened or shared.
	 */
	private String path;
	private File myFile;
	Listview1Adapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preview);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		initialize();
	}
	
	private void initialize(){
		listview1 = findViewById(R.id.previewListView1);
		textview2 = findViewById(R.id.pTextView2);
		linear1 = findViewById(R.id.previewLinearLayout1);
		back = findViewById(R.id.back);
		preview = findViewById(R.id.preview);
		save = findViewById(R.id.save);
		pos = getSharedPreferences("number", Activity.MODE_PRIVATE);

		// Starts in single page mode: linear1 and the preview and save buttons show, while the
		// list and back button are hidden.
		back.setVisibility(View.GONE);
		listview1.setVisibility(View.GONE);


		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				linear1.setVisibility(View.VISIBLE);
				listview1.setVisibility(View.GONE);
				back.setVisibility(View.GONE);
				preview.setVisibility(View.VISIBLE);
				save.setVisibility(View.VISIBLE);
			}
		});

		preview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				// Switches to the list of all pages; save is hidden there, so a PDF is only made
				// from single page mode.
				linear1.setVisibility(View.GONE);
				listview1.setVisibility(View.VISIBLE);
				back.setVisibility(View.VISIBLE);
				preview.setVisibility(View.GONE);
				save.setVisibility(View.GONE);
			}
		});

		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				// With no pages nothing is saved, and a toast says there is no text.
				if(pages.size() > 0) {
					final View dialog_view;
					final LinearLayout layout;
					final TextView confirmView;
					dialog_view = getLayoutInflater().inflate(R.layout.myview, null);
					layout = dialog_view.findViewById(R.id.linear4);
					confirmView = dialog_view.findViewById(R.id.textview4);

					final EditText pdf_file = new EditText(PreviewActivity.this);
					LinearLayout.LayoutParams edit_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

					pdf_file.setLayoutParams(edit_params);
					pdf_file.setTextSize(20);

					// Default name from the current time as day, short month, hour and minute,
					// e.g. "05Mar_0930", with the month name taken from the default locale.
					String date = new SimpleDateFormat("ddMMM_hhmm", Locale.getDefault()).format(new Date());

					pdf_file.setText(date);

					layout.addView(pdf_file);

					final AlertDialog dialog = new AlertDialog.Builder(PreviewActivity.this).create();
					dialog.setView(dialog_view);

					confirmView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// An empty name leaves the dialog open so a name can be typed.
							if (pdf_file.getText().toString().equals("")) {
								Toast.makeText(getApplicationContext(), R.string.write_pdf_name, Toast.LENGTH_SHORT).show();
							} else {
								// Files go in the MMemo folder under the app's external files
								// directory, which is created with any missing parents on the
								// first save.
								String folderPath = getExternalFilesDir(null).getAbsolutePath() + "/MMemo/";
								File folder = new File(folderPath);
								if (!folder.exists()) {
									folder.mkdirs();
								}
								String name = pdf_file.getText().toString() + ".pdf";
								path = folderPath.concat(name);
								myFile = new File(folderPath, name);
								// pick a name that does not overwrite an existing file
								int i = 1;
								// Each retry puts a counter before ".pdf". If "memo.pdf" exists,
								// the next tries are "memo1.pdf", "memo2.pdf" and so on until a
								// free name is found. Afterwards path and myFile name the same
								// file.
								while (myFile.exists()) {
									String filename = pdf_file.getText().toString() + i + ".pdf";
									path = folderPath.concat(filename);
									myFile = new File(path);
									i++;
								}

								dialog.dismiss();

								try {
									PdfDocument document = new PdfDocument();

									for (int p = 0; p < pages.size(); p++) {
										// There is one page per entry in pages, each 299 by 423
										// dip, numbered from 1.
										PdfDocument.Page page = document.startPage(new PdfDocument.PageInfo.Builder((int) getDip(299), (int) getDip(423), p + 1).create());
										Canvas canvas = page.getCanvas();
										Paint paint = new Paint();

										// linear1 is the on-screen page layout; its text view gets
										// each page's text in turn, so the same view is drawn onto
										// every PDF page.
										textview2.setText(pages.get(p).get("data"));
										canvas.drawPaint(paint);

										linear1.draw(canvas);

										// the title is drawn only on the first page
										if (p == 0) {
											paint.setColor(0xFF000000);
											paint.setTextSize(getDip(7));
											String title = pos.getString("text1", "");
											// Centres the title near 150 dip, half the page width,
											// by moving left 1.5 dip per character: a 10-character
											// title starts at 150 - 15 = 135 dip, 20 dip from the
											// top, in 7 dip text. The product is divided as an
											// int, so 5 characters move it 7 dip, not 7.5.
											canvas.drawText(title, (getDip(150) - getDip(title.length() * 3 / 2)), getDip(20), paint);
										}
										document.finishPage(page);
									}

									// The streams and the document are closed whether the file
									// is written or fails to be created or written.
									try {
										myFile.createNewFile();
										try (FileOutputStream fileOutputStream = new FileOutputStream(myFile);
												OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream)) {
											// Writes every finished page in one pass; this must
											// come before document.close, which the finally block
											// runs.
											document.writeTo(fileOutputStream);
										}
									} finally {
										document.close();
									}

									// Built only after the file is written; any exception from
									// building or writing the PDF skips to the catch, which shows
									// its message instead.
									View saved = getLayoutInflater().inflate(R.layout.savedfile, null);

									TextView text1 = saved.findViewById(R.id.savedfileTextView1);
									Button closeButton = saved.findViewById(R.id.savedfileButton1);
									Button openButton = saved.findViewById(R.id.savedfileButton2);
									Button shareButton = saved.findViewById(R.id.savedfileButton3);
			Button allFiles = saved.findViewById(R.id.allfilesButton);

									final AlertDialog saved_file = new AlertDialog.Builder(PreviewActivity.this).create();
									saved_file.setView(saved);

									text1.setText(path);

			allFiles.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick (View p0){
					Intent intent = new Intent();
					intent.setClass(getApplicationContext(), FilesActivity.class);
					startActivity(intent);
					saved_file.dismiss();
				}
			});

									closeButton.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											saved_file.dismiss();
										}
									});

									openButton.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											Intent intent = new Intent(Intent.ACTION_VIEW);
											// Lets the viewing app read the content URI that
											// FileProvider makes for myFile.
											intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
											Uri pdfUri = FileProvider.getUriForFile(PreviewActivity.this, "com.pellaria.easy.memo.provider", myFile);
											intent.setDataAndType(pdfUri, "application/pdf");
											try {
												startActivity(intent);
											} catch (ActivityNotFoundException e) {
												// With no app able to show a PDF, a toast appears
												// and the dialog still closes.
												Toast.makeText(getApplicationContext(), R.string.no_app_found, Toast.LENGTH_SHORT).show();
											}
											saved_file.dismiss();
										}
									});

									shareButton.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											Intent shareIntent = new Intent(Intent.ACTION_SEND);
											shareIntent.setType("application/pdf");
											// The file is sent as a content URI stream through a
											// chooser titled "Send to".
											shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(PreviewActivity.this, getApplicationContext().getPackageName() + ".provider", myFile));
											startActivity(Intent.createChooser(shareIntent, "Send to"));
											saved_file.dismiss();
										}
									});

									saved_file.show();
									// Puts the first page back into linear1, which the loop left
									// showing the last page.
									textview2.setText(pages.get(0).get("data"));
								} catch (Exception e) {
									Toast.makeText(PreviewActivity.this.getBaseContext(), e.getMessage(), Toast.LENGTH_LONG).show();
								}
							}
						}
					});
					dialog.show();
				}else{
					Toast.makeText(getApplicationContext(), R.string.no_text, Toast.LENGTH_SHORT).show();
				}
			}
		});

		String content = pos.getString("text2", "");

		LayoutInflater myinflater = (LayoutInflater) this.getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflated only to read the list row's text size and line spacing, so the pages are split
		// with the same text style they are shown in.
		View myview = myinflater.inflate(R.layout.pdf_item, null);

		TextView text = myview.findViewById(R.id.previewTextView2);

		// The text area handed to the splitter is 255 by 374 dip, smaller than the 299 by 423 dip
		// PDF page.
		PageSplitter pageSplitter = new PageSplitter((int) getDip(255), (int) getDip(374), text.getLineSpacingMultiplier(), 0);

		TextPaint textPaint = new TextPaint();

		textPaint.setTextSize(text.getTextSize());

		// Two line breaks go in first, so the first page's text starts after two empty lines.
		pageSplitter.append("\n\n", textPaint);

		pageSplitter.append(content, textPaint);

		List<CharSequence> pageTexts = pageSplitter.getPages();


		for (int i = 0; i < pageTexts.size(); i++) {
			final HashMap<String, String> map = new HashMap<>();

			map.put("data", pageTexts.get(i).toString());

			pages.add(map);
		}

		linear1.setVisibility(View.VISIBLE);
		// The single page view opens on the first page.
		textview2.setText(pages.get(0).get("data"));

		listview1.setDivider(null);
		listview1.setDividerHeight(0);
		adapter = new Listview1Adapter(pages);
		listview1.setAdapter(adapter);
		((BaseAdapter) listview1.getAdapter()).notifyDataSetChanged();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The action bar's up arrow acts as the back button.
		if (id == android.R.id.home) {
			onBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Converts dip to pixels for this screen's density: at density 2.0, getDip(299) returns 598.
	 */
	public float getDip(int input){
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, input, getResources().getDisplayMetrics());
	}

	/**
	 * Builds the rows of the list preview, one per entry of pages, each inflated from pdf_item.
	 */
	public class Listview1Adapter extends BaseAdapter {
		ArrayList<HashMap<String, String>> _data;

		public Listview1Adapter(ArrayList<HashMap<String, String>> _arr) {
			_data = _arr;
		}

		@Override
		public int getCount() {
			return _data.size();
		}

		@Override
		public HashMap<String, String> getItem(int _index) {
			return _data.get(_index);
		}

		@Override
		public long getItemId(int _index) {
			return _index;
		}

		@Override
		public View getView(final int _position, View _v, ViewGroup _container) {
			LayoutInflater _inflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View _view = _v;
			// Reuses a recycled row when one is given and inflates pdf_item only for a new row.
			if (_view == null) {
				_view = _inflater.inflate(R.layout.pdf_item, null);
			}

			TextView text1 = _view.findViewById(R.id.previewTextView1);
			TextView text2 = _view.findViewById(R.id.previewTextView2);

			text1.setText(pos.getString("text1", ""));
			// Reads pages directly, which is the same list that was passed in as _data.
			text2.setText(pages.get(_position).get("data"));
			// The title view is hidden in the list, so rows show only page text.
			text1.setVisibility(View.GONE);
			return _view;
		}
	}
}

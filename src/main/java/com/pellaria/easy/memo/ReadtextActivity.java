/*
 * Shows a memo's text in a selectable TextView, lets the user style chosen ranges, put images over
 * ranges and export the rendered layout as a PDF. Styles live in listmap as maps with a style
 * name, start, end and the covered text, plus a color, size or image path where the style needs
 * one. Toolbar handlers put the selection into the shared start and end fields and call setStyle.
 * setStyle merges overlapping entries of the same style, then calls display(), which rebuilds all
 * spans on a fresh SpannableString. After each change the list is saved with Gson under
 * "stylejson" in the "number" preferences. initializeLogic needs the "title", "text" and "format"
 * intent extras and must run after initialize has found the views and opened the preferences.
 */
package com.pellaria.easy.memo;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import yuku.ambilwarna.AmbilWarnaDialog;

/**
 * Screen for reading and styling one memo. All state lives in the fields below, and handlers,
 * setStyle and display() share it on the main thread.
 */
public class ReadtextActivity extends AppCompatActivity {

    /**
     * Stays null until the load callback delivers an ad. It goes back to null once the ad is shown
     * or the load fails, so the close button only shows an ad that is loaded and unused.
     */
    private InterstitialAd mInterstitialAd;

    /**
     * Scratch entry that setStyle rebuilds for each new or widened style entry before adding it to
     * listmap.
     */
    private HashMap<String, Object> map = new HashMap<>();
    /**
     * Style entries in the order they were added. Number values can be Integers from setStyle or
     * Doubles from merging and from Gson parsing, which is why every read goes through toString
     * and parseDouble.
     */
    private ArrayList<HashMap<String, Object>> listmap = new ArrayList<>();
    /**
     * Indexes of listmap entries to remove. display() and setStyle each clear it before filling
     * it, then empty it from the highest index down.
     */
    private ArrayList<Integer> del_list = new ArrayList<>();
    /**
     * Last Gson serialization of listmap. It is written to the "stylejson" preference after every
     * change.
     */
    String jsonformat = "";
    /**
     * Current range into text. Handlers set it from the TextView selection, but display()
     * overwrites it with each entry's bounds while it loops, so it must be read again before each
     * setStyle call.
     */
    int start = 0;
    int end = 0;
    String selected_text = "";
    /**
     * Foreground color for new "foreground" entries. The color button replaces it with the stored
     * "color" preference when one exists.
     */
    int fgcolor = Color.RED;
    /**
     * Background color for new "background" entries. Only the highlight picker sets it, and it is
     * not stored.
     */
    int bgcolor = Color.YELLOW;
    /**
     * PDF written by the last export. The open and share buttons read it.
     */
    File myfile;
    /**
     * Size given to new "textsize" entries. It is set from the size grid and later used by
     * AbsoluteSizeSpan, which takes pixels.
     */
    int text_size = 40;
    /**
     * Absolute path of the last copied image. savefile sets it just before setStyle("imagespan")
     * stores it in the entry.
     */
    String imagepath = "";

    private LinearLayout linear_menu, linear1;
    private TextView textview_title, textview1;
	
	/**
	 * Preferences file "number". It holds the last foreground color under "color" and the
	 * serialized styles under "stylejson".
	 */
	private SharedPreferences pos;
    /**
     * Adapter of the remove-selected-spans dialog. Its delete buttons call notifyDataSetChanged on
     * it.
     */
    ListAdapter list1adapter;
    /**
     * Plain memo text from the intent. All stored start and end offsets index into this string.
     */
    String text;
    /**
     * TextView state saved before display() replaces the text and restored afterwards, which keeps
     * the scroll position and selection across redraws.
     */
    Parcelable textState;

    @Override
    protected void onCreate(Bundle _savedInstanceState) {
        super.onCreate(_savedInstanceState);
        setContentView(R.layout.readtext);
        // The ad request starts before the views are set up. Its callbacks arrive later, on their
        // own schedule.
        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(this, "ca-app-pub-0000000000000000/0000000000", adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        // The mInterstitialAd reference will be null until
                        // an ad is loaded.
                        mInterstitialAd = interstitialAd;
                        Log.i("TAG", "onAdLoaded");
                        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback(){
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Called when fullscreen content is dismissed.
                                Log.d("TAG", "The ad was dismissed.");
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                // Called when fullscreen content failed to show.
                                Log.d("TAG", "The ad failed to show.");
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Called when fullscreen content is shown; the ad is not shown a second time.
                                mInterstitialAd = null;
                                Log.d("TAG", "The ad was shown.");
                            }
                        });
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        Log.i("TAG", loadAdError.getMessage());
                        // With no ad loaded, the close button of the saved-file dialog only logs.
                        mInterstitialAd = null;
                    }
                });
        // initialize must come first: initializeLogic uses the views and the preferences it sets
        // up.
        initialize(_savedInstanceState);
        initializeLogic();
    }

    /**
     * Finds the views, opens the preferences and attaches every toolbar listener. The style
     * buttons follow one pattern: read the selection, show a toast if it is empty, otherwise call
     * setStyle with a style name that display() recognizes.
     */
    private void initialize(Bundle _savedInstanceState) {
        final ImageView imageview_back = findViewById(R.id.imageview_back);
        final ImageView imageview_bold = findViewById(R.id.imageview1);
        final ImageView imageview_color = findViewById(R.id.imageview3);
        final ImageView imageview_highlight = findViewById(R.id.imageview4);
        final ImageView imageview_italic = findViewById(R.id.imageview2);
        linear1 = findViewById(R.id.linear1);
        textview1 = findViewById(R.id.textview1);
        final ImageView imageview_bullets = findViewById(R.id.imageview5);
        final ImageView imageview_size = findViewById(R.id.imageview6);
        final ImageView imageview_remove = findViewById(R.id.imageview7);
        textview_title = findViewById(R.id.readtext_title);
        ImageView image_download = findViewById(R.id.image_download);
        linear_menu = findViewById(R.id.linear_vmenu);
        ImageView imageview_more = findViewById(R.id.imageview_more);
        ImageView imageview_underline = findViewById(R.id.imageview_underline);
        ImageView imageview_strike = findViewById(R.id.imageview_strike);
        ImageView imageview_super = findViewById(R.id.imageview_super);
        ImageView imageview_subscript = findViewById(R.id.imageview_subscript);
        ImageView image_background = findViewById(R.id.image_background);
        ImageView image_close = findViewById(R.id.image_close);
        ImageView image_files = findViewById(R.id.image_files);
        ImageView image_imagespan = findViewById(R.id.image_imagespan);
        ImageView image_alleft = findViewById(R.id.image_alleft);
        ImageView image_alcenter = findViewById(R.id.image_alcenter);
        ImageView image_alright = findViewById(R.id.image_alright);
		// Must be opened before any handler or initializeLogic runs, because both read and write
		// it.
		pos=getSharedPreferences("number",Activity.MODE_PRIVATE);

        // Shows or hides the extra toolbar row on each tap.
        imageview_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View _view) {
                if (linear_menu.getVisibility() == View.VISIBLE) {
                    linear_menu.setVisibility(View.GONE);
                } else {
                    linear_menu.setVisibility(View.VISIBLE);
                }
            }
        });

        // An image covers a range of characters, so a selection is required. Without one, the user
        // gets instructions instead of a picker.
        image_imagespan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View _view) {
                start = textview1.getSelectionStart();
                end = textview1.getSelectionEnd();
                if (start == end) {
                    AlertDialog.Builder d = new AlertDialog.Builder(ReadtextActivity.this);
                    d.setTitle(R.string.how_to_add_image);
                    d.setMessage(R.string.select_text_to_replace);
                    d.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface _dialog, int _which) {
                            _dialog.dismiss();
                        }
                    });
                    d.create().show();
                } else {
                    // onActivityResult receives the picked image and passes its Uri to savefile.
                    // start and end keep this selection until savefile calls setStyle.
                    Intent _intent = new Intent(Intent.ACTION_GET_CONTENT);
                    _intent.setType("image/*");
                    _intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                    startActivityForResult(_intent, 109);
                }
            }
        });

        image_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View _view) {
                linear_menu.setVisibility(View.GONE);
            }
        });

        imageview_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View _view) {
                onBackPressed();
            }
        });

        imageview_bold.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View _view) {
                start = textview1.getSelectionStart();
                end = textview1.getSelectionEnd();
                if (start == end) {
                    Toast.makeText(getApplicationContext(), R.string.select_text_then_click, Toast.LENGTH_SHORT).show();
                } else {
                    setStyle("bold");
                }
            }
        });

        imageview_italic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View _view) {
                start = textview1.getSelectionStart();
                end = textview1.getSelectionEnd();
                if (start == end) {
                    Toast.makeText(getApplicationContext(), R.string.select_text_then_click, Toast.LENGTH_SHORT).show();
                } else {
                    setStyle("italic");
                }
            }
        });

        imageview_underline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View _view) {
                start = textview1.getSelectionStart();
                end = textview1.getSelectionEnd();
                if (start == end) {
                    Toast.makeText(getApplicationContext(), R.string.select_text_then_click, Toast.LENGTH_SHORT).show();
                } else {
                    setStyle("underline");
                }
            }
        });

        // The picker opens at the last chosen color, read back from the "color" preference. That
        // value was stored with String.valueOf of an int and is parsed through parseDouble.
        imageview_color.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View _view) {
                start = textview1.getSelectionStart();
                end = textview1.getSelectionEnd();
                if (start == end) {
                    Toast.makeText(getApplicationContext(), R.string.select_text_then_click, Toast.LENGTH_SHORT).show();
                } else {
                    if (!pos.getString("color", "").equals("")) {
                        fgcolor = (int) Double.parseDouble(pos.getString("color", ""));
                    }
                    new AmbilWarnaDialog(ReadtextActivity.this, fgcolor, new AmbilWarnaDialog.OnAmbilWarnaListener() {
                        public void onOk(AmbilWarnaDialog _dialog, int _color) {
                            fgcolor = _color;
                            // Storing the color lets the next opening of the picker start from it.
                            // setStyle then reads fgcolor for the new entry.
                            pos.edit().putString("color", String.valueOf(fgcolor)).commit();
                            setStyle("foreground");
                        }

                        public void onCancel(AmbilWarnaDialog _dialog) {
                        }
                    }).show();
                }
            }
        });

        // This picker always opens at yellow, and the chosen color lives only in bgcolor.
        imageview_highlight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View _view) {
                start = textview1.getSelectionStart();
                end = textview1.getSelectionEnd();
                if (start == end) {
                    Toast.makeText(getApplicationContext(), R.string.select_text_then_click, Toast.LENGTH_SHORT).show();
                } else {
                    AmbilWarnaDialog.OnAmbilWarnaListener listener = new AmbilWarnaDialog.OnAmbilWarnaListener() {
                        public void onOk(AmbilWarnaDialog _dialog, int _color) {
                            bgcolor = _color;
                            setStyle("background");
                        }

                        public void onCancel(AmbilWarnaDialog _dialog) {
                        }
                    };
                    AmbilWarnaDialog dialog = new AmbilWarnaDialog(ReadtextActivity.this, Color.YELLOW, listener);
                    dialog.show();
                }
            }
        });

        imageview_bullets.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View _view) {
                start = textview1.getSelectionStart();
                end = textview1.getSelectionEnd();
                if (start == end) {
                    Toast.makeText(getApplicationContext(), R.string.select_text_then_click, Toast.LENGTH_SHORT).show();
                } else {
                    // The selection offsets index text directly, because the TextView shows the
                    // same characters as text.
                    String str = text.substring(start, end);
                    // split drops trailing empty strings, so a selection "ab\n" yields only "ab",
                    // and the line break gets no bullet.
                    String[] s = str.split("\n");
                    int x;
                    int offset = 0;
                    // one bullet span per selected line
                    for (x = 0; x < s.length; x++) {
                        // Each line's absolute start is the selection start plus the line's offset
                        // within the selected text, the lengths of the lines before it and their
                        // line breaks. For example, with the selection starting at 10 and "ab\ncd"
                        // selected, "cd" gets start 13 and end 15. Both fields are recomputed on
                        // every pass because setStyle goes through display(), which overwrites them.
                        start = textview1.getSelectionStart() + offset;
                        end = start + s[x].length();
                        offset += s[x].length() + 1;
                        // Each line becomes its own entry. setStyle may merge it with an existing
                        // bullet entry whose range it touches.
                        setStyle("bullet");
                    }
                }
            }
        });

        imageview_size.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View _view) {
                start = textview1.getSelectionStart();
                end = textview1.getSelectionEnd();
                if (start == end) {
                    Toast.makeText(getApplicationContext(), R.string.select_text_then_click, Toast.LENGTH_SHORT).show();
                } else {
                    // Offers a fixed list of 20 sizes in a five-column grid, so four rows. The
                    // value picked is used in pixels.
                    final AlertDialog dialog = new AlertDialog.Builder(ReadtextActivity.this).create();
                    dialog.setTitle(R.string.select_text_size);
                    final String[] sizes = {"20", "25", "30", "35", "40", "45", "50", "55", "60", "65", "70", "75", "80", "85", "90", "100", "110", "120", "130", "150"};
                    GridView gridview = new GridView(ReadtextActivity.this);
                    gridview.setNumColumns(5);
                    gridview.setAdapter(new ArrayAdapter(getBaseContext(), android.R.layout.simple_list_item_1, sizes));
                    gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> _av, View _v, int _index, long _id) {
                            // The size strings are whole numbers, so parsing "40" gives 40.
                            text_size = (int) Double.parseDouble(sizes[_index]);
                            dialog.dismiss();
                            setStyle("textsize");
                        }
                    });
                    dialog.setView(gridview);
                    dialog.show();
                }
            }
        });

        imageview_remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View _view) {
                start = textview1.getSelectionStart();
                end = textview1.getSelectionEnd();
                AlertDialog.Builder d = new AlertDialog.Builder(ReadtextActivity.this);
                d.setTitle(R.string.remove_spans);

                // Removes every entry, redraws the plain text and stores the empty list.
                d.setPositiveButton(R.string.remove_all_spans, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface _dialog, int _which) {
                        _dialog.dismiss();
                        listmap.clear();
                        display();
                        jsonformat = new Gson().toJson(listmap);
                        pos.edit().putString("stylejson", jsonformat).commit();
                    }
                });

                // Lists each entry with its style and covered text. Delete buttons remove entries
                // from listmap at once, but the text is redrawn and the list saved only when DONE
                // is pressed.
                d.setNegativeButton(R.string.remove_select_spans, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface _dialog, int _which) {
                        _dialog.dismiss();
                        final AlertDialog dialog = new AlertDialog.Builder(ReadtextActivity.this).create();
                        dialog.setTitle(R.string.delete_text_spans);
                        ListView listview = new ListView(ReadtextActivity.this);
                        list1adapter = new Listview1Adapter(listmap);
                        listview.setAdapter(list1adapter);
                        ((BaseAdapter) listview.getAdapter()).notifyDataSetChanged();
                        dialog.setView(listview);
                        // display() here also drops entries that no longer match the text before
                        // the list is stored.
                        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "DONE", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface _dialog, int _which) {
                                dialog.dismiss();
                                display();
                                jsonformat = new Gson().toJson(listmap);
                                pos.edit().putString("stylejson", jsonformat).commit();
                            }
                        });
                        dialog.show();
                    }
                });
                d.create().show();
            }
        });

        imageview_strike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View _view) {
                start = textview1.getSelectionStart();
                end = textview1.getSelectionEnd();
                if (start == end) {
                    Toast.makeText(getApplicationContext(), R.string.select_text_then_click, Toast.LENGTH_SHORT).show();
                } else {
                    setStyle("strike");
                }
            }
        });

        imageview_super.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View _view) {
                start = textview1.getSelectionStart();
                end = textview1.getSelectionEnd();
                if (start == end) {
                    Toast.makeText(getApplicationContext(), R.string.select_text_then_click, Toast.LENGTH_SHORT).show();
                } else {
                    setStyle("superscript");
                }
            }
        });

        imageview_subscript.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View _view) {
                start = textview1.getSelectionStart();
                end = textview1.getSelectionEnd();
                if (start == end) {
                    Toast.makeText(getApplicationContext(), R.string.select_text_then_click, Toast.LENGTH_SHORT).show();
                } else {
                    setStyle("subscript");
                }
            }
        });

        // The three alignment buttons store "align left", "align center" and "align right".
        // display() turns these into AlignmentSpan.Standard with ALIGN_NORMAL, ALIGN_CENTER and
        // ALIGN_OPPOSITE.
        image_alleft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View _view) {
                start = textview1.getSelectionStart();
                end = textview1.getSelectionEnd();
                if (start == end) {
                    Toast.makeText(getApplicationContext(), R.string.select_text_then_click, Toast.LENGTH_SHORT).show();
                } else {
                    setStyle("align left");
                }
            }
        });

        image_alcenter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View _view) {
                start = textview1.getSelectionStart();
                end = textview1.getSelectionEnd();
                if (start == end) {
                    Toast.makeText(getApplicationContext(), R.string.select_text_then_click, Toast.LENGTH_SHORT).show();
                } else {
                    setStyle("align center");
                }
            }
        });

        image_alright.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View _view) {
                start = textview1.getSelectionStart();
                end = textview1.getSelectionEnd();
                if (start == end) {
                    Toast.makeText(getApplicationContext(), R.string.select_text_then_click, Toast.LENGTH_SHORT).show();
                } else {
                    setStyle("align right");
                }
            }
        });

        // Changes only the on-screen background of linear1, and nothing stores it. Because the PDF
        // export draws linear1, the color still shows in an exported file.
        image_background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View _view) {
                AmbilWarnaDialog.OnAmbilWarnaListener listener = new AmbilWarnaDialog.OnAmbilWarnaListener() {
                    public void onOk(AmbilWarnaDialog _dialog, int _color) {
                        linear1.setBackgroundColor(_color);
                    }

                    public void onCancel(AmbilWarnaDialog _dialog) {
                    }
                };
                AmbilWarnaDialog dialog = new AmbilWarnaDialog(ReadtextActivity.this, Color.YELLOW, listener);
                dialog.show();
            }
        });

        // Draws linear1 onto a one-page PDF and writes it under the app's external files directory
        // in MMemo, with a name that does not clash. A dialog then offers to open, share or list
        // the files.
        image_download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View _view) {
                try {
                    int x = 1;
                    final PdfDocument document = new PdfDocument();
                    // The page is a quarter of the layout's pixel size. A 1080 by 1920 layout
                    // gives a 270 by 480 page, and the later 0.25 scale fits the whole layout onto
                    // it.
                    PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder((linear1.getWidth() / 4), (linear1.getHeight() / 4), 1).create();
                    PdfDocument.Page page = document.startPage(pageInfo);
                    Canvas canvas = page.getCanvas();
                    Paint paint = new Paint();
                    // Fills the page with white first, so transparent parts of the layout come out
                    // white.
                    paint.setColor(Color.WHITE);
                    canvas.drawPaint(paint);
                    canvas.save();
                    // draw the layout at a quarter of its size to fit the page
                    canvas.scale(0.25f, 0.25f);
                    linear1.draw(canvas);
                    canvas.restore();
                    document.finishPage(page);
                    // The file name comes from the memo title. An empty title gives ".pdf".
                    String filename = textview_title.getText().toString() + ".pdf";
                    String filepath = getExternalFilesDir(null).getAbsolutePath() + "/MMemo/";
                    File file = new File(filepath);
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    myfile = new File(filepath, filename);
                    // Adds a counter until the name is free: with "Memo.pdf" taken the loop tries
                    // "Memo1.pdf", then "Memo2.pdf", and so on, since x starts at 1.
                    while (myfile.exists()) {
                        filename = textview_title.getText().toString() + x + ".pdf";
                        myfile = new File(filepath, filename);
                        x++;
                    }
                    // The PDF bytes go straight to the FileOutputStream. The streams and the
                    // document are closed after writeTo, whether it finishes or fails.
                    try (FileOutputStream out = new FileOutputStream(myfile);
                            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(out)) {
                        document.writeTo(out);
                    } finally {
                        document.close();
                    }
                    LayoutInflater inflater = getLayoutInflater();
                    View view = inflater.inflate(R.layout.savedfile, null);
                    final TextView textview1 = view.findViewById(R.id.savedfileTextView1);
                    final Button button_close = view.findViewById(R.id.savedfileButton1);
                    final Button button_open = view.findViewById(R.id.savedfileButton2);
                    final Button button_share = view.findViewById(R.id.savedfileButton3);
                    final Button allfiles = view.findViewById(R.id.allfilesButton);
                    final AlertDialog saveddialog = new AlertDialog.Builder(ReadtextActivity.this).create();
                    saveddialog.setView(view);
                    // Shows the full path of the file just written.
                    textview1.setText(filepath + filename);
                    allfiles.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View _view) {
                            Intent _intent = new Intent();
                            _intent.setClass(getApplicationContext(), FilesActivity.class);
                            startActivity(_intent);
                            saveddialog.dismiss();
                        }
                    });

                    // Closing the dialog is where the loaded interstitial, if any, gets shown.
                    button_close.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View _view) {
                            saveddialog.dismiss();
                            if (mInterstitialAd != null) {
                                mInterstitialAd.show(ReadtextActivity.this);
                            } else {
                                Log.d("TAG", "The interstitial ad wasn't ready yet.");
                            }
                        }
                    });

                    button_open.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View _view) {
                            Intent in = new Intent(Intent.ACTION_VIEW);
                            // Without this flag the viewer app could not read the file behind the
                            // content Uri.
                            in.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            // The authority string here is fixed, while the share button builds it
                            // from the package name plus ".provider". Both must match the provider
                            // declared for the app.
                            in.setDataAndType(FileProvider.getUriForFile(
                                    ReadtextActivity.this, "com.pellaria.easy.memo.provider", myfile),
                                "application/pdf");
                            try {
                                startActivity(in);
                            } catch (ActivityNotFoundException ex) {
                                Toast.makeText(getApplicationContext(), R.string.no_app_found, Toast.LENGTH_SHORT).show();
                            }
                            saveddialog.dismiss();
                        }
                    });

                    // Sends the PDF as a stream extra through the system chooser.
                    button_share.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View _view) {
                            Intent share = new Intent(Intent.ACTION_SEND);
                            share.setType("application/pdf");
                            Uri uri = FileProvider.getUriForFile(ReadtextActivity.this,
                                    getApplicationContext().getPackageName() + ".provider", myfile);
                            share.putExtra(Intent.EXTRA_STREAM, uri);
                            startActivity(Intent.createChooser(share, "Send to"));
                            saveddialog.dismiss();
                        }
                    });
                    saveddialog.show();
                } catch (Exception e) {
                    showMessage(e.toString());
                }
            }
        });

        // Opens the list of exported files.
        image_files.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View _view) {
                Intent _intent = new Intent();
                _intent.setClass(getApplicationContext(), FilesActivity.class);
                startActivity(_intent);
            }
        });
    }

    /**
     * Sets the title, makes the text selectable, loads the style list from the "format" extra,
     * draws the text once and stores the list.
     */
    private void initializeLogic() {
        linear_menu.setVisibility(View.GONE);
        textview_title.setText(getIntent().getStringExtra("title"));
        textview1.setTextIsSelectable(true);
        // Gson returns null when the extra is missing, which the next check turns into an empty
        // list. Numbers parsed here come back as Doubles.
        listmap = new Gson().fromJson(getIntent().getStringExtra("format"), new TypeToken<ArrayList<HashMap<String, Object>>>() {}.getType());
        if (listmap == null) {
            listmap = new ArrayList<>();
        }
        text = getIntent().getStringExtra("text");
        // display() may drop entries whose text no longer matches, so the list stored next holds
        // only entries that survived.
        display();
        jsonformat = new Gson().toJson(listmap);
        pos.edit().putString("stylejson", jsonformat).commit();
    }

    /**
     * Rebuilds the displayed text from text and listmap. An entry gets a span only if its end fits
     * the text and its stored text still matches that range; otherwise its index goes into
     * del_list, and the entry is removed after the loop.
     */
    public void display() {
        textState = textview1.onSaveInstanceState();
        SpannableString spannable = new SpannableString(text);
        del_list.clear();
        // The size is taken once before the loop. Entries are never removed inside the loop, so it
        // stays valid.
        double count = listmap.size();
        int x;
        for (x = 0; x < (int) count; x++) {
            // parseDouble accepts both forms stored in the map, such as "12" from an Integer and
            // "12.0" from a Double, and the cast gives 12.
            start = (int) Double.parseDouble(listmap.get((int) x).get("start").toString());
            end = (int) Double.parseDouble(listmap.get((int) x).get("end").toString());
            // entries whose text no longer matches are dropped
            if (end <= text.length()) {
                // Comparing the stored text with the current text at the same offsets discards a
                // style once the memo text has shifted under it.
                if (text.substring(start, end).equals(listmap.get((int) x).get("selection").toString())) {
                    // The checks are independent ifs on the style name, and each entry has one
                    // name, so each entry gives at most one span.
                    if (listmap.get((int) x).get("style").toString().equals("bold")) {
                        spannable.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    }
                    if (listmap.get((int) x).get("style").toString().equals("italic")) {
                        spannable.setSpan(new StyleSpan(Typeface.ITALIC), start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    }
                    if (listmap.get((int) x).get("style").toString().equals("underline")) {
                        spannable.setSpan(new UnderlineSpan(), start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    }
                    if (listmap.get((int) x).get("style").toString().equals("foreground")) {
                        spannable.setSpan(new ForegroundColorSpan(
                                (int) Double.parseDouble(listmap.get((int) x).get("color").toString())), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    if (listmap.get((int) x).get("style").toString().equals("background")) {
                        spannable.setSpan(new BackgroundColorSpan(
                                (int) Double.parseDouble(listmap.get((int) x).get("color").toString())), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    if (listmap.get((int) x).get("style").toString().equals("bullet")) {
                        // Bullet with a 20-pixel gap, drawn in black.
                        spannable.setSpan(new BulletSpan(20, Color.BLACK), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    if (listmap.get((int) x).get("style").toString().equals("textsize")) {
                        // The stored size is used as pixels, for example 40 from the size grid.
                        spannable.setSpan(new AbsoluteSizeSpan(
                                (int) Double.parseDouble(listmap.get((int) x).get("textsize").toString())),
                            start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    if (listmap.get((int) x).get("style").toString().equals("strike")) {
                        spannable.setSpan(new StrikethroughSpan(), start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    }
                    if (listmap.get((int) x).get("style").toString().equals("superscript")) {
                        spannable.setSpan(new SuperscriptSpan(), start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    }
                    if (listmap.get((int) x).get("style").toString().equals("subscript")) {
                        spannable.setSpan(new SubscriptSpan(), start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    }
                    if (listmap.get((int) x).get("style").toString().equals("imagespan")) {
                        // Turns the stored absolute image path into a content Uri through the
                        // app's ".provider" FileProvider. The ImageSpan then draws the image in
                        // place of the covered characters.
                        Uri myuri = FileProvider.getUriForFile(
                            this,
                            getApplication().getPackageName() + ".provider",
                            new File(listmap.get(x).get("imagepath").toString()));
                        spannable.setSpan(new ImageSpan(this, myuri), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    if (listmap.get((int) x).get("style").toString().equals("align left")) {
                        spannable.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    if (listmap.get((int) x).get("style").toString().equals("align center")) {
                        spannable.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    if (listmap.get((int) x).get("style").toString().equals("align right")) {
                        spannable.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                } else {
                    del_list.add((int) x);
                }
            } else {
                del_list.add((int) x);
            }
        }
        // Sorting and then reversing puts the indexes in descending order. Removing from the
        // highest index first keeps the lower indexes valid: with [1, 3], entry 3 goes before
        // entry 1.
        Collections.sort(del_list);
        Collections.reverse(del_list);
        if (del_list.size() != 0) {
            while (del_list.size() > 0) {
                // The int cast selects List.remove(int index) and not remove(Object), which would
                // look for an equal element.
                listmap.remove((int) del_list.get(0));
                del_list.remove(0);
            }
        }
        textview1.setText(spannable);
        // Restoring the saved state keeps the scroll position and selection after setText.
        textview1.onRestoreInstanceState(textState);
    }

    /**
     * Adds the current start..end range as an entry of the given style, or widens existing entries
     * of that style that it overlaps. Then it redraws, stores the list and persists it. Callers
     * must set start and end first, since display() overwrites them.
     */
    public void setStyle(String _style) {
        int x;
        // The selected text is stored with a new entry so display() can later check that the
        // range still holds the same characters.
        selected_text = text.substring(start, end);
        del_list.clear();
        // Collects entries of the same style whose range contains the new end or the new start,
        // with both bounds inclusive. Example: bold 5..10 and a new bold 8..15 is collected
        // because 8 lies in 5..10. A new 2..20 around it contains neither end and is added as a
        // separate entry.
        for (x = 0; x < listmap.size(); x++) {
            if (listmap.get((int) x).get("style").toString().equals(_style)) {
                if (end >= (int) Double.parseDouble(listmap.get((int) x).get("start").toString()) &&
                        end <= (int) Double.parseDouble(listmap.get((int) x).get("end").toString())) {
                    del_list.add((int) x);
                } else if (start >= (int) Double.parseDouble(listmap.get((int) x).get("start").toString()) &&
                        start <= (int) Double.parseDouble(listmap.get((int) x).get("end").toString())) {
                    del_list.add((int) x);
                }
            }
        }
        Collections.sort(del_list);
        Collections.reverse(del_list);
        // No overlap: one new entry with the exact range, plus the extra value the style needs.
        if (del_list.size() == 0) {
            map = new HashMap<>();
            map.put("style", _style);
            map.put("start", start);
            map.put("end", end);
            if (_style.equals("foreground")) {
                map.put("color", fgcolor);
            } else if (_style.equals("background")) {
                map.put("color", bgcolor);
            }
            if (_style.equals("textsize")) {
                map.put("textsize", text_size);
            }
            if (_style.equals("imagespan")) {
                map.put("imagepath", imagepath);
            }
            map.put("selection", selected_text);
            listmap.add(map);
        } else {
            // Each collected entry is replaced by one combining it with the new range. Example:
            // bold 0..5 and 8..12 with a new 4..9 produce 4..12 and 0..9. For colors and sizes,
            // the new value covers the whole widened range.
            while (del_list.size() > 0) {
                map = new HashMap<>();
                map.put("style", _style);
                // The widened entry spans the new range and the collected entry's range. Merged
                // bounds are Doubles, while fresh ones are Integers. Both are read back through
                // parseDouble.
                double merged_start = Math.min(start, Double.parseDouble(listmap.get(del_list.get(0)).get("start").toString()));
                double merged_end = Math.max(end, Double.parseDouble(listmap.get(del_list.get(0)).get("end").toString()));
                map.put("start", merged_start);
                map.put("end", merged_end);
                if (_style.equals("foreground")) {
                    map.put("color", fgcolor);
                } else if (_style.equals("background")) {
                    map.put("color", bgcolor);
                }
                if (_style.equals("textsize")) {
                    map.put("textsize", text_size);
                }
                if (_style.equals("imagespan")) {
                    map.put("imagepath", imagepath);
                }
                // The text of the widened range, so that display() keeps the entry.
                map.put("selection", text.substring((int) merged_start, (int) merged_end));
                // The new entry is added at the end before the old one is removed. The indexes
                // still waiting in del_list are lower, so they stay valid.
                listmap.add(map);
                listmap.remove((int) del_list.get(0));
                del_list.remove(0);
            }
        }
        if (listmap == null) {
            listmap = new ArrayList<>();
        }
        // Redraws with the updated list, then stores it as JSON in the preferences.
        display();
        jsonformat = new Gson().toJson(listmap);
        pos.edit().putString("stylejson", jsonformat).commit();
    }

    /**
     * Any successful result with data is taken as the picked image, and its Uri is copied by
     * savefile.
     */
    @Override
    public void onActivityResult(int _requestCode, int _resultCode, Intent _data) {
        super.onActivityResult(_requestCode, _resultCode, _data);
        if (_resultCode == Activity.RESULT_OK && _data != null) {
            Uri myuri = _data.getData();
            savefile(myuri);
        }
    }

    /**
     * Copies the picked image into the app's external Images directory under a name built from the
     * current time in milliseconds. If the copy succeeds, it stores an "imagespan" entry for the
     * current selection that points to the copy.
     */
    void savefile(Uri myuri) {
        // The ".jpg" name is used whatever the source format, and the bytes are copied unchanged.
        String imagefile = String.valueOf(System.currentTimeMillis()) + ".jpg";
        String filepath = getExternalFilesDir(null).getAbsolutePath() + "/Images/";
        try {
            InputStream inputStream = getContentResolver().openInputStream(myuri);
            File file = new File(filepath);
            if (!file.exists()) {
                file.mkdirs();
            }
            File result = new File(filepath, imagefile);
            // Set before the copy so that setStyle, called after it, stores this path in the
            // entry.
            imagepath = result.getAbsolutePath();
            BufferedOutputStream outStream = new BufferedOutputStream(new FileOutputStream(result));
            // Copies in chunks of 1024 bytes until read reports no more data.
            byte[] buffer = new byte[1024];
            int lengthRead;
            try {
                while ((lengthRead = inputStream.read(buffer)) > 0) {
                    outStream.write(buffer, 0, lengthRead);
                }
            } finally {
                inputStream.close();
                outStream.close();
            }
            // The style is applied only after the copy succeeded. Both streams are closed either
            // way, and on an IOException no entry is added.
            setStyle("imagespan");
        } catch (IOException e) {
            // The error is logged and also shown as a toast. No entry is added and display() is
            // not called.
            e.printStackTrace();
            showMessage(e.toString());
        }
    }

    /**
     * Short toast used for export and image copy errors.
     */
    public void showMessage(String _s) {
        Toast.makeText(getApplicationContext(), _s, Toast.LENGTH_SHORT).show();
    }

    /**
     * Feeds the rows of the remove-selected-spans dialog: one row per style entry, each with a
     * delete button.
     */
    public class Listview1Adapter extends BaseAdapter {

        /**
         * The list given to the constructor. getCount and getItem read it, while getView reads
         * listmap directly, and the dialog passes listmap itself.
         */
        ArrayList<HashMap<String, Object>> _data;

        public Listview1Adapter(ArrayList<HashMap<String, Object>> _arr) {
            _data = _arr;
        }

        @Override
        public int getCount() {
            return _data.size();
        }

        @Override
        public HashMap<String, Object> getItem(int _index) {
            return _data.get(_index);
        }

        @Override
        public long getItemId(int _index) {
            // The row id is just the position.
            return _index;
        }

        @Override
        public View getView(final int _position, View _v, ViewGroup _container) {
            // A new row is inflated only when no recycled view is passed in.
            LayoutInflater _inflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View _view = _v;
            if (_view == null) {
                _view = _inflater.inflate(R.layout.dialog_listitem, null);
            }

            final TextView textview1 = _view.findViewById(R.id.dialoglistitemTextView1);
            final TextView textview2 = _view.findViewById(R.id.dialoglistitemTextView2);
            final ImageView imageview_delete = _view.findViewById(R.id.dialoglistitemImageView1);

            // Each row shows the style name and the text it covers.
            textview1.setText(listmap.get(_position).get("style").toString());
            textview2.setText(listmap.get(_position).get("selection").toString());

            // The listener is bound to the position at bind time. notifyDataSetChanged makes the
            // list rebind the rows, so the positions after a removed entry move up by one.
            imageview_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View _view) {
                    listmap.remove(_position);
                    ((BaseAdapter) list1adapter).notifyDataSetChanged();
                }
            });
            return _view;
        }
    }
}

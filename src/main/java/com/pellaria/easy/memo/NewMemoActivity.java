package com.pellaria.easy.memo;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes a new memo or edits one. MainActivity leaves "a" in preferences "number" as the key
 * minus one of the memo to edit, or empty for a new memo.
 */
public class NewMemoActivity extends AppCompatActivity {
	
	private EditText title;
	private EditText contents;
	/**
	 * The memo's key in preferences "memo": contents under "k", title under "mk", date under "nk".
	 */
	private long key;
	
	private SharedPreferences m;
	private SharedPreferences pos;
	private SharedPreferences setting;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newmemo);
		initialize();
	}
	
	private void initialize() {
		title = findViewById(R.id.newmemo_title);
		contents = findViewById(R.id.newmemo_contents);
		Button save = findViewById(R.id.newmemo_save);
		Button pdf = findViewById(R.id.newmemo_pdf);
		Button styled = findViewById(R.id.newmemo_styled);
		m = getSharedPreferences("memo", Activity.MODE_PRIVATE);
		pos = getSharedPreferences("number", Activity.MODE_PRIVATE);
		setting = getSharedPreferences("setting", Activity.MODE_PRIVATE);
		
		String a = pos.getString("a", "");
		if (a.matches("\\d+")) {
			key = Long.parseLong(a) + 1;
			title.setText(m.getString("m" + key, ""));
			contents.setText(m.getString(String.valueOf(key), ""));
		} else {
			// A new memo takes the first free key, the one that ends the list.
			key = 1;
			while (!m.getString(String.valueOf(key), "").equals("")) {
				key++;
			}
		}
		if (!setting.getString("textsize", "").equals("")) {
			contents.setTextSize(Float.parseFloat(setting.getString("textsize", "")));
		}
		
		save.setOnClickListener(_view -> {
			// Empty contents would end the list and hide every memo after this one.
			if (contents.getText().toString().equals("")) {
				Toast.makeText(getApplicationContext(), R.string.empty_memo, Toast.LENGTH_SHORT).show();
			} else {
				// The list shows the first 11 characters of the date, "17 Dec 2026".
				String date = new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.ENGLISH).format(new Date());
				m.edit().putString(String.valueOf(key), contents.getText().toString())
						.putString("m" + key, title.getText().toString())
						.putString("n" + key, date).commit();
				finish();
			}
		});
		
		pdf.setOnClickListener(_view -> {
			pos.edit().putString("text1", title.getText().toString())
					.putString("text2", contents.getText().toString()).commit();
			startActivity(new Intent(getApplicationContext(), PreviewActivity.class));
		});
		
		styled.setOnClickListener(_view -> {
			Intent intent = new Intent(getApplicationContext(), ReadtextActivity.class);
			intent.putExtra("title", title.getText().toString());
			intent.putExtra("text", contents.getText().toString());
			intent.putExtra("format", pos.getString("stylejson", ""));
			startActivity(intent);
		});
	}
}

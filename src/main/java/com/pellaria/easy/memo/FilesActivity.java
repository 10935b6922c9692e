/*
 * Lists the files in the MMemo folder under the app's external files folder in alphabetical order.
 * A tap asks another app to view the tapped file through a FileProvider content Uri, with read
 * permission granted. The names list backs the adapter and is also read by the click listener, so
 * a row position is an index into names.
 */
package com.pellaria.easy.memo;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Lists the files in MMemo/ under the app's external files folder: the saved PDFs and the backup.
 */
public class FilesActivity extends AppCompatActivity {
	
	private final ArrayList<String> names = new ArrayList<>();
	private File folder;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.files);
		initialize();
	}
	
	private void initialize() {
		ListView listview = findViewById(R.id.files_list);
		folder = new File(getExternalFilesDir(null), "MMemo");
		// Before the first save or backup there is no folder, and the list stays empty.
		String[] files = folder.list();
		if (files != null) {
			Collections.addAll(names, files);
			Collections.sort(names);
		}
		listview.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
		listview.setOnItemClickListener((parent, _view, _position, id) -> {
			String name = names.get(_position);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.setDataAndType(FileProvider.getUriForFile(this, getPackageName() + ".provider", new File(folder, name)),
					name.endsWith(".pdf") ? "application/pdf" : "*/*");
			// With no app able to view the file, startActivity throws ActivityNotFoundException
			// and only a toast is shown.
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found, Toast.LENGTH_SHORT).show();
			}
		});
	}
}

/*
 * Shows the stored memos as a newest-first list and handles opening, deleting, copying, sharing,
 * duplicating, searching, backing up and restoring them. Memos live in the "memo" preferences
 * under numbered keys from 1 upward: the body under the bare number, the title under "m" plus the
 * number and the date under "n" plus the number, and the first key with an empty body ends the
 * list. refresh and _search walk those keys into map and counter, which Listview1Adapter reads in
 * reverse, and leave nextKey one past the last key walked. Each edit made here writes the
 * preferences and then calls refresh, which also rebuilds savedlist in the background for the
 * backup.
 */
package com.pellaria.easy.memo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.FileProvider;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends AppCompatActivity {
	
	/**
	 * Request code that onActivityResult matches to pick the restore result out of other returns.
	 */
	private static final int REQUEST_PICK_FILE = 101;
	
	/**
	 * Number of shift-down passes a delete makes, worked out from nextKey and the deleted key.
	 */
	private double shifts;
	/**
	 * Holds one past the last stored key after refresh or _search; copies and restores append
	 * here.
	 */
	private int nextKey = 0;
	/**
	 * While true, each row shows its delete icon, and a row tap or fab tap leaves the mode instead
	 * of opening a memo.
	 */
	private boolean delete_mode = false;
	/**
	 * Stays 0 until the first onStop, so onStart knows whether listState holds a scroll state.
	 */
	private int stopped;
	Parcelable listState;
	
	private SearchView searchview;
	
	private final Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
	/**
	 * One row per listed memo, in key order, with "data" for the title, "date" for the first 11
	 * characters of the date and "contents" for the body.
	 */
	private final ArrayList<HashMap<String, String>> map = new ArrayList<>();
	/**
	 * Labels such as "3. " parallel to map; the text before the dot is the memo's stored key,
	 * which still holds when _search drops rows.
	 */
	private final ArrayList<String> counter = new ArrayList<>();
	/**
	 * Backup rows as Gson writes them, with the body under "content"; refresh's background task
	 * and the backup action both lock on this list.
	 */
	private final ArrayList<HashMap<String, Object>> savedlist = new ArrayList<>();
	/**
	 * One shared intent, retargeted with setClass before each screen change.
	 */
	private final Intent i1 = new Intent();
	
	private ListView listview1;
	Button _fab;
	LinearLayout linear11;
	
	private SharedPreferences m;
	private SharedPreferences pos;
	private SharedPreferences setting;
	
	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		setContentView(R.layout.main);
		
		MobileAds.initialize(this, new OnInitializationCompleteListener() {
			@Override
			public void onInitializationComplete(InitializationStatus initializationStatus) {
			}
		});
		
		initialize();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		// searchview is built in initialize, which onCreate runs before the menu is created, so
		// the action view is already set up here.
		menu.add(R.string.search).setActionView(searchview).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.info: {
				i1.setClass(getApplicationContext(), InfoActivity.class);
				startActivity(i1);
				break;
			}
			case R.id.delete: {
				// Redrawing makes getView run again and show every row's delete icon.
				delete_mode = true;
				((BaseAdapter) listview1.getAdapter()).notifyDataSetChanged();
				break;
			}
			case R.id.restore: {
				// The picked file comes back through onActivityResult under REQUEST_PICK_FILE.
				startActivityForResult(pick, REQUEST_PICK_FILE);
				break;
			}
			case R.id.files: {
				i1.setClass(getApplicationContext(), FilesActivity.class);
				startActivity(i1);
				break;
			}
			case R.id.settings: {
				i1.setClass(getApplicationContext(), SettingsActivity.class);
				startActivity(i1);
				break;
			}
			case R.id.backup: {
				// Writes savedlist as refresh last built it, once no rebuild is under way.
				String backupPath = this.getExternalFilesDir(null).getAbsolutePath() + "/MMemo/memobackup.json";
				synchronized (savedlist) {
					FileUtil.writeFile(backupPath, new Gson().toJson(savedlist));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("*/*");
				shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", new File(backupPath)));
				startActivity(Intent.createChooser(shareIntent, "Send to"));
				break;
			}
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void initialize() {
		
		listview1 = findViewById(R.id.listview1);
		_fab = findViewById(R.id._fab);
		AdView adView = findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		// The picker asks for a single file of any type, so that a backup typed as JSON can be
		// picked too. Its name is checked when it comes back.
		pick.setType("*/*");
		pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
		// "memo" holds the memos, "number" key "a" passes a chosen memo to NewMemoActivity, and
		// "setting" holds the list colors.
		m = getSharedPreferences("memo", Activity.MODE_PRIVATE);
		pos = getSharedPreferences("number", Activity.MODE_PRIVATE);
		setting = getSharedPreferences("setting", Activity.MODE_PRIVATE);
		stopped = 0;
		searchview = new SearchView(MainActivity.this);
		searchview.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			public boolean onQueryTextChange(String s) {
				_search(s);
				return false;
			}
			
			public boolean onQueryTextSubmit(String s) {
				return false;
			}
		});
		
		adView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
			}
			
			@Override
			public void onAdFailedToLoad(LoadAdError adError) {
			}
			
			@Override
			public void onAdOpened() {
			}
			
			@Override
			public void onAdClicked() {
			}
			
			@Override
			public void onAdClosed() {
			}
		});
		
		listview1.setOnItemClickListener((parent, _view, _position, id) -> {
			if (delete_mode){
				exit_delete_mode();
			} else {
				// Rows are shown newest first, so position p maps to counter index size-1-p. With
				// counter ["1. ","2. ","3. "], position 0 gives "3. ", n = 3, and "a" is set to
				// "2", the key minus one.
				String label = counter.get(counter.size() - 1 - _position);
				double n = Double.parseDouble(label.substring(0, label.indexOf(".")));
				pos.edit().putString("a", String.valueOf((long)(n-1))).commit();
				i1.setClass(getApplicationContext(), NewMemoActivity.class);
				startActivity(i1);
			}
		});
		
		listview1.setOnItemLongClickListener((parent, _view, _position, id) -> {
			listState = listview1.onSaveInstanceState();
			final PopupMenu popup = new PopupMenu(MainActivity.this, _view);
			Menu menu = popup.getMenu();
			popup.getMenuInflater().inflate(R.menu.listview_popup, menu);
			popup.setOnMenuItemClickListener(item -> {
				// The key is parsed the same way as for a row tap, from the reversed label.
				String label = counter.get(counter.size() - 1 - _position);
				double n = Double.parseDouble(label.substring(0, label.indexOf(".")));
				switch (item.getItemId()) {
					case R.id.main_delete: {
						// Shifts every later stored memo down one key, starting at the deleted one.
						// After refresh and _search, nextKey is one past the last stored key, so this
						// also holds for a filtered list. For example, with 3 memos and n = 2, shifts = 3 and
						// the loop copies 3→2, 4→3 and 5→4. Keys past the end read as empty, so
						// key 3 becomes empty and refresh stops there.
						shifts = nextKey - n + 1;
						for (int i = 0; i < (int) shifts; i++) {
							m.edit().putString(String.valueOf((long) (n)), m.getString(String.valueOf((long) (n+1)), "")).commit();
							m.edit().putString("m" + String.valueOf((long) (n)), m.getString("m" + String.valueOf((long) (n+1)), "")).commit();
							m.edit().putString("n" + String.valueOf((long) (n)), m.getString("n" + String.valueOf((long) (n+1)), "")).commit();
							n++;
						}
						refresh();
						break;
					}
					case R.id.main_copy_clipboard: {
						ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
						// Copies only the body, not the title or date.
						ClipData clip = ClipData.newPlainText("clipboard", m.getString(String.valueOf((long) (n)), ""));
						clipboard.setPrimaryClip(clip);
						Toast.makeText(getApplicationContext(), R.string.copied, Toast.LENGTH_SHORT).show();
						break;
					}
					case R.id.main_share: {
						// The title becomes the share subject and the body the shared text.
						String _message = m.getString(String.valueOf((long) (n)), "");
						String _subject = m.getString("m" + String.valueOf((long) (n)), "");
						Intent shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_SUBJECT, _subject);
						shareIntent.putExtra(Intent.EXTRA_TEXT, _message);
						startActivity(Intent.createChooser(shareIntent, "Share using"));
						break;
					}
					case R.id.main_create_copy: {
						// After refresh or _search, nextKey is one past the last stored key, so the
						// copy is appended at the end.
						m.edit().putString(String.valueOf(nextKey), m.getString(String.valueOf((long) (n)), "")).commit();
						m.edit().putString("m" + String.valueOf(nextKey), m.getString("m" + String.valueOf((long) (n)), "")).commit();
						m.edit().putString("n" + String.valueOf(nextKey), m.getString("n" + String.valueOf((long) (n)), "")).commit();
						counter.add(nextKey + ". ");
						nextKey++;
						refresh();
						break;
					}
				}
				return true;
			});
			popup.show();
			return true;
		});
		
		_fab.setOnClickListener(_view -> {
			if(delete_mode){
				exit_delete_mode();
			} else {
				i1.setClass(getApplicationContext(), NewMemoActivity.class);
				startActivity(i1);
			}
		});
		
		// The panel linear11 holds the text read from the "mainpage" asset and is shown only when
		// there are no memos.
		TextView textview11 = findViewById(R.id.textview11);
		TextView textview12 = findViewById(R.id.textview12);
		linear11 = findViewById(R.id.linear11);
		String st = "";
		
		try {
			InputStream is = getAssets().open("mainpage");
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			st = new String(buffer);
			is.close();
		} catch (IOException e) {
			showMessage(e.toString());
		}
		
		textview11.setText(st);
		// Opens a fixed web address in whatever app handles viewing it.
		textview12.setOnClickListener(_view -> {
			Intent i = new Intent();
			i.setAction(Intent.ACTION_VIEW);
			i.setData(Uri.parse("https://youtu.be/a8gP8eyw2Uw"));
			startActivity(i);
		});
	}
	
	/**
	 * Rebuilds map, counter and the adapter from every stored key, resets the empty-state panel,
	 * and queues a background copy of the rows into savedlist.
	 */
	private void refresh(){
		nextKey = 1;
		map.clear();
		counter.clear();
		// A memo whose body is empty ends the walk, so later keys are not listed.
		while (!m.getString(String.valueOf(nextKey), "").equals("")) {
			HashMap<String, String> item = new HashMap<>();
			item.put("data", m.getString("m" + String.valueOf(nextKey), ""));
			// Each stored date needs at least 11 characters, or substring throws.
			item.put("date", m.getString("n" + String.valueOf(nextKey), "").substring(0, 11));
			item.put("contents", m.getString(String.valueOf(nextKey), ""));
			map.add(item);
			counter.add(nextKey + ". ");
			nextKey ++;
		}
		Listview1Adapter customAdapter = new Listview1Adapter(map);
		listview1.setAdapter(customAdapter);
		((BaseAdapter)listview1.getAdapter()).notifyDataSetChanged();
		// The empty-state panel shows only when no memo was found.
		if(map.size()==0){
			linear11.setVisibility(View.VISIBLE);
		} else {
			linear11.setVisibility(View.GONE);
		}
		
		// A new single-thread executor is made on each call, so two quick refreshes may fill
		// savedlist in either order, each under the lock.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		// The background reads a copy of the rows, as a search may change map meanwhile.
		final ArrayList<HashMap<String, String>> rows = new ArrayList<>(map);
		executor.execute(() -> {
			synchronized (savedlist) {
				savedlist.clear();
				for(int i=0; i < rows.size(); i++){
					HashMap<String, Object> doc = new HashMap<>();
					doc.put("data", rows.get(i).get("data"));
					doc.put("date", rows.get(i).get("date"));
					doc.put("content", rows.get(i).get("contents"));
					savedlist.add(doc);
				}
			}
		});
		// The thread ends once its one task is done.
		executor.shutdown();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Clearing "a" on each start means a fab tap opens NewMemoActivity with "a" empty, while a
		// row tap writes a key first.
		pos.edit().putString("a", "").apply();
		// Reloads from the preferences so edits made in other screens show up.
		refresh();
		// stopped becomes 1 only in onStop, so the first start has no saved scroll state to restore.
		if(stopped != 0){
			// refresh has just set a new adapter, so the saved scroll position is restored after
			// it, not before.
			listview1.onRestoreInstanceState(listState);
		}
	}
	
	@Override
	public void onBackPressed() {
		// Leaves "a" as "open" before the activity goes back.
		pos.edit().putString("a", "open").apply();
		super.onBackPressed();
	}
	
	@Override
	protected void onStop() {
		// Kept so onStart can put the list back at the same scroll position.
		listState = listview1.onSaveInstanceState();
		stopped = 1;
		super.onStop();
	}
	
	/**
	 * Redrawing hides the delete icons again.
	 */
	public void exit_delete_mode(){
		delete_mode = false;
		((BaseAdapter) listview1.getAdapter()).notifyDataSetChanged();
	}
	
	/**
	 * Lists memos whose body or title contains query, ignoring case; an empty query matches every
	 * memo. It leaves linear11 and savedlist as refresh set them.
	 */
	public void _search(final String query) {
		// nextKey still counts every stored key, so counter keeps each match's real key. This lets
		// long-press actions on filtered rows address the right memo.
		nextKey = 1;
		map.clear();
		counter.clear();
		while (!m.getString(String.valueOf(nextKey), "").equals("")) {
			if (m.getString(String.valueOf(nextKey), "").toLowerCase().contains(query.toLowerCase()) || m.getString("m" + String.valueOf(nextKey), "").toLowerCase().contains(query.toLowerCase())) {
				HashMap<String, String> item = new HashMap<>();
				item.put("data", m.getString("m" + String.valueOf(nextKey), ""));
				item.put("date", m.getString("n" + String.valueOf(nextKey), "").substring(0, 11));
				item.put("contents", m.getString(String.valueOf(nextKey), ""));
				map.add(item);
				counter.add(nextKey + ". ");
			}
			nextKey ++;
		}
		Listview1Adapter customAdapter = new Listview1Adapter(map);
		listview1.setAdapter(customAdapter);
		((BaseAdapter)listview1.getAdapter()).notifyDataSetChanged();
	}

	@Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data){
      super.onActivityResult(requestCode, resultCode, data);
      if (requestCode == REQUEST_PICK_FILE && resultCode == Activity.RESULT_OK) {
         ArrayList<String> _filePath = new ArrayList<>();
         if (data != null) {
            // ClipData is read when the picker returns several items; otherwise the single Uri
            // comes from getData. Both become paths through FileUtil.
            if (data.getClipData() != null) {
               for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                  ClipData.Item _item = data.getClipData().getItemAt(i);
                  Uri _uri = _item.getUri();
                  _filePath.add(FileUtil.convertUriToFilePath(getApplicationContext(), _uri));
               }
            } else {
               Uri _uri = data.getData();
               _filePath.add(FileUtil.convertUriToFilePath(getApplicationContext(), _uri));
            }
         }
			// Only the first picked path is used.
			String file = _filePath.get(0);
			if (file.endsWith(".json")){
				try {
					// Each entry needs "content", "data" and "date"; a missing one throws in
					// toString, which the catch shows as a toast, with the earlier entries already
					// written.
					final ArrayList<HashMap<String, Object>> temp = new Gson().fromJson(FileUtil.readFile(file), new TypeToken<ArrayList<HashMap<String, Object>>>(){}.getType());
					 
					// Restored memos are added after the existing ones, starting at nextKey. The date
					// is stored untrimmed.
					for(int i=0; i < temp.size(); i++){
					 m.edit().putString(String.valueOf(nextKey), temp.get(i).get("content").toString()).commit();
					 m.edit().putString("m" + String.valueOf(nextKey), temp.get(i).get("data").toString()).commit();
					 m.edit().putString("n" + String.valueOf(nextKey), temp.get(i).get("date").toString()).commit();
					 counter.add(nextKey + ". ");
					 nextKey ++;
				 	}
					refresh();
				} catch (Exception e) {
					showMessage(e.toString());
				}
			} else {
				Toast.makeText(getApplicationContext(), R.string.unsupported_format, Toast.LENGTH_LONG).show();
			}
		}
   }
	
	private void showMessage(String _s) {
		Toast.makeText(getApplicationContext(), _s, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Draws each row from the activity's map and counter; _data only gives the row count.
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
			// The id is just the position, as rows have no stable id.
			return _index;
		}
		
		@SuppressLint("InflateParams")
		@Override
		public View getView(final int _position, View _v, ViewGroup _container) {
			LayoutInflater _inflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View _view = _v;
			if (_view == null) {
				// A recycled row view is reused; a new one is inflated only when none is passed
				// in.
				_view = _inflater.inflate(R.layout.lmap, null);
			}
			
			final TextView textview1 = _view.findViewById(R.id.textview1);
			final TextView textview2 = _view.findViewById(R.id.textview2);
			final LinearLayout linear = _view.findViewById(R.id.linear1);
			final ImageView image = _view.findViewById(R.id.lmapimage1);
			
			// The first line shows the key label and title, such as "2. Groceries"; the second
			// shows the date prefix, ": " and the body, all read in reverse order.
			textview1.setText(counter.get(counter.size() - 1 - _position) + map.get(counter.size() - 1 - _position).get("data"));
			textview2.setText(map.get(counter.size() - 1 - _position).get("date").substring(0, 11) + ": " + map.get(counter.size() - 1 - _position).get("contents"));
			// Colors are stored as decimal strings of color ints and parsed with Integer.valueOf;
			// an empty value keeps the layout's colors.
			if(!setting.getString("textcolor", "").equals("")){
				textview1.setTextColor(Integer.valueOf(setting.getString("textcolor", "")));
				textview2.setTextColor(Integer.valueOf(setting.getString("textcolor", "")));
			}
			if(!setting.getString("backcolor", "").equals("")){
				linear.setBackgroundColor(Integer.valueOf(setting.getString("backcolor", "")));
			}
			if(delete_mode){
				image.setVisibility(View.VISIBLE);
			} else {
				image.setVisibility(View.GONE);
			}
			// The icon's frame, which also holds its word, shows and hides with it.
			((View) image.getParent()).setVisibility(image.getVisibility());
			// Tapping the icon deletes that memo by the same shift-down as the popup's delete,
			// then refreshes.
			image.setOnClickListener(v -> {
				String label = counter.get(counter.size() - 1 - _position);
				double n = Double.parseDouble(label.substring(0, label.indexOf(".")));
				shifts = nextKey - n + 1;
				for (int i = 0; i < (int) shifts; i++) {
					m.edit().putString(String.valueOf((long) (n)), m.getString(String.valueOf((long) (n+1)), "")).commit();
					m.edit().putString("m" + String.valueOf((long) (n)), m.getString("m" + String.valueOf((long) (n+1)), "")).commit();
					m.edit().putString("n" + String.valueOf((long) (n)), m.getString("n" + String.valueOf((long) (n+1)), "")).commit();
					n++;
				}
				refresh();
			});
			
			return _view;
		}
	}
}

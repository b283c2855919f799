/*
 * Searches the verses of one of up to three configured Bible databases and lets the user pick a
 * hit to return to the caller. processSearch reads the keyword and the chosen translation, then
 * starts a worker thread that runs doSearch. doSearch queries SQLite and posts the verse list to
 * SearchHandler, which refills the shared VerseAdapter on the main thread and calls displayResult.
 * Static fields hold the keyword, the results and the spinner choice, so a recreated activity
 * shows the last search again. onCreateOptionsMenu must run before a search, because processSearch
 * reads the spinner from the stored actionBarMenu.
 */
package com.jalbeza.bible;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.jalbeza.audio.AudioLink;
import com.jalbeza.audio.AudioUtil;
import com.jalbeza.dto.VerseInfo;
import com.jalbeza.setting.BibleConfig;
import com.jalbeza.util.ColorMap;
import com.jalbeza.util.DBUtil;
import com.jalbeza.util.HttpUtil;
import com.jalbeza.util.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends BaseActivity {
	/**
	 * Set in onCreate from the app theme; VerseAdapter uses it to pick day or night colours and
	 * markup.
	 */
	static boolean isDay;
	/**
	 * Static so that SearchHandler, which is a static class, can reach the adapter without holding
	 * an activity.
	 */
	static VerseAdapter verseAdapter;
	static String keyword;
	/**
	 * Holds the last search's rows across activity recreation; onCreate copies it back into the
	 * new adapter.
	 */
	static List<VerseInfo> resultList = new ArrayList<VerseInfo>();
	Menu actionBarMenu;
	static SearchHandler searchHandler;
	/**
	 * Remembers the translation chosen in the spinner, so onCreateOptionsMenu can select it again.
	 */
	static int spinnerSelectedIndex;
	/**
	 * Delivers results from the worker thread to the main thread. The weak reference lets an
	 * activity that has been destroyed be collected while a search is still running.
	 */
	private static class SearchHandler extends Handler {
		private WeakReference<SearchActivity> weakReference;
		public SearchHandler(SearchActivity activity){
			weakReference = new WeakReference<SearchActivity>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			// The static adapter is refreshed before the activity check, so the stored results
			// stay current even if the activity is gone.
			List<VerseInfo> resultList = (List<VerseInfo>)msg.obj;
			verseAdapter.clear();
			verseAdapter.addAll(resultList);
			verseAdapter.notifyDataSetChanged();
			SearchActivity activity = weakReference.get();
			if (activity == null) return;
			activity.displayResult();
			EditText editText = activity.findViewById(R.id.searchEdit);
			InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			// Hides the soft keyboard once the results are shown.
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.search);
		Toolbar toolBar = this.findViewById(R.id.toolBar);
		setSupportActionBar(toolBar);
		isDay = ColorMap.getInstance(this).getAppThemeResource()==R.style.AppTheme_Light;
		searchHandler = new SearchHandler(this);
		setTitle("Bible Search");
		verseAdapter = new VerseAdapter(this);
		
		//set text color
		EditText txtKeyword = findViewById(R.id.searchEdit);
		boolean isNight = ColorMap.getInstance(this).getAppThemeResource()!=R.style.AppTheme_Light;
		if (isNight) {
			txtKeyword.setTextColor(this.getResources().getColor(R.color.text_primary_dark));
		} else {
			txtKeyword.setTextColor(this.getResources().getColor(R.color.text_primary_light));
		}
		
		txtKeyword.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		// Triggers a search only for a key event whose code is Enter; an IME action that arrives
		// with a null event is ignored. Returning false leaves the default editor handling in
		// place.
		txtKeyword.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
					processSearch();
				return false;
			}});
		
		// Restores the keyword from the previous search after recreation.
		if (keyword!=null){
			txtKeyword.setText(keyword);
		}
		
		
		ListView scripture = this.findViewById(R.id.search_result_list);
		
		
		scripture.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onVerseItemClick(position);
			}
		});
		
		ImageButton btnSearch =findViewById(R.id.searchButton);
		btnSearch.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				processSearch();
			}
			
		});
		scripture.setAdapter(verseAdapter);
		// Shows the previous results again without running a new query.
		if (resultList != null && resultList.size() > 0) {
			verseAdapter.addAll(resultList);
			verseAdapter.notifyDataSetChanged();
		}
		
	}
	/**
	 * Sends the tapped verse's location and translation back to the caller as extras under result
	 * code 1, then closes the search screen.
	 */
	void onVerseItemClick(int position) {
		ListView scripture = this.findViewById(R.id.search_result_list);
		VerseInfo verse = (VerseInfo)scripture.getAdapter().getItem(position);
		Intent intent = new Intent();
		intent.putExtra("book", verse.bookId);
		intent.putExtra("chapter", verse.chapterId);
		intent.putExtra("verse", verse.verseId);
		intent.putExtra("bibleCode",verse.bibleCode);
		setResult(1, intent);
		finish();
	}
	/**
	 * Runs on the main thread and does the work the query needs first: logs the keyword, converts
	 * it, picks the Bible code and shows a progress dialog. The query itself runs in doSearch on a
	 * new thread.
	 */
	private void processSearch() {
		EditText txtKeyword = findViewById(R.id.searchEdit);
		String keyword = txtKeyword.getText().toString();
		
		// The raw text the user typed is posted before the keyword is converted.
		HttpUtil.postSearchKeyword(this,keyword);
		// The converter is called by name through reflection; when the call yields null, the raw
		// text is used instead.
		keyword = (String)Util.invokeStaticMethod("convertSearchKeyword", AudioUtil.class, new Class[]{Context.class,String.class}, 
				new Object[]{SearchActivity.this,keyword});
		if (keyword==null) keyword = txtKeyword.getText().toString();
		
		MenuItem switchMenuItem = actionBarMenu.findItem(R.id.menu_searchversion);
		SharedPreferences settings = this.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
		String bibleCode = null;
		// The single-Bible menu has no version spinner, so the search always uses the first
		// configured code.
		if (switchMenuItem==null){
			bibleCode = settings.getString("first_bible_code", null);
		} else {
			String code1 = settings.getString("first_bible_code", null);
			String code2 = settings.getString("second_bible_code", null);
			String code3 = settings.getString("third_bible_code", null);
			Spinner spinner = (Spinner)switchMenuItem.getActionView();
			int selectedIndex = spinner.getSelectedItemPosition();
			spinnerSelectedIndex = selectedIndex;
			// Spinner positions 0, 1 and 2 map to the first, second and third codes. Any other
			// position, such as -1 when nothing is selected, ends the method before a dialog or
			// thread is started.
			switch(selectedIndex){
			case 0 :
				bibleCode = code1;
				break;
			case 1:
				bibleCode= code2;
				break;
			case 2:
				bibleCode= code3;
				break;
				default:
					return;
			}
		}
		// An indeterminate dialog that the user may dismiss; the worker cancels it when doSearch
		// returns.
		final ProgressDialog pd = ProgressDialog.show(this, "Please Wait...", "Processing...", true);
		pd.setCancelable(true);
		SearchActivity.keyword = keyword; 
		final String bibleCode2 = bibleCode;
		Thread thread = new Thread(){
			public void run() {
				// The worker reads the static keyword that was set just above.
				doSearch(SearchActivity.keyword, bibleCode2);
				pd.cancel();
			}
		};
		thread.start();
		
	}

	/**
	 * Builds and runs the verse query on the worker thread, turns each row into a VerseInfo and
	 * hands the list to searchHandler.
	 */
	private void doSearch(String keyword, String bibleCode) {
		SQLiteDatabase db = AudioLink.getDatabase(this,bibleCode);
		String tableName = AudioLink.bibleMap.get(bibleCode).getTableName(this);
		// With no database handle, no message is posted, so the list and the toast do not change.
		if (db == null)
			return;
		Cursor cursor = null;
		
		try {
			// A verse label column is optional; when one is named, it is added to the select list
			// after a comma.
			Object verseColumnName = Util.invokeStaticMethod("getVerseLabel", AudioUtil.class, new Class[]{Context.class}, new Object[]{SearchActivity.this});
			String labelColumn = "";
			if (verseColumnName!=null) labelColumn = ","+verseColumnName.toString();
			Object contentColumnName = Util.invokeStaticMethod("getContentColumnName", AudioUtil.class, new Class[]{Context.class,String.class}, new Object[]{SearchActivity.this, tableName});
			// The content column defaults to "content". A non-empty column set on the Bible entry
			// overrides both the default and the reflective result.
			String contentColumn = contentColumnName!=null?contentColumnName.toString():"content";
			String columnName = AudioLink.bibleMap.get(bibleCode).getColumn();
			if (columnName!=null && columnName.length()>0) contentColumn = columnName;
			Object where = Util.invokeStaticMethod("getSearchWhere", AudioUtil.class, new Class[]{Context.class,String.class,String.class}, new Object[]{this, bibleCode, keyword});
			String whereClause = where!=null?(String)where:null;
			StringBuilder sb = new StringBuilder();
			String content = contentColumn;
			String[] args = null;
			// There are three kinds of WHERE clause. A full-text table uses MATCH, and the
			// selected text becomes a snippet with hits wrapped in red font tags. Otherwise a LIKE
			// with wildcards is used, so "love" is passed as "%love%". When getSearchWhere returns
			// a clause, it is used as is, with no arguments.
			if (AudioLink.bibleMap.get(bibleCode).getSearch(this)==1){
				sb.append(" where " + contentColumn + " match ?");
				args = new String[]{keyword};
				content = "snippet("+tableName+",'<font color=red>','</font>','...')";
			} else if(whereClause == null){
				sb.append(" where " + contentColumn + " like ?");
				args = new String[]{"%" + keyword + "%"};
			} else {
				sb.append(" where " + whereClause);
			}
			
			
			// The selected text is always aliased "content" so that the loop can read it by one
			// name. The appended "and verse_id > 0" drops rows whose verse id is zero or less.
			cursor = db.rawQuery("select book_id,chapter_id,verse_id," + content + " content"+labelColumn+" from " + tableName
					+ sb.append(" and verse_id > 0"), args);
			// The rows go to a list of this search's own, which then becomes the static resultList
			// and is posted to the handler; resultList also repopulates the adapter when the
			// activity is recreated.
			List<VerseInfo> foundList = new ArrayList<VerseInfo>();
			while (cursor.moveToNext()) {
				int bookId = cursor.getInt(cursor.getColumnIndex("book_id"));
				int chapterId = cursor.getInt(cursor.getColumnIndex("chapter_id"));
				int verseId = cursor.getInt(cursor.getColumnIndex("verse_id"));
				String strContent = cursor.getString(cursor.getColumnIndex("content"));
				String verseLabel = null;
				if (verseColumnName!=null) verseLabel = cursor.getString(cursor.getColumnIndex(verseColumnName.toString()));
				// Removes every backslash from the verse text before it is displayed.
				strContent = strContent.replaceAll("\\\\", "");
				VerseInfo verseInfo = new VerseInfo();
				verseInfo.bookId = bookId;
				verseInfo.chapterId = chapterId;
				verseInfo.verseId = verseId;
				verseInfo.content = strContent;
				verseInfo.verseLabel = verseLabel;
				verseInfo.bibleCode = bibleCode;
				foundList.add(verseInfo);
			}
			cursor.close();
			resultList = foundList;
			Message msg = Message.obtain();
			msg.obj = foundList;
			searchHandler.sendMessage(msg);
		} catch (Throwable t) {
			Log.e(SearchActivity.class.getName(), t.getMessage(),t);
			// A failed query shows no result, not the previous search's.
			resultList = new ArrayList<VerseInfo>();
			Message msg = Message.obtain();
			msg.obj = resultList;
			searchHandler.sendMessage(msg);
		} finally {
			// The cursor and the database handle are closed on every path after they were opened,
			// including when the query throws.
			DBUtil.closeCursor(cursor);
			db.close();
		}
	}
	/**
	 * Re-attaching the adapter makes the list show the new contents. The toast appears only when
	 * no verse matched.
	 */
	void displayResult() {
		ListView scripture = this.findViewById(R.id.search_result_list);
		scripture.setAdapter(verseAdapter);
		if (verseAdapter.getCount() == 0) {
			Toast.makeText(this, "Found no result!", Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * With no second Bible configured, the plain menu is used, and processSearch then falls back
	 * to the first code. Otherwise the spinner lists two or three translation names in the order
	 * of the first, second and third codes, which matches the index switch in processSearch.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		SharedPreferences settings = this.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
		String code1 = settings.getString("first_bible_code", null);
		String code2 = settings.getString("second_bible_code", null);
		String code3 = settings.getString("third_bible_code", null);
		if (code2==null){
			getMenuInflater().inflate(R.menu.menu_setting, menu);
		} else {
			getMenuInflater().inflate(R.menu.menu_bilingual_setting, menu);
			Spinner spinner = (Spinner)menu.findItem(R.id.menu_searchversion).getActionView();
			List<String> bibleList = new ArrayList<String>();
			bibleList.add(AudioLink.bibleMap.get(code1).getName());
			bibleList.add(AudioLink.bibleMap.get(code2).getName());
			if (code3!=null) bibleList.add(AudioLink.bibleMap.get(code3).getName());
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,R.layout.spinner_item,bibleList);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
			spinner.setSelection(spinnerSelectedIndex);
		}
		// processSearch reads the spinner through this reference.
		this.actionBarMenu = menu;
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
			case R.id.back:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Renders each hit as the book name on one line, then chapter:verse and the verse text.
	 */
	public class VerseAdapter extends ArrayAdapter<VerseInfo> {

		
		public VerseAdapter(Context context) {
			super(context, 0);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row view when the list supplies one, and inflates a new row only
			// otherwise.
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(getContext());
				convertView = inflater.inflate(R.layout.row, null);
			}
			TextView textView = convertView.findViewById(R.id.row_title);
			VerseInfo verse = getItem(position);
			String verseNum = Integer.toString(verse.verseId);
			// A stored verse label replaces the numeric verse id in the reference.
			if (verse.verseLabel!=null) verseNum = verse.verseLabel;
			String[] bookNameArray = AudioLink.getBookNameArray(verse.bibleCode);
			String bookName = "";
			if (bookNameArray!=null){
				// By default bookId is 1-based, so book 1 is index 0 of the name array. In
				// book-number mode, the name at the position where bookNumber equals bookId is
				// used, and no match leaves the name empty.
				if (!BibleConfig.useBookNumber){
					bookName = bookNameArray[verse.bookId - 1];
				} else {
					int[] bookNumber = AudioLink.getBookNumberArray(verse.bibleCode);
					for (int i=0;i<bookNumber.length;i++) {
						if (bookNumber[i]==verse.bookId) {
							bookName = bookNameArray[i];
							break;
						}
					}
				}
			}
			convertView.setBackgroundColor(Color.TRANSPARENT);
			String fontColor = (isDay)?"color='blue'":"color='white'";
			String bookColor = (isDay)?"color='red'":"color='white'";
			// In day mode the book name is red and the reference blue, and the text keeps no
			// colour of its own, so snippet highlights show red. In night mode the book is italic,
			// the reference bold and the text white.
			textView.setText(Html.fromHtml(isDay?
					"<font " +bookColor+ ">" + bookName + "</font>" + "<br />" 
					+"<font " +fontColor+ ">" + (verse.chapterId + ":" + verseNum) + "</font>" + verse.content:
						
					"<i " +bookColor+ ">"+ bookName +"</i>" + "<br />" 
					+"<b>" + (verse.chapterId + ":" + verseNum) + "</b> <font color='white'>" + verse.content + "</font>"
					));
			textView.setGravity(Gravity.START);
			return convertView;
		}
	}
}

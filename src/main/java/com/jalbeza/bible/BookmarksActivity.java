/*
 * Shows the bookmarks saved in the notes SQLite database as an expandable list grouped by book,
 * lets the user jump to a bookmarked verse or delete bookmarks, and offers static helpers that
 * other screens use to read or toggle bookmarks for a chapter. initBookmark reads every row
 * ordered by book, chapter and verse and splits them into two index-aligned lists: groupList holds
 * one header row per book and childList holds all rows of that book. Context-menu and click
 * handlers turn list positions into group and child indices, which clickBookmarkItem and
 * removeBookmarks look up in those same lists. Choosing a bookmark returns its book, chapter,
 * verse and bible code to the caller with result code 100 and finishes. A RecyclerView adapter,
 * view holder and swipe callback that paints a delete marker are declared alongside.
 */
package com.jalbeza.bible;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.ExpandableListContextMenuInfo;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.RecyclerView.ViewHolder;

import com.jalbeza.util.DBUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BookmarksActivity extends BaseActivity {

	/**
	 * Item ids added in onCreateContextMenu and matched again in onContextItemSelected.
	 */
	public static final int MENU_GOTO = 1;
	public static final int MENU_DELETE = 2;

	/**
	 * One entry per book, namely the first bookmark read for it; entry i describes childList entry
	 * i, so removals must hit the same index in both lists.
	 */
	List<BookmarkInfo> groupList = new ArrayList<BookmarkInfo>();
	/**
	 * Every bookmark of the book at the same index in groupList, in book, chapter, verse order.
	 */
	List<List<BookmarkInfo>> childList = new ArrayList<List<BookmarkInfo>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bookmarks);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		super.setTitle("Bookmarks");
		// Must follow setContentView, because initBookmark looks up the list view after loading
		// the rows.
		initBookmark(this);
	}

	/**
	 * Returns the bookmarks of one chapter whose bible code is in bibleCodeList, or null when the
	 * notes database cannot be opened; the results carry only book, chapter, verse and code,
	 * leaving id, bookName and content unset.
	 */
	public static List<BookmarkInfo> getBookmarkList(Context context,
			int book, int chapter, List<String> bibleCodeList) {

		// one bound parameter per bible code
		String placeholders = TextUtils.join(",", Collections.nCopies(bibleCodeList.size(), "?"));
		// For codes ["a", "b"] the placeholder string is "?,?" and these two values fill it in
		// order.
		String[] bibleCodeArgs = new String[bibleCodeList.size()];
		for (int i = 0; i < bibleCodeArgs.length; i++)
			bibleCodeArgs[i] = String.valueOf(bibleCodeList.get(i));
		final SQLiteDatabase noteDb = NotesActivity.getNoteDatabase(context);
		if (noteDb == null)
			return null;
		// Book and chapter are ints placed straight into the text; only the bible codes are bound
		// as arguments.
		String sql = "select bible_code,verse_id from bookmark where book_id = "
				+ book + " and chapter_id = " + chapter + " and bible_code in (" + placeholders + ")";
		Cursor cursor = noteDb.rawQuery(sql, bibleCodeArgs);
		List<BookmarkInfo> bookmarkList = new ArrayList<BookmarkInfo>();
		while (cursor.moveToNext()) {
			int verse = cursor.getInt(cursor.getColumnIndex("verse_id"));
			String bibleCode = cursor.getString(cursor.getColumnIndex("bible_code"));
			bookmarkList.add(new BookmarkInfo(book, chapter, verse, bibleCode));
		}
		cursor.close();
		noteDb.close();
		return bookmarkList;
	}

	/**
	 * Deletes or inserts one bookmark identified by book, chapter, verse and bible code; an
	 * SQLException is logged rather than thrown, and the database is closed in every case.
	 */
	public static void bookmark(Context context, String bookName, String text, int book, int chapter, int verse, String bibleCode,
			boolean remove) {

		final SQLiteDatabase noteDb = NotesActivity.getNoteDatabase(context);
		if (noteDb == null)
			return;
		try {
			if (remove) {
				String sql = "delete from bookmark where book_id = ? and chapter_id = ? and verse_id = ? and bible_code = ?";
				noteDb.execSQL(sql, new Object[]{book, chapter, verse, bibleCode});
			} else {
				String sql = "insert into bookmark(book_id,chapter_id,verse_id,bible_code,book_name,content) values(?,?,?,?,?,?)";
				noteDb.execSQL(sql, new Object[]{book, chapter, verse, bibleCode, bookName, text});
			}
		} catch (SQLException ex) {
			Log.e("jalbeza",
					"bookmark:" + bookName + " " + book + " " + chapter + " "
							+ verse, ex);
		} finally {
			DBUtil.closeDatabase(noteDb);
		}
	}

	/**
	 * Loads all bookmarks into groupList and childList, then wires the list view, its adapter,
	 * child clicks and the context menu.
	 */
	void initBookmark(Context context) {
		final SQLiteDatabase noteDb = NotesActivity.getNoteDatabase(context);
		if (noteDb == null)
			return;
		Cursor cursor = null;

		try {
			String sql = "select id,book_id,chapter_id,verse_id,bible_code,book_name,content from bookmark order by book_id,chapter_id,verse_id";
			cursor = noteDb.rawQuery(sql, null);

			BookmarkInfo row;

			while (cursor.moveToNext()) {
				row = new BookmarkInfo();
				row.id = cursor.getInt(cursor.getColumnIndex("id"));
				row.bookId = cursor.getInt(cursor.getColumnIndex("book_id"));
				row.chapterId = cursor.getInt(cursor.getColumnIndex("chapter_id"));
				row.verseId = cursor.getInt(cursor.getColumnIndex("verse_id"));
				row.bibleCode = cursor.getString(cursor.getColumnIndex("bible_code"));
				row.bookName = cursor.getString(cursor.getColumnIndex("book_name"));
				row.content = cursor.getString(cursor.getColumnIndex("content"));

				// Because rows arrive sorted by book_id, comparing with the last group is enough
				// to group them: rows for books 1, 1, 2 give groups [1, 2] and children [[r1, r2],
				// [r3]].
				if(groupList.size() > 0) {
					BookmarkInfo lastRow = groupList.get(groupList.size() - 1);
					if (row.bookId == lastRow.bookId) {
						childList.get(childList.size() - 1).add(row);
					} else {
						groupList.add(row);
						List<BookmarkInfo> cl = new ArrayList<BookmarkInfo>();
						cl.add(row);
						childList.add(cl);
					}
				} else {
					groupList.add(row);
					List<BookmarkInfo> cl = new ArrayList<BookmarkInfo>();
					cl.add(row);
					childList.add(cl);
				}

			}
			cursor.close();
		} catch (SQLException ex) {
			Log.e("jalbeza", "select id,book_id,chapter_id,verse_id,bible_code,book_name,content from bookmark order by book_id,chapter_id,verse_id", ex);
		} finally {
			DBUtil.closeDatabase(noteDb);
		}

		// Runs even when the query failed, so the list then shows whatever rows were read before
		// the error.
		ExpandableListView listView = findViewById(R.id.bookmark_listview);

		listView.setGroupIndicator(null);
		// Long presses now reach onCreateContextMenu; onDestroy undoes this registration.
		registerForContextMenu(listView);

		BookmarkAdapter adapter = new BookmarkAdapter(this, groupList, childList);
		listView.setAdapter(adapter);

		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView expandableListView, View view, int i, int i1, long l) {
				// i is the group position and i1 the child position; returning false reports the
				// click as not consumed.
				clickBookmarkItem(i, i1);
				return false;
			}
		});
	}

	@Override
	protected void onDestroy() {
		ExpandableListView eListView = findViewById(R.id.bookmark_listview);
		unregisterForContextMenu(eListView);
		super.onDestroy();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		// Goto is offered only for child rows, since a book header has no single verse; Delete is
		// offered for both kinds of row.
		super.onCreateContextMenu(menu, v, menuInfo);
		ExpandableListContextMenuInfo info = (ExpandableListContextMenuInfo) menuInfo;
		int type = ExpandableListView.getPackedPositionType(info.packedPosition);
		ExpandableListView.getPackedPositionGroup(info.packedPosition);
		ExpandableListView.getPackedPositionChild(info.packedPosition);
		if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
			menu.setHeaderTitle("Options");
			menu.add(0, MENU_GOTO, 0, "Goto");
		}
		menu.add(0, MENU_DELETE, 1, "Delete");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		ExpandableListContextMenuInfo info = (ExpandableListContextMenuInfo) item.getMenuInfo();
		// childPos stays -1 for a book header; deleteBookmark and removeBookmarks read a negative
		// child as the whole book.
		int groupPos = 0, childPos = -1;
		int type = ExpandableListView.getPackedPositionType(info.packedPosition);
		if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
			groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
			childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);
		} else {
			groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
		}

		switch (item.getItemId()) {

			case MENU_GOTO:
				clickBookmarkItem(groupPos, childPos);
				return true;
			case MENU_DELETE:
				deleteBookmark(groupPos, childPos);
				return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Expects a real child position; rows whose book, chapter or verse is not positive are ignored
	 * and the screen stays open.
	 */
	void clickBookmarkItem(int groupPos, int childPos) {
		List<BookmarkInfo> bookmark = childList.get(groupPos);
		BookmarkInfo row = bookmark.get(childPos);
		if (row.bookId > 0 && row.chapterId > 0 && row.verseId > 0) {
			Intent intent = new Intent();
			intent.putExtra("book", row.bookId);
			intent.putExtra("chapter", row.chapterId);
			intent.putExtra("verse", row.verseId);
			intent.putExtra("bibleCode", row.bibleCode);
			// Result code 100 with the four extras is what the calling screen receives; finish()
			// closes this screen right away.
			setResult(100, intent);
			finish();
		}
	}

	/**
	 * Deleting a whole book asks for confirmation first, while a single bookmark is removed at
	 * once.
	 */
	void deleteBookmark(final int groupPos, final int childPos) {
		if (childPos < 0) { // remove group
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setCancelable(true);
			dialog.setTitle("Delete Bookmarks");
			dialog.setMessage("Do you want to delete all the bookmarks in this book?");
			dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					removeBookmarks(groupPos, childPos);
				}
			});
			dialog.setNegativeButton("Cancel", null);
			dialog.show();
		} else {
			removeBookmarks(groupPos, childPos);
		}
	}

	/**
	 * A negative child deletes every row with that book_id, across all bible codes; otherwise only
	 * the row with the chosen id is deleted.
	 */
	void removeBookmarks(int group, int child) {
		BookmarkInfo row = null;
		if (child < 0)
			row = groupList.get(group);
		else
			row = childList.get(group).get(child);

		SQLiteDatabase noteDb = NotesActivity.getNoteDatabase(this);
		try {
			if (child < 0) {
				String sql = "delete from bookmark where book_id = ?";
				noteDb.execSQL(sql, new Object[]{row.bookId});

				// The in-memory lists are changed only after execSQL returns, so a failed delete
				// leaves them as they were.
				List<BookmarkInfo> rows = childList.get(group);
				rows.clear();
				childList.remove(group);

				groupList.remove(group);
			} else {
				String sql = "delete from bookmark where id = ?";
				noteDb.execSQL(sql, new Object[]{row.id});

				List<BookmarkInfo> rows = childList.get(group);
				rows.remove(child);
				// When the last bookmark of a book goes, its header goes too, so both lists keep
				// the same length and order.
				if (childList.get(group).isEmpty()) {
					childList.remove(group);
					groupList.remove(group);
				}
			}
		} catch (Exception ex) {
			Log.e("jalbeza", "delete bookmark:" + group + " " + child, ex);
		} finally {
			DBUtil.closeDatabase(noteDb);
		}

		ExpandableListView eListView = findViewById(R.id.bookmark_listview);

		BookmarkAdapter adapter = (BookmarkAdapter) eListView.getExpandableListAdapter();
		// Refreshes the list from the edited groupList and childList that were passed to this
		// adapter in initBookmark.
		adapter.notifyDataSetChanged();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_setting, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The back item closes the screen without setting a result.
		if (item.getItemId() == R.id.back) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}


	/**
	 * Every item view shares this adapter as its click listener; the position stored in the view's
	 * tag tells onClick which item was tapped.
	 */
	static class BookmarkRecyclerViewAdapter extends RecyclerView.Adapter<BookmarkTextViewHolder>
			implements View.OnClickListener {

		public interface OnItemClickListener {
			void onItemClick(View view, int position);
		}

		private final Context mContext;
		private final List<BookmarkInfo> bookmarkList;

		// 点击事件接口
		private BookmarkRecyclerViewAdapter.OnItemClickListener mOnItemClickListener;

		public BookmarkRecyclerViewAdapter(Context context, List<BookmarkInfo> list) {
			mContext = context;
			bookmarkList = list;
		}

		@Override
		public int getItemCount() {
			return bookmarkList.size();
		}

		@NonNull
		@Override
		public BookmarkTextViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(mContext).inflate(R.layout.bookmark_item_layout, parent, false);
			view.setOnClickListener(this);
			return new BookmarkTextViewHolder(view);
		}

		@Override
		public void onBindViewHolder(@NonNull BookmarkTextViewHolder holder, int position) {
			BookmarkInfo bookmarkInfo = bookmarkList.get(position);
			// For chapter 3, verse 16 this yields a heading such as "<h2>name 3:16</h2>" followed
			// by the stored content.
			String htmlText = "<h2>" + bookmarkInfo.bookName + " " + bookmarkInfo.chapterId + ":" +
					bookmarkInfo.verseId + "</h2>" + "\n" + bookmarkInfo.content;
			// Set again on every bind, because a recycled view may now show a different position.
			holder.itemView.setTag(position);
			holder.mTextView.setText(Html.fromHtml(htmlText));
		}

		@Override
		public void onClick(View v) {
			// 将点击事件回调给声明接口的地方
			if (mOnItemClickListener != null) {
				// The cast relies on the Integer tag set in onBindViewHolder.
				mOnItemClickListener.onItemClick(v, (Integer)v.getTag());
			}
		}

		/**
		 * 设置 item 的点击事件
		 *
		 * @param listener 接口实例
		 */
		public void setOnItemClickListener(BookmarkRecyclerViewAdapter.OnItemClickListener listener) {
			this.mOnItemClickListener = listener;
		}

	}


	/**
	 * Keeps the bookmark text view so binding need not search the layout each time.
	 */
	static class BookmarkTextViewHolder extends RecyclerView.ViewHolder {
		TextView mTextView;

		public BookmarkTextViewHolder(@NonNull View itemView) {
			super(itemView);
			mTextView = itemView.findViewById(R.id.bookmark_text_view);
		}
	}


	/**
	 * Paints a gray strip and a delete icon under an item being swiped left, and disallows
	 * reordering.
	 */
	class SwipeCallback extends ItemTouchHelper.SimpleCallback {

		/**
		 * Creates a Callback for the given drag and swipe allowance. These values serve as
		 * defaults
		 * and if you want to customize behavior per ViewHolder, you can override
		 * {@link #getSwipeDirs(RecyclerView, ViewHolder)}
		 * and / or {@link #getDragDirs(RecyclerView, ViewHolder)}.
		 *
		 * @param dragDirs  Binary OR of direction flags in which the Views can be dragged. Must be
		 *                  composed of {@link #LEFT}, {@link #RIGHT}, {@link #START}, {@link
		 *                  #END},
		 *                  {@link #UP} and {@link #DOWN}. It is possible to specify multiple
		 *                  directions at the same time.
		 * @param swipeDirs Binary OR of direction flags in which the Views can be swiped.
		 *                  Must be composed of {@link #LEFT}, {@link #RIGHT}, {@link #START},
		 *                  {@link #END},
		 *                  {@link #UP} and {@link #DOWN}. It is possible to specify multiple
		 *                  directions at the same time.
		 */
		public SwipeCallback(int dragDirs, int swipeDirs) {
			super(dragDirs, swipeDirs);
		}

		@Override
		public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
			if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
				View itemView = viewHolder.itemView;//获取itemView
				// The icon is sized from a third of the row height: for a 90 px row, dimen is 30
				// and the icon sits 30 to 60 px from the right edge, inset 30 px from top and
				// bottom.
				float itemHeight = itemView.getBottom() - itemView.getTop();
				float dimen = itemHeight / 3;
				if (dX < 0) {
					Paint paint = new Paint();
					paint.setColor(Color.LTGRAY);
					// dX is negative here, so the strip runs from the item's shifted right edge
					// back to its resting right edge, exactly the uncovered area.
					RectF background = new RectF(itemView.getRight() + dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
					c.drawRect(background, paint);
					Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.delete);
					RectF itemFrame = new RectF(itemView.getRight() - 2 * dimen, itemView.getTop() + dimen,
							itemView.getRight() - dimen, itemView.getBottom() - dimen);
					c.drawBitmap(bitmap, null, itemFrame, paint);
				}
			}
			// Called after the background, so the shifted item view is drawn over it.
			super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
		}

		@Override
		public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull ViewHolder viewHolder, @NonNull ViewHolder target) {
			// Returning false refuses every drag move, so items cannot be reordered.
			return false;
		}

		@Override
		public void onSwiped(@NonNull ViewHolder viewHolder, int direction) {
			int swipePos = viewHolder.getAdapterPosition();
		}
	}


	/**
	 * Plain holder for one bookmark row; the four-argument constructor leaves id at 0 and bookName
	 * and content null.
	 */
	public static class BookmarkInfo {
		String bibleCode;
		int bookId;
		int chapterId;
		int verseId;
		int id;
		String bookName, content;

		public BookmarkInfo() {
		}

		public BookmarkInfo(int book, int chapter, int verse, String bibleCode) {
			bookId = book;
			chapterId = chapter;
			verseId = verse;
			this.bibleCode = bibleCode;
		}
	}

}

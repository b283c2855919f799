/*
 * Shows, edits, exports and deletes verse notes kept in a local SQLite file, note.db, and mirrors
 * changes to a server. Every database use opens the file through getNoteDatabase, works on it, and
 * closes it again. The edit dialog is static and can be opened from other screens. After a save it
 * either reloads this list or sends a local broadcast with the saved verse and text. Each row has
 * a flag column: saves from the device write 0, and a successful server reply sets it to 1.
 * syncNotes sends every row still at 0, and importNotes writes pulled notes at 1 so they are not
 * sent back.
 */
package com.jalbeza.bible;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.jalbeza.util.DBUtil;
import com.jalbeza.util.HttpUtil;
import com.jalbeza.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instance state is used only while the notes list is on screen. The static methods take any
 * Context and behave differently when that Context is this activity.
 */
public class NotesActivity extends BaseActivity {

    /**
     * Rows shown in the list, newest id first. The adapter keeps a reference to this same list
     * object, so clearing or removing entries here changes what the adapter reports.
     */
    private List<NoteInfo> noteList = new ArrayList<NoteInfo>();
    private RecyclerView noteRecyclerView;
    // The note that the open dialog edits, 0 for a new one.
    private int editNoteId;

    /**
     * Reuses the bookmark item layout. Its text view is looked up once, when each view is created.
     */
    static class NoteTextViewHolder extends RecyclerView.ViewHolder {

        TextView mTextView;

        public NoteTextViewHolder(View itemView) {
            super(itemView);
            mTextView = itemView.findViewById(R.id.bookmark_text_view);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notes);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("Notes");

        Context context = this;
        // The rows are loaded and the list is wired up before the add button can open a dialog.
        initNotes(context);
        FloatingActionButton fab = findViewById(R.id.fab_add_note);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addNewNote();
            }
        });
    }

    void addNewNote() {
        Context context = this;
        // Zero tells saveNoteLocal there is no row to overwrite. With the null bible code passed
        // below, its duplicate check is also skipped, so saving inserts a new row.
        editNoteId = 0;
        showEditNoteDialog(context, 0, 0, 0, null, null, null);
    }

    /**
     * The helper's schema version is the app's version code, so installing a higher version code
     * makes the next open run onUpgrade. Returns null after logging and reporting when opening
     * fails. Callers close the handle when their work is done.
     */
    static SQLiteDatabase getNoteDatabase(Context context) {
        SQLiteDatabase db = null;
        try {
            int version = context.getPackageManager().
                    getPackageInfo(context.getPackageName(), 0).versionCode;
            db = new SQLiteOpenHelper(context, "note.db", null, version) {
                @Override
                public void onCreate(SQLiteDatabase sqLiteDatabase) {
                    // Runs only when the file has no schema yet. The download_notes mark set next
                    // stays in place until importNotes removes it.
                    buildNoteDatabase(context, sqLiteDatabase);

                    SharedPreferences preferences = context.getSharedPreferences("BIBLE",
                            MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("download_notes", true);
                    // commit writes synchronously, so the mark is stored before the open returns.
                    editor.commit();
                }

                @Override
                public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
                    // Adds the flag column, then starts a background sync of notes whose flag is
                    // still 0.
                    alterDatabase(context, sqLiteDatabase);
                    uploadNotes(context);
                }
            }.getWritableDatabase();
        } catch (Exception e) {
            Log.e("jalbeza", "open note.db error.", e);
            HttpUtil.reportException(context, "open note.db error.", e);
        }
        return db;
    }

    void initNotes(Context context) {
        noteList.clear();

        SQLiteDatabase db = getNoteDatabase(context);
        // If the database can't be opened, the list stays empty and the view is not set up.
        if (db == null) return;

        String sql = "select id,book_id,chapter_id,verse_id,bible_code,book_name,content from note " +
                "order by id desc";
        Cursor cursor = db.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            NoteInfo noteInfo = new NoteInfo();
            noteInfo.id = cursor.getInt(cursor.getColumnIndex("id"));
            noteInfo.bookId = cursor.getInt(cursor.getColumnIndex("book_id"));
            noteInfo.chapterId = cursor.getInt(cursor.getColumnIndex("chapter_id"));
            noteInfo.verseId = cursor.getInt(cursor.getColumnIndex("verse_id"));
            noteInfo.bibleCode = cursor.getString(cursor.getColumnIndex("bible_code"));
            noteInfo.bookName = cursor.getString(cursor.getColumnIndex("book_name"));
            noteInfo.content = cursor.getString(cursor.getColumnIndex("content"));
            noteList.add(noteInfo);
        }
        cursor.close();
        db.close();

        // The view, layout manager, adapter and swipe helper are built again on every call.
        // refreshRecyclerView relies on this to show a saved note.
        noteRecyclerView = findViewById(R.id.notes_recyclerview);
        // An exception raised while laying out children is logged and swallowed, so the activity
        // keeps running.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this) {
            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                try {
                    super.onLayoutChildren(recycler, state);
                } catch (Exception e) {
                    Log.e("jalbeza", "note layout exception:" + e.getMessage(), e);
                }
            }
        };
        noteRecyclerView.setLayoutManager(linearLayoutManager);
        NoteRecyclerViewAdapter noteRecyclerViewAdapter = new NoteRecyclerViewAdapter(this, noteList);
        noteRecyclerView.setAdapter(noteRecyclerViewAdapter);
        noteRecyclerViewAdapter.setOnItemClickListener(new NoteRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The position comes from the tag that onBindViewHolder stored on the row view.
                clickNoteItem(position);
            }
        });

        // Dragging is off (0) and only a swipe toward the start edge is accepted; SwipeCallback
        // deletes the note on that swipe.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new SwipeCallback(0,
                ItemTouchHelper.START));
        itemTouchHelper.attachToRecyclerView(noteRecyclerView);
    }

    /**
     * Looks up one note by verse and bible code. Returns null when there is no match or the
     * database can't be opened.
     */
    public static NoteInfo getNote(Context context, int bookId, int chapterId,int verseId, String
            bibleCode) {
        SQLiteDatabase db = getNoteDatabase(context);
        if (db == null) return null;

        // The three ids are written into the SQL text as ints; only the bible code is passed as a
        // bound argument.
        String noteSql = "select content from note where book_id = " + bookId + " and chapter_id = "
                + chapterId + " and bible_code = ? and verse_id = " + verseId;
        Cursor noteCursor = db.rawQuery(noteSql, new String[]{bibleCode});
        NoteInfo noteInfo = null;
        // Only the first matching row is read. The result has id 0 and a null book name, because
        // this constructor sets neither.
        if (noteCursor.moveToNext()) {
            String content = noteCursor.getString(noteCursor.getColumnIndex("content"));
            noteInfo = new NoteInfo(bookId, chapterId, verseId, bibleCode, content);
        }
        noteCursor.close();
        db.close();
        return noteInfo;
    }

    /**
     * Returns every note in one chapter for any of the given codes. For example, codes A and B
     * give "bible_code in (?,?)" with the arguments {"A","B"}.
     */
    public static List<NoteInfo> getNoteList(Context context, int bookId, int chapterId, List<String>
            bibleCodes) {
        // one bound parameter per bible code
        String placeholders = TextUtils.join(",", Collections.nCopies(bibleCodes.size(), "?"));
        String[] codeArgs = new String[bibleCodes.size()];
        int index = 0;
        for (String code : bibleCodes) {
            // String.valueOf turns a null entry into the text "null", which is then matched
            // literally.
            codeArgs[index++] = String.valueOf(code);
        }
        SQLiteDatabase db = getNoteDatabase(context);
        // Returns null rather than an empty list when note.db can't be opened.
        if (db == null) return null;

        String noteSql = "select bible_code,verse_id,content from note where book_id = " + bookId +
                " and chapter_id = " + chapterId + " and bible_code in (" + placeholders + ")";
        Cursor noteCursor = db.rawQuery(noteSql, codeArgs);
        List<NoteInfo> noteList = new ArrayList<NoteInfo>();
        while (noteCursor.moveToNext()) {
            // The verse number is read into pos and becomes the note's verseId.
            int pos = noteCursor.getInt(noteCursor.getColumnIndex("verse_id"));
            String bibleCode = noteCursor.getString(noteCursor.getColumnIndex("bible_code"));
            String content = noteCursor.getString(noteCursor.getColumnIndex("content"));
            NoteInfo noteInfo = new NoteInfo(bookId, chapterId, pos, bibleCode, content);
            noteList.add(noteInfo);
        }
        noteCursor.close();
        db.close();
        return noteList;
    }

    void clickNoteItem(int position) {
        NoteInfo noteInfo = noteList.get(position);
        Context context = this;
        // With the row id stored, saveNoteLocal updates this row whatever its bible code,
        // including a null code.
        editNoteId = noteInfo.id;
        showEditNoteDialog(context, noteInfo.bookId, noteInfo.chapterId, noteInfo.verseId,
                noteInfo.bibleCode, noteInfo.bookName, noteInfo.content);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_notes, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // "back" closes the screen and "export_notes" writes the HTML file. Any other item goes to
        // the base class.
        if (id == R.id.back) {
            finish();
            return true;
        } else if (id == R.id.export_notes) {
            exportNotes(item);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Writes every note, newest first, into an HTML table with book, note and time columns. A
     * toast shows the file path on success.
     */
    void exportNotes(MenuItem item) {
        SQLiteDatabase db = getNoteDatabase(this);
        if (db == null) return;

        Cursor cursor = db.rawQuery("select bible_code,book_id,chapter_id,verse_id,book_name," +
                "content,create_time from note order by id desc", null);
        // App-specific external storage. FileOutputStream truncates, so each export replaces the
        // previous notes.html.
        String notesPath = getExternalFilesDir(null).getPath();
        File notesFile = new File(notesPath, "notes.html");
        boolean isSave = false;
        try {
            FileOutputStream outputStream = new FileOutputStream(notesFile);
            // Page head and the table's header row are written before any note.
            outputStream.write(("<html><head><meta charset=\"UTF-8\"></head><meta name=\"viewport\" " +
                    "content=\"width=device-width, user-scalable=no, initial-scale=1.0, maximum-scale=1.0, minimum-scale=" +
                    "1.0\"></head><body><table border=1><tr><td>Book</td><td>Note</td><td>time</td></tr>").getBytes());
            while (cursor.moveToNext()) {
                String book = cursor.getString(cursor.getColumnIndex("book_name"));
                int chapter = cursor.getInt(cursor.getColumnIndex("chapter_id"));
                int verse = cursor.getInt(cursor.getColumnIndex("verse_id"));
                String bookCode = cursor.getString(cursor.getColumnIndex("bible_code"));
                String content = cursor.getString(cursor.getColumnIndex("content"));
                String time = cursor.getString(cursor.getColumnIndex("create_time"));
                String chapterVerse = "";
                // Each part of the reference appears only when present, e.g. book "Genesis",
                // chapter 3, verse 16 gives "Genesis&nbsp;3:16"; chapter or verse at or below 0
                // drops the chapter:verse part.
                if (bookCode == null || "".equalsIgnoreCase(bookCode.trim())) {

                } else {
                    // With bible code X, book Genesis, chapter 3 and verse 16, the cell reads
                    // "X&nbsp;Genesis&nbsp;3:16". The built-in tip row has no code and gives
                    // "Tips&nbsp;1:1".
                    chapterVerse += bookCode + "&nbsp;";
                }
                if (book == null || "".equalsIgnoreCase(book.trim())) {

                } else {
                    chapterVerse += book + "&nbsp;";
                }
                if (chapter <= 0 || verse <= 0) {

                } else {
                    chapterVerse += chapter + ":" + verse;
                }
                // Content and time go into the cells as stored, so any markup inside a note is
                // interpreted by whatever opens the file.
                String noteHtml = "<tr><td>" + chapterVerse + "</td><td>" + content + "</td><td>"
                        + time + "</td></tr>";
                outputStream.write(noteHtml.getBytes());
            }
            outputStream.write("</table></body></html>".getBytes());
            outputStream.close();
            cursor.close();
            db.close();
            isSave = true;
        } catch (Exception e) {
            // On failure no toast appears; the exception is only logged.
            isSave = false;
            Log.e("jalbeza", "make notes file error", e);
        }
        if (isSave) {
            Toast.makeText(this, "The notes have been save to file:" + notesFile.getPath(),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Rebuilds the list from the database so a note just saved or edited appears in its place.
     */
    void refreshRecyclerView() {
        Context context = this;
        initNotes(context);
    }

    /**
     * Static so any screen can open the same editor. The verse ids, code and book name are not
     * shown; they are only handed to saveNote when the user saves.
     */
    public static void showEditNoteDialog(final Context context, int bookId, int chapterId, int verseId,
                                          String bibleCode, String bookName, String content) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View add_menu_layout = inflater.inflate(R.layout.edit_note_layout, null);
        AlertDialog dialog = new AlertDialog.Builder(context).create();
        final EditText editText = add_menu_layout.
                findViewById(R.id.note_content);
        // An existing note is shown with the cursor at its end and a new line appended, ready for
        // more text.
        if (content != null) {
            editText.setText(content);
            editText.setSelection(content.length());
            editText.append("\n");
        }
        Button cancel = add_menu_layout.findViewById(R.id.note_cancel);
        Button copy = add_menu_layout.findViewById(R.id.note_copy);
        Button save = add_menu_layout.findViewById(R.id.note_save);

        View.OnClickListener onClickListener = new View
                .OnClickListener() {
            @Override
            public void onClick(View view) {
                // The trimmed text decides both the empty check and what gets stored. Blank input
                // shows a hint and leaves the dialog open.
                String noteContent = editText.getText().toString().trim();
                if (noteContent.length() > 0) {
                    saveNote(context, noteContent, bookId, chapterId, verseId, bookName, bibleCode);
                    // Inside the notes list the list is reloaded directly. From any other screen,
                    // a local broadcast with action "note" carries the verse, code and text to
                    // receivers registered for that action.
                    if (context instanceof NotesActivity) {
                        NotesActivity notesActivity = (NotesActivity) context;
                        notesActivity.refreshRecyclerView();
                    } else {
                        Intent intent = new Intent();
                        intent.setAction("note");
                        intent.putExtra("bookId", bookId);
                        intent.putExtra("chapterId", chapterId);
                        intent.putExtra("verseId", verseId);
                        intent.putExtra("bibleCode", bibleCode);
                        intent.putExtra("content", noteContent);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }
                    dialog.dismiss();
                    Toast.makeText(context, "Save note OK!",
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, "Please Enter some text before saving"
                            , Toast.LENGTH_SHORT).show();
                }
            }
        };
        save.setOnClickListener(onClickListener);

        cancel.setOnClickListener(new View
                .OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        copy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the text as typed, without trimming.
                String notesContent = editText.getText().toString();
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context
                        .CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Notes content", notesContent);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(context, "Note copied to clipboard", Toast.LENGTH_SHORT).show();
            }
        });

        dialog.setView(add_menu_layout);

        dialog.show();
    }

    /**
     * Reports whether note.db already holds both the note and the bookmark tables. Returns false
     * on any error.
     */
    public static boolean checkNoteDatabaseExist(Context context) {
        boolean isExist;
        try {
            String dataDir = context.getApplicationInfo().dataDir + "/databases";
            File dir = new File(dataDir);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File dbFile = new File(dir, "note.db");
            // Opens the file directly rather than through the helper, so neither onCreate nor
            // onUpgrade runs; a missing file is created empty.
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
            Cursor cursor = db.rawQuery("SELECT count(*) FROM sqlite_master WHERE type='table' " +
                    "AND name in ('note','bookmark')", null);
            isExist = false;
            if (cursor.moveToNext()) {
                int count = cursor.getInt(0);
                // True only when both tables exist: a count of 2 passes, while a lone note table
                // gives 1 and fails.
                isExist = count > 1;
            }
            cursor.close();
            db.close();
        } catch (Throwable e) {
            Log.e("jalbeza", "buildNoteDatabase", e);
            Util.logException(context, "buildNoteDatabase", e);
            isExist = false;
        }
        return isExist;
    }

    //创建笔记和书签数据库
    static void buildNoteDatabase(Context context, SQLiteDatabase db) {
        try {
            //笔记数据表
            db.execSQL("create table if not exists note(id integer primary key, book_id " +
                    "int,chapter_id int,verse_id int,bible_code varchar,book_name varchar," +
                    "create_time datetime,content text,flag int default 0)");
            // In a fresh table this tip row gets id 1 as SQLite's first rowid, which is why
            // syncNotes filters with "id > 1".
            db.execSQL("insert into note(book_id,chapter_id,verse_id,book_name,content," +
                    "create_time) values(1,1,1,'Tips','swipe left to delete note.'," +
                    "datetime('now','localtime'))");
            //书签数据表
            db.execSQL("create table if not exists bookmark(id integer primary key, book_id " +
                    "int,chapter_id int,verse_id int,bible_code varchar,book_name varchar," +
                    "content varchar,create_time datetime)");
            // A matching tip row goes into the bookmark table, with zero ids and no bible code.
            db.execSQL("insert into bookmark(book_id,chapter_id,verse_id,book_name,content," +
                    "create_time) values(0,0,0,'Tips','Long click to delete bookmark.'," +
                    "datetime('now','localtime'))");
        } catch (Throwable e) {
            // Errors are logged rather than thrown, so the helper's onCreate still finishes and
            // sets the download mark.
            Log.e("jalbeza", "buildNoteDatabase", e);
            Util.logException(context, "buildNoteDatabase", e);
        }
    }

    static void alterDatabase(Context context, SQLiteDatabase db) {
        try {
            // When the column already exists this statement throws; the error is logged and the
            // upgrade carries on.
            db.execSQL("alter table note add column flag int default 0");
        } catch (Exception e) {
            Log.e("jalbeza", "alter database error", e);
        }
    }

    /**
     * Runs syncNotes on a new thread so the caller, including the helper's onUpgrade, is not
     * blocked by the query or the request setup. Exceptions are only logged.
     */
    public static void uploadNotes(Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    syncNotes(context);
                } catch (Exception e) {
                    Log.e("jalbeza", "upload notes", e);
                }
            }
        }).start();
    }

    /**
     * Sends every note still at flag 0 to the server in one request, then marks the notes the
     * server accepted. Must be called off the main thread, since it queries the database before
     * the request is queued.
     */
    static void syncNotes(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("BIBLE", MODE_PRIVATE);
        SQLiteDatabase db = NotesActivity.getNoteDatabase(context);
        // Flag 0 means the server has not confirmed the row; id 1 is the built-in tip and is never
        // sent.
        String sql = "select id,book_id,book_name,chapter_id,verse_id,bible_code,create_time,content from" +
                " note where flag = 0 and id > 1";
        Cursor cursor = db.rawQuery(sql, null);
        JSONArray arrays = DBUtil.cursor2Json(cursor);
        cursor.close();
        DBUtil.closeDatabase(db);
        // With nothing unsent, no request is made.
        if (arrays == null || arrays.length() == 0) {
            return;
        }
        String packageName = context.getPackageName();
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        OkHttpClient client = clientBuilder.retryOnConnectionFailure(true).build();
        // The server address comes from a string resource found by name at run time.
        int id = context.getResources().getIdentifier("SERVER_URL", "string", packageName);
        String serverUrl = context.getString(id);
        String url = serverUrl + "/note/sync";
        String deviceId = Util.getDeviceUUID(context);
        String notes = arrays.toString();
        FormBody.Builder builder = new FormBody.Builder().
                add("notes", notes).
                add("app", packageName).
                add("device_id", deviceId);
        FormBody formBody = builder.build();
        Request.Builder requestBuilder = new Request.Builder().url(url).post(formBody);
        // Each stored cookie is added as its own Cookie header.
        Set<String> cookies = preferences.getStringSet("cookie", null);
        if (cookies != null && !cookies.isEmpty()) {
            for (String cookie : cookies) {
                requestBuilder.addHeader("Cookie", cookie);
            }
        }
        Request request = requestBuilder.build();
        // enqueue returns at once; the callbacks run later on OkHttp's own thread, which is why
        // they open their own database handle.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("jalbeza", "Save note error", e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                int code = response.code();
                if (code == 200) {
                    String res = response.body().string();
                    Log.e("jalbeza", res);
                    try {
                        SQLiteDatabase db = NotesActivity.getNoteDatabase(context);
                        JSONObject jsonObject = new JSONObject(res);
                        int resultCode = jsonObject.optInt("Code");
                        // Both the HTTP status and the "Code" field in the body must be 200 before
                        // any row is marked.
                        if (resultCode == 200) {
                            JSONArray resArray = jsonObject.optJSONArray("result");
                            for (int i = 0; i < resArray.length(); i++) {
                                JSONObject noteObject = resArray.getJSONObject(i);
                                // With a null fallback, optString returns null only when the entry
                                // has no "error" key. Those ids get flag 1; failed entries stay at
                                // 0 and are sent again on the next sync.
                                String error = noteObject.optString("error", null);
                                if (error == null) {
                                    int id = noteObject.optInt("id");
                                    db.execSQL("update note set flag = 1 where id = ?", new Object[]{id});
                                }
                            }
                        }
                        DBUtil.closeDatabase(db);
                    } catch (Exception e) {
                        Log.e("jalbeza", "update notes flag", e);
                    }
                } else {
                    Log.e("jalbeza", "Status Code:" + code);
                }
            }
        });
    }

    /**
     * Stores the note locally at flag 0. If a User is signed in, it also posts the note to the
     * server on a new thread.
     */
    static void saveNote(Context context, String content, int bookId, int chapterId, int verseId,
                         String bookName, String bibleCode) {
        SQLiteDatabase db = getNoteDatabase(context);
        SharedPreferences preferences = context.getSharedPreferences("BIBLE", MODE_PRIVATE);
        String user = preferences.getString("User", null);
        // The id returned here is the row that was updated or inserted, and it goes into the JSON
        // so the reply can mark that row.
        long id = saveNoteLocal(context, db, content, bookId, chapterId, verseId, bookName,
                bibleCode, 0);
        DBUtil.closeDatabase(db);
        // With no stored User the row keeps flag 0, so it remains a candidate for syncNotes.
        if (user != null) {
            String packageName = context.getPackageName();
            String deviceId = Util.getDeviceUUID(context);
            JSONObject note = new JSONObject();
            try {
                note.put("id", id);
                note.put("book_id", bookId);
                note.put("book_name", bookName);
                note.put("chapter_id", chapterId);
                note.put("verse_id", verseId);
                note.put("content", content);
                note.put("bible_code", bibleCode);
                note.put("app", packageName);
                note.put("device_id", deviceId);
            } catch (Exception e) {
                Log.e("jalbeza", "build json error", e);
                // The local row is already written at this point; only the upload is dropped.
                return;
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    saveNoteRemote(context, note);
                }
            }).start();
        }
    }

    /**
     * Posts one note as JSON under the form field "note" to the save endpoint, using the package
     * name and row id carried in that JSON.
     */
    static void saveNoteRemote(Context context, JSONObject note) {
        String packageName = note.optString("app");
        int id = note.optInt("id");
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        OkHttpClient client = clientBuilder.retryOnConnectionFailure(true).build();
        int sid = context.getResources().getIdentifier("SERVER_URL", "string", packageName);
        String serverUrl = context.getString(sid);
        String url = serverUrl + "/note/save";
        FormBody.Builder builder = new FormBody.Builder().
                add("note", note.toString());
        FormBody formBody = builder.build();
        Request.Builder requestBuilder = new Request.Builder().url(url).post(formBody);
        SharedPreferences preferences = context.getSharedPreferences("BIBLE", MODE_PRIVATE);
        Set<String> cookies = preferences.getStringSet("cookie", null);
        if (cookies != null && !cookies.isEmpty()) {
            for (String cookie : cookies) {
                requestBuilder.addHeader("Cookie", cookie);
            }
        }
        Request request = requestBuilder.build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("jalbeza", "Save note error", e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                int code = response.code();
                if (code == 200) {
                    String responseString = response.body().string();
                    Log.e("jalbeza", responseString);
                    try {
                        SQLiteDatabase db = NotesActivity.getNoteDatabase(context);
                        // Any 200 reply marks the row as sent, whatever the body contains.
                        db.execSQL("update note set flag = 1 where id = ?", new Object[]{id});
                        DBUtil.closeDatabase(db);
                    } catch (Exception e) {
                        Log.e("jalbeza", "update note flag", e);
                    }
                } else {
                    Log.e("jalbeza", "Status Code:" + code);
                }
            }
        });
    }

    /**
     * Writes notes pulled from the server into note.db at flag 1, then clears the download_notes
     * mark.
     */
    public static void importNotes(Context context, JSONArray notes) {
        SQLiteDatabase db = getNoteDatabase(context);
        for (int i = 0; i < notes.length(); i++) {
            JSONObject note = notes.optJSONObject(i);
            try {
                // optString returns "" rather than null for a missing code, so the duplicate check
                // in saveNoteLocal always runs here. An imported note for a verse and code the
                // device already has overwrites that row's content instead of adding a copy.
                saveNoteLocal(context, db, note.optString("content"),
                        note.optInt("book_id"),
                        note.optInt("chapter_id"),
                        note.optInt("verse_id"),
                        note.optString("book_name"),
                        note.optString("bible_code"),
                        1
                );
            } catch (Exception e) {
                // A failing entry, including one that is not a JSON object, is logged and skipped;
                // the loop continues with the next.
                Log.e("jalbeza", "import notes", e);
            }
        }
        DBUtil.closeDatabase(db);
        SharedPreferences preferences = context.getSharedPreferences("BIBLE", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Removes the mark that the helper's onCreate set when note.db was first built.
        editor.remove("download_notes");
        editor.commit();
    }

    /**
     * Inserts a note or overwrites the one being edited or the existing one for the same verse and
     * bible code, and returns its row id, or -1 if the insert failed.
     */
    static long saveNoteLocal(Context context, SQLiteDatabase db, String content, int bookId,
                              int chapterId, int verseId, String bookName, String bibleCode,
                              int flag) {
        // A note opened from the notes list keeps its row, whatever its bible code.
        long id = context instanceof NotesActivity ? ((NotesActivity) context).editNoteId : -1;
        // The duplicate check runs only when a bible code is given, so notes made from the add
        // button (null code) become new rows.
        if (bibleCode != null) {
            String checkSql = "select id from note where book_id = ? and chapter_id = ? and " +
                    "verse_id = ? and bible_code = ?";
            Cursor cursor = db.rawQuery(checkSql, new String[]{
                    String.valueOf(bookId),
                    String.valueOf(chapterId),
                    String.valueOf(verseId),
                    bibleCode
            });
            if (cursor.moveToNext()) {
                id = cursor.getInt(0);
            }
            cursor.close();
        }
        // For example, editing row 5 gives id 5 and updates only content and flag; the stored
        // book, verse and code stay as they were.
        if (id > 0) {
            String updateSql = "update note set content = ?,flag = ? where id = ?";
            // The flag is overwritten too, so a saved edit at flag 0 makes the row eligible for
            // the next sync.
            db.execSQL(updateSql, new Object[]{content, flag, id});
        } else {
            ContentValues values = new ContentValues();
            values.put("book_id", bookId);
            values.put("chapter_id", chapterId);
            values.put("verse_id", verseId);
            values.put("bible_code", bibleCode);
            values.put("book_name", bookName);
            values.put("content", content);
            values.put("flag", flag);
            try {
                // insertOrThrow returns the new rowid. On failure the error is logged and id keeps
                // its earlier value.
                id = db.insertOrThrow("note", null, values);
            } catch (Exception e) {
                Log.e("jalbeza", "Save note error", e);
            }
        }
        return id;
    }

    /**
     * Binds NoteInfo rows to text items and reports taps by position. It reads the list it was
     * given directly.
     */
    static class NoteRecyclerViewAdapter extends RecyclerView.Adapter<NoteTextViewHolder> implements
            View.OnClickListener {
        private final Context mContext;
        private final List<NoteInfo> noteList;
        private OnItemClickListener mOnItemClickListener;

        public NoteRecyclerViewAdapter(Context mContext, List<NoteInfo> noteList) {
            this.mContext = mContext;
            this.noteList = noteList;
        }

        @Override
        public NoteTextViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View inflatedView = LayoutInflater.from(mContext).
                    inflate(R.layout.bookmark_item_layout, viewGroup, false);
            // The adapter itself handles every row's click and finds the position from the row
            // view's tag.
            inflatedView.setOnClickListener(this);
            return new NoteTextViewHolder(inflatedView);
        }

        @Override
        public void onBindViewHolder(NoteTextViewHolder viewHolder, int position) {
            NoteInfo noteInfo = noteList.get(position);
            String noteContent = noteInfo.content;
            // A heading is added only when book, chapter and verse are all present. For example,
            // Tips, 1 and 1 give "<h2>Tips 1:1</h2>" above the text, rendered through
            // Html.fromHtml.
            if (noteInfo.bookName != null && noteInfo.chapterId > 0 && noteInfo.verseId > 0) {
                noteContent = "<h2>" + noteInfo.bookName + " " +
                        noteInfo.chapterId + ":" + noteInfo.verseId + "</h2>\n" + noteContent;
            }
            // The tag is refreshed on every bind, so it follows the row's current position.
            viewHolder.itemView.setTag(position);
            viewHolder.mTextView.setText(Html.fromHtml(noteContent));
        }

        @Override
        public void onClick(View v) {
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemClick(v, (Integer) v.getTag());
            }
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            this.mOnItemClickListener = listener;
        }

        @Override
        public int getItemCount() {
            return noteList.size();
        }

        public interface OnItemClickListener {
            void onItemClick(View view, int position);
        }
    }

    /**
     * One row of the note table. The five-argument constructor leaves id at 0 and bookName null.
     */
    public static class NoteInfo {
        int id;
        int bookId;
        int chapterId;
        int verseId;
        String bibleCode;
        String bookName;
        String content;

        public NoteInfo() {
        }

        public NoteInfo(int bookId, int chapterId, int verseId, String bibleCode, String
                content) {
            this.bookId = bookId;
            this.chapterId = chapterId;
            this.verseId = verseId;
            this.bibleCode = bibleCode;
            this.content = content;
        }
    }

    /**
     * Deletes the row locally and removes it from the list on screen. If a User is signed in, it
     * also asks the server to delete it; the local delete does not wait for that request or depend
     * on its result.
     */
    void deleteNote(int position) {
        NoteInfo noteInfo = noteList.get(position);
        SQLiteDatabase noteDatabase = getNoteDatabase(this);
        noteDatabase.execSQL("delete from note where id = ?", new Object[]{noteInfo.id});
        DBUtil.closeDatabase(noteDatabase);
        noteList.remove(position);
        noteRecyclerView.getAdapter().notifyItemRemoved(position);
        // Rebinding the rows after the removed one updates their position tags, which onClick uses
        // to pick a note.
        noteRecyclerView.getAdapter().notifyItemRangeChanged(position, noteList.size());
        SharedPreferences sharedPreferences = getSharedPreferences("BIBLE", MODE_PRIVATE);
        String user = sharedPreferences.getString("User", null);
        // The server request uses the local row id as note_id.
        if (user != null) {
            String packageName = getPackageName();
            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
            OkHttpClient client = clientBuilder.retryOnConnectionFailure(true).build();
            int id = getResources().getIdentifier("SERVER_URL", "string", packageName);
            String serverUrl = getString(id);
            String url = serverUrl + "/note/delete";
            String deviceId = Util.getDeviceUUID(this);
            FormBody.Builder builder = new FormBody.Builder().
                    add("user", user).
                    add("note_id", "" + noteInfo.id).
                    add("app", packageName).
                    add("device_id", deviceId);
            FormBody formBody = builder.build();
            Request.Builder requestBuilder = new Request.Builder().url(url).post(formBody);
            Set<String> cookies = sharedPreferences.getStringSet("cookie", null);
            if (cookies != null && !cookies.isEmpty()) {
                for (String cookie : cookies) {
                    requestBuilder.addHeader("Cookie", cookie);
                }
            }
            Request request = requestBuilder.build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e("jalbeza", "Save note error", e);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Beyond closing the response, the reply is ignored.
                    response.code();
                    response.close();
                }
            });
        }
    }

    /**
     * Handles swipe-to-delete on the notes list and draws a grey strip with a delete icon behind
     * the row as it slides.
     */
    class SwipeCallback extends ItemTouchHelper.SimpleCallback {
        public SwipeCallback(int dragDirs, int swipeDirs) {
            super(dragDirs, swipeDirs);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                              RecyclerView.ViewHolder target) {
            // Returning false means rows are never reordered.
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            // The adapter position is read at swipe time and passed to deleteNote, which removes
            // that entry.
            int position = viewHolder.getAdapterPosition();
            if (direction == ItemTouchHelper.START) {
                deleteNote(position);
            }
        }

        @Override
        public void onChildDraw(Canvas canvas, RecyclerView recyclerView,
                                RecyclerView.ViewHolder viewHolder, float dX, float dY,
                                int actionState, boolean isCurrentlyActive) {
            if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {

                View itemView = viewHolder.itemView;
                float height = (float) itemView.getBottom() - itemView.getTop();
                // The icon is a square with side one third of the row height.
                float width = height / 3;

                Paint p = null;
                if (dX < 0) {
                    p = new Paint();
                    p.setColor(Color.LTGRAY);
                    RectF background = new RectF((float) itemView.getRight() + dX, (float) itemView.getTop(), itemView.getRight(), (float) itemView.getBottom());
                    canvas.drawRect(background, p);
                    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.delete);
                    // For a 90-pixel row, the side is 30: the icon spans from 60 to 30 pixels left
                    // of the right edge and from 30 pixels below the top to 30 pixels above the
                    // bottom.
                    RectF itemFrame = new RectF((float) itemView.getRight() - 2 * width, (float)
                            itemView.getTop() + width, (float) itemView.getRight() - width,
                            (float) itemView.getBottom() - width);
                    canvas.drawBitmap(bitmap, null, itemFrame, p);
                }
            }
            // The base class then moves the row by dX, uncovering the strip drawn underneath.
            super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }
}

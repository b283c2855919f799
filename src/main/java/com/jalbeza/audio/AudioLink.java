/*
 * Reads the config asset into static maps, holding bible entries by code and billing products, and
 * answers lookups over each bible's entry: book names, abbreviations, numbers, chapter counts,
 * language and direction. initBibleConfig has to run first, because the getters read configMap or
 * bibleMap and give null, 0 or false for an unknown code. Each bible's verses, comments and timing
 * live in an SQLite file built from its JSON asset. getDatabase builds that file on its first call
 * and opens it, and the query methods read the comment and timing tables from it. Also gives the
 * folders where downloaded audio is looked for.
 */
package com.jalbeza.audio;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import com.jalbeza.bible.BuildConfig;
import com.jalbeza.dto.BookItem;
import com.jalbeza.dto.CommentInfo;
import com.jalbeza.util.DBUtil;
import com.jalbeza.util.Util;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The bibles of the config file (BuildConfig.CONFIG_FILE in assets), by code, and their verse
 * databases, built on first use from assets/bibles/&lt;code&gt;.json.
 */
public class AudioLink {
    /**
     * Keyed by bible code in the config's order, so a list of bibles follows the file. A repeated
     * code keeps its first position but holds its last entry.
     */
    public static Map<String, BookItem> bibleMap = new LinkedHashMap<>();
    /**
     * One map per billing product, with the keys title, product_id and product_type. It stays
     * empty when the config has no billing array.
     */
    public static List<Map<String, String>> billingList = new ArrayList<>();
    /**
     * Keeps the raw JSON entry of each bible, so the array and flag lookups can read keys that
     * BookItem does not hold.
     */
    private static final Map<String, JSONObject> configMap = new HashMap<>();
    /**
     * The book numbers that references (B:&lt;n&gt; c:v) use, in catalog order.
     */
    static final int[] REFERENCE_BOOK_NUMBERS = {10, 20, 30, 40, 50, 60, 70, 80, 90, 100, 110, 120, 130, 140, 150, 160, 190, 220, 230, 240, 250, 260, 290, 300, 310, 330, 340, 350, 360, 370, 380, 390, 400, 410, 420, 430, 440, 450, 460,
            470, 480, 490, 500, 510, 520, 530, 540, 550, 560, 570, 580, 590, 600, 610, 620, 630, 640, 650, 660, 670, 680, 690, 700, 710, 720, 730};

    public static void initBibleConfig(Context context) {
        String text = Util.getTextFromAssetsFile(context, BuildConfig.CONFIG_FILE, "utf-8");
        try {
            JSONObject config = new JSONObject(text);
            JSONArray bibles = config.getJSONArray("bibles");
            // Both maps are cleared before filling, so a second call replaces the entries rather
            // than merging them. If parsing fails partway, the entries read before the failure
            // stay.
            bibleMap.clear();
            configMap.clear();
            for (int i = 0; i < bibles.length(); i++) {
                JSONObject bible = bibles.getJSONObject(i);
                bibleMap.put(bible.getString("code"), new BookItem(bible));
                configMap.put(bible.getString("code"), bible);
            }
            billingList.clear();
            JSONArray billing = config.optJSONArray("billing");
            // billing is optional. A product missing any of the three keys throws, the catch logs
            // it, and the products after it are not read.
            for (int i = 0; billing != null && i < billing.length(); i++) {
                JSONObject product = billing.getJSONObject(i);
                Map<String, String> item = new HashMap<>();
                item.put("title", product.getString("title"));
                item.put("product_id", product.getString("product_id"));
                item.put("product_type", product.getString("product_type"));
                billingList.add(item);
            }
        } catch (Exception e) {
            Log.e("jalbeza", "read " + BuildConfig.CONFIG_FILE, e);
        }
    }

    /**
     * The array under key in the bible's config entry; null when it has none.
     */
    static JSONArray getConfigArray(String bibleCode, String key) {
        JSONObject bible = configMap.get(bibleCode);
        return bible == null ? null : bible.optJSONArray(key);
    }

    static String[] getStringArray(String bibleCode, String key) {
        // Null when the code is unknown or the entry lacks the key, so callers check before
        // indexing.
        JSONArray array = getConfigArray(bibleCode, key);
        if (array == null) {
            return null;
        }
        String[] result = new String[array.length()];
        for (int i = 0; i < result.length; i++) {
            result[i] = array.optString(i);
        }
        return result;
    }

    static int[] getIntArray(String bibleCode, String key) {
        JSONArray array = getConfigArray(bibleCode, key);
        if (array == null) {
            return null;
        }
        int[] result = new int[array.length()];
        for (int i = 0; i < result.length; i++) {
            // optInt turns elements that are not numbers into 0 instead of throwing.
            result[i] = array.optInt(i);
        }
        return result;
    }

    public static String[] getBookNameArray(String bibleCode) {
        return getStringArray(bibleCode, "books");
    }

    public static String[] getBookNameAbbrArray(String bibleCode) {
        return getStringArray(bibleCode, "abbr");
    }

    public static int[] getBookNumberArray(String bibleCode) {
        return getIntArray(bibleCode, "numbers");
    }

    public static int[] getChapterCountArray(String bibleCode) {
        return getIntArray(bibleCode, "chapters");
    }

    public static int getChapterCount(String bibleCode, int bookId) {
        int[] chapterCounts = getChapterCountArray(bibleCode);
        int[] bookNumbers = getBookNumberArray(bibleCode);
        // With a numbers array, bookId is matched against it and the count at the same position is
        // returned. For example, numbers [10, 20] with chapters [50, 40] and bookId 20 gives 40.
        for (int i = 0; bookNumbers != null && i < bookNumbers.length; i++) {
            if (bookNumbers[i] == bookId) {
                return chapterCounts[i];
            }
        }
        // Without a numbers array, bookId counts from 1 into chapters, so bookId 2 reads
        // chapters[1]. An id out of range, or one absent from a numbers array, gives 0.
        return bookNumbers == null && bookId >= 1 && bookId <= chapterCounts.length ? chapterCounts[bookId - 1] : 0;
    }

    public static String getLanguage(String bibleCode) {
        BookItem bookItem = bibleMap.get(bibleCode);
        return bookItem == null ? null : bookItem.getLanguage();
    }

    public static boolean getIsRTL(String bibleCode) {
        JSONObject bible = configMap.get(bibleCode);
        // False for an unknown code or for an entry without the rtl key.
        return bible != null && bible.optBoolean("rtl", false);
    }

    public static int bookNumberToBookId(int bookNumber) {
        // Returns the 1-based position of the number in REFERENCE_BOOK_NUMBERS: 10 gives 1, 160
        // gives 16 and 190 gives 17. A number not in the list gives 0.
        for (int i = 0; i < REFERENCE_BOOK_NUMBERS.length; i++) {
            if (REFERENCE_BOOK_NUMBERS[i] == bookNumber) {
                return i + 1;
            }
        }
        return 0;
    }

    /**
     * The bible's verse database, made from its asset the first time; null for a null code.
     */
    public static synchronized SQLiteDatabase getDatabase(Context context, String bibleCode) {
        if (bibleCode == null) {
            return null;
        }
        // The existence of the code's .db file is the only sign that the build is done. The method
        // is synchronized so that two callers cannot build the same file at once.
        File dbFile = context.getDatabasePath(bibleCode + ".db");
        if (!dbFile.exists()) {
            buildDatabase(context, bibleCode, dbFile);
        }
        // Each call opens a new handle, and the caller owns it and closes it, as getAudioTimeMap
        // does through DBUtil.
        return SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
    }

    static void buildDatabase(Context context, String bibleCode, File dbFile) {
        dbFile.getParentFile().mkdirs();
        // Rows go into a .tmp file that is renamed only after it is closed, so the .db name
        // appears only once the builder has finished with it. A .tmp left from an earlier run is
        // deleted first.
        File tmpFile = new File(dbFile.getPath() + ".tmp");
        tmpFile.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(tmpFile, null);
        try {
            JSONObject data = new JSONObject(Util.getTextFromAssetsFile(context, "bibles/" + bibleCode + ".json", "utf-8"));
            String table = bibleMap.get(bibleCode).getTableName(context);
            // All three tables and their rows share one transaction. setTransactionSuccessful is
            // reached only when every insert passed; otherwise endTransaction rolls the whole
            // build back.
            db.beginTransaction();
            // The verse table's name comes from BookItem, while comment and timing have fixed
            // names that the query methods below rely on.
            db.execSQL("create table " + table + "(book_id int, chapter_id int, verse_id int, content text)");
            db.execSQL("create table comment(book_id int, chapter_id int, marker varchar, content text)");
            db.execSQL("create table timing(book_id int, chapter_id int, verse_id int, start_time real, end_time real)");
            // optJSONArray gives null for a missing key, and insertRows then inserts nothing, so a
            // bible without comments or timing still gets empty tables.
            insertRows(db, "insert into " + table + " values(?,?,?,?)", data.optJSONArray("verses"));
            insertRows(db, "insert into comment values(?,?,?,?)", data.optJSONArray("comments"));
            insertRows(db, "insert into timing values(?,?,?,?,?)", data.optJSONArray("timing"));
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("jalbeza", "build database " + bibleCode, e);
        } finally {
            if (db.inTransaction()) {
                db.endTransaction();
            }
            db.close();
        }
        tmpFile.renameTo(dbFile);
    }

    static void insertRows(SQLiteDatabase db, String sql, JSONArray rows) throws Exception {
        // Each row is a JSON array whose elements bind in order to the statement's placeholders. A
        // row must therefore have as many elements as the statement has question marks.
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONArray row = rows.getJSONArray(i);
            Object[] values = new Object[row.length()];
            for (int j = 0; j < values.length; j++) {
                values[j] = row.get(j);
            }
            db.execSQL(sql, values);
        }
    }

    public static List<CommentInfo> getCommentList(Context context, SQLiteDatabase db, String bibleCode, int bookId, int chapterId) {
        List<CommentInfo> commentList = new ArrayList<>();
        // Queries the handle it is given and leaves closing it to the caller, unlike
        // getAudioTimeMap, which opens and closes its own.
        try (Cursor cursor = db.rawQuery("select marker, content from comment where book_id = ? and chapter_id = ?",
                new String[]{String.valueOf(bookId), String.valueOf(chapterId)})) {
            while (cursor.moveToNext()) {
                CommentInfo commentInfo = new CommentInfo();
                commentInfo.marker = cursor.getString(0);
                commentInfo.content = cursor.getString(1);
                commentList.add(commentInfo);
            }
        } catch (Exception e) {
            Log.e("jalbeza", "comments of " + bibleCode, e);
            // Null marks a failed query; a chapter without comments gives an empty list.
            return null;
        }
        return commentList;
    }

    /**
     * Verse id to {start, end} in seconds in the chapter's recorded audio; null without timing.
     */
    public static Map<Integer, Float[]> getAudioTimeMap(Context context, String bibleCode, String audioType, int bookId, int chapterId) {
        SQLiteDatabase db = getDatabase(context, bibleCode);
        Map<Integer, Float[]> timeMap = new HashMap<>();
        try (Cursor cursor = db.rawQuery("select verse_id, start_time, end_time from timing where book_id = ? and chapter_id = ?",
                new String[]{String.valueOf(bookId), String.valueOf(chapterId)})) {
            while (cursor.moveToNext()) {
                // A verse with several timing rows keeps the last one read.
                timeMap.put(cursor.getInt(0), new Float[]{cursor.getFloat(1), cursor.getFloat(2)});
            }
        } catch (Exception e) {
            Log.e("jalbeza", "timing of " + bibleCode, e);
        } finally {
            DBUtil.closeDatabase(db);
        }
        // Null both when the chapter has no timing rows and when the query failed.
        return timeMap.isEmpty() ? null : timeMap;
    }

    public static String getLocalFilePath(Context context) {
        // Downloaded chapter files sit under the app's external files folder joined with
        // LOCAL_STORAGE_PATH. AudioPlayer.playChapter looks for a chapter's file here before
        // streaming its url.
        return new File(context.getExternalFilesDir(null), BuildConfig.LOCAL_STORAGE_PATH).getPath();
    }

    /**
     * Where installs before 2.0 kept a bible's audio.
     */
    public static String getLocalFilePathOld(Context context, String bibleCode) {
        // Unlike getLocalFilePath, this path is on shared external storage, with one folder per
        // bible code.
        return new File(Environment.getExternalStorageDirectory(), BuildConfig.LOCAL_STORAGE_PATH + "/" + bibleCode).getPath();
    }
}

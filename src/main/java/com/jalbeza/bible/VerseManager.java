/*
 * Builds the reading page for one chapter from up to three translations stored in SQLite
 * databases, shows it in a WebView, and keeps the verse rows, audio timings and current position
 * in static fields that the audio, speech and navigation code read. A chapter change goes through
 * selectChapter, which runs buildChapter at once on the calling thread to refill the static lists
 * and render the HTML. It then posts a message that MyHandler turns, by method name, into a call
 * to updateChapter, which loads the page and rebuilds the toolbar and audio panels. Page script
 * calls back through the methods marked as JavaScript interface methods, which index verseList by
 * row. The static senders need the handler, so a VerseManager must be constructed before
 * selectChapter, goNext, goPrevious or scrollToVerse is called.
 */
package com.jalbeza.bible;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalbeza.audio.AudioLink;
import com.jalbeza.audio.AudioPlayer;
import com.jalbeza.audio.AudioUtil;
import com.jalbeza.audio.AudioView;
import com.jalbeza.audio.DownloadButton;
import com.jalbeza.audio.DownloadTask;
import com.jalbeza.audio.SpeakPlayService;
import com.jalbeza.bible.BookmarksActivity.BookmarkInfo;
import com.jalbeza.bible.NotesActivity.NoteInfo;
import com.jalbeza.dto.AudioInfo;
import com.jalbeza.dto.BookItem;
import com.jalbeza.dto.CommentInfo;
import com.jalbeza.dto.TimingInfo;
import com.jalbeza.dto.VerseInfo;
import com.jalbeza.setting.AudioSettingView;
import com.jalbeza.setting.BibleConfig;
import com.jalbeza.user.ui.login.LoginActivity;
import com.jalbeza.util.ColorMap;
import com.jalbeza.util.DBUtil;
import com.jalbeza.util.NestedScrollWebView;
import com.jalbeza.util.HttpUtil;
import com.jalbeza.util.Util;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class VerseManager {
    /**
     * Rendered verses in page order, one per verse paragraph: the row index the page script passes
     * back is an index into this list. Heading rows are never added, and buildChapter clears the
     * list before each chapter.
     */
    static List<VerseInfo> verseList = new ArrayList<>();
    /**
     * Per-verse start and end times in seconds for the first translation's audio, filled by
     * buildVerse only when that translation has a time map.
     */
    static List<TimingInfo> audioTimeList = new ArrayList<>();
    /**
     * Timing entries for the second translation; processAudioProgress and selectRow use this list
     * for any bible code other than the first.
     */
    static List<TimingInfo> audioTimeSecondList = new ArrayList<>();
    /**
     * Timing entries for the third translation column, filled the same way through buildVerse.
     */
    static List<TimingInfo> audioTimeThirdList = new ArrayList<>();
    /**
     * Index into verseList of the row last spoken or selected; -1 means before the first row, so
     * the next search in getCurrentSpeakVerse starts at index 0.
     */
    static int selectedIndex = -1;
    public static String firstBibleCode;
    static String firstBookName;
    static String secondBookName;
    public static String secondBibleCode;
    /**
     * Translation whose verse should be scrolled to once the next page finishes loading; set
     * together with needScrollVerseId by clickReference.
     */
    public static String needScrollBibleCode;
    /**
     * Verse to scroll to after the next page load; 0 means no pending scroll, and onPageFinished
     * resets it to 0 once used.
     */
    public static int needScrollVerseId;
    /**
     * Either a 1-based position in the translation's book list or, when BibleConfig.useBookNumber
     * is set, a book number looked up in AudioLink.getBookNumberArray.
     */
    public static int bookId;
    /**
     * Current chapter, starting at 1; buildChapter stores it together with bookId in the "BIBLE"
     * preferences.
     */
    public static int chapterId;
    /**
     * Highest verse id rendered in the current chapter, passed on to the audio setting view.
     */
    static int maxVerseId;
    /**
     * Audio source per key "code_book_chapter"; a stored null means the translation has no
     * recorded audio for that chapter, which makes updateAudioPanel build a speech panel.
     */
    static HashMap<String, AudioInfo> audioUrlMap = new HashMap<>();
    /**
     * Verse id last highlighted from first-translation audio progress; -1 after a chapter build,
     * so the first timing match always scrolls.
     */
    static int lastAudioIndex;
    /**
     * Same as lastAudioIndex for every translation other than the first.
     */
    static int lastAudioSecondIndex;
    /**
     * verseList index of the row whose note editor was opened last; afterSaveNote uses it to mark
     * that row.
     */
    static int lastNoteIndex;
    /**
     * Row index kept while the login screen is shown, so the note editor can be reopened for it
     * afterwards.
     */
    private String lastRowIndexString;
    private Activity mainActivity;

    /**
     * Runs each message by calling the VerseManager method named in the bundle's "action" entry,
     * with (Context, Bundle) arguments, on the looper of the thread that built it. Weak references
     * let the activity and manager be collected while messages are still queued.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<Activity> mActivity;
        private final WeakReference<VerseManager> mVerseManager;

        private MyHandler(Activity activity, VerseManager verseManager) {
            mActivity = new WeakReference<>(activity);
            mVerseManager = new WeakReference<>(verseManager);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final Activity activity = mActivity.get();
            final VerseManager verseManager = mVerseManager.get();
            // Either object may already be collected once the activity is gone; the message is
            // then dropped.
            if (activity == null || verseManager == null) return;
            Bundle bundle = msg.getData();
            if (bundle == null) return;
            // Action names are method names such as "updateChapter" and "makeScrollToRow", so
            // renaming those methods breaks dispatch and only shows the error toast.
            final String actionName = bundle.getString("action");
            try {
                Class[] paramType = {Context.class, Bundle.class};
                Util.invokeDeclaredMethod(verseManager, actionName,
                        paramType, new Object[]{activity, bundle});
            } catch (Exception e) {
                // Lookup failures and exceptions thrown by the called method both end here: they
                // are logged and shown briefly, and nothing is retried.
                Log.e("jalbeza", actionName + ":" + e.getMessage(), e);
                Toast.makeText(activity, "Error:" + actionName + " " + e.getClass().getName() + ":" + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Shared by all static senders; each new VerseManager replaces it, so messages always go to
     * the newest instance.
     */
    private static MyHandler myHandler;
    /**
     * Registered in the constructor because an activity result launcher has to be registered
     * before the activity is started.
     */
    ActivityResultLauncher loginLauncher;

    public VerseManager(Activity activity) {
        this.mainActivity = activity;
        myHandler = new MyHandler(mainActivity, this);

        ImageButton fab_audio_view = activity.findViewById(R.id.fab_audio_view);
        fab_audio_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The floating button hides itself and shows the audio panel in its place.
                fab_audio_view.setVisibility(View.GONE);
                activity.findViewById(R.id.audioLayout).setVisibility(View.VISIBLE);
            }
        });
        loginLauncher = ((ComponentActivity) mainActivity).registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // Only result code 200 from the login screen reopens the note editor for
                        // the remembered row; any other result leaves it closed.
                        if (result.getResultCode() == 200) {
                            openEdit(lastRowIndexString);
                        }
                    }
                });

        final WebView verseWebView = mainActivity.findViewById(R.id.verse_web_view);
        verseWebView.setBackgroundColor(Color.TRANSPARENT);
        verseWebView.getSettings().setSupportZoom(true);
        verseWebView.getSettings().setBuiltInZoomControls(true);
        verseWebView.getSettings().setDisplayZoomControls(false);
        verseWebView.getSettings().setJavaScriptEnabled(true);
        // Exposes the JavaScript-interface methods of this object to page script under the name
        // "jsInterface".
        verseWebView.addJavascriptInterface(this, "jsInterface");
        verseWebView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // A reference jump loads a new chapter first; the scroll can only run once that
                // page is loaded. Clearing the field before scrolling keeps later reloads from
                // jumping again.
                if (needScrollVerseId > 0) {
                    int verseIndex = needScrollVerseId;
                    needScrollVerseId = 0;
                    scrollToVerse(activity, needScrollBibleCode, verseIndex);
                }
            }

            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true keeps every link inside the page from navigating the WebView;
                // both overloads are needed because older platform versions call the String form.
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return true;
            }
        });

        // The stored first bible code must exist and be in AudioLink.bibleMap, or getTestament
        // fails on a null BookItem.
        SharedPreferences sharedPreferences = mainActivity.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        String first_bible_code = sharedPreferences.getString("first_bible_code", null);
        BookItem bookItem = AudioLink.bibleMap.get(first_bible_code);
        int bibleType = bookItem.getTestament();

        bookId = sharedPreferences.getInt("book", 0);
        // Saved book 0 means nothing was saved yet: the first entry of the book number array is
        // used when there is one. Otherwise testament below 2 starts at book 1 and any other value
        // at 40.
        if (bookId == 0) {
            int[] bookNumberArray = AudioLink.getBookNumberArray(first_bible_code);
            if (bookNumberArray == null) {
                if (bibleType < 2)
                    bookId = 1;
                else
                    bookId = 40;
            } else
                bookId = bookNumberArray[0];
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("book", bookId);
            editor.apply();
        }
        // Chapter defaults to 1, and selectChapter renders that position straight away.
        chapterId = sharedPreferences.getInt("chapter", 1);
        selectChapter(mainActivity, bookId, chapterId);
    }

    /**
     * Returns speech text for the next non-empty verse of bibleCode after selectedIndex and moves
     * selectedIndex onto it. At the end of the chapter it either starts over (audio_repeat) or
     * loads the next chapter through goNext; it returns null when neither gives a verse.
     */
    public static String getCurrentSpeakVerse(Context context, String bibleCode) {
        boolean selected = false;
        for (int i = selectedIndex + 1; i < verseList.size(); i++) {
            VerseInfo verseInfo = verseList.get(i);
            if (verseInfo.bibleCode.equalsIgnoreCase(bibleCode)) {
                if (verseInfo.content != null && verseInfo.content.trim().length() > 0) {
                    selectedIndex = i;
                    selected = true;
                    break;
                }
            }
        }
        if (!selected) {
            selectedIndex = -1;
            SharedPreferences sharedPreferences = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
            // With repeat off, goNext loads the next chapter: selectChapter rebuilds verseList
            // synchronously, so the second search from -1 finds the new chapter's first verse. If
            // goNext returns false, nothing is selected.
            boolean auto_repeat = sharedPreferences.getBoolean("audio_repeat", false) ? true : goNext(context);
            if (auto_repeat) {
                for (int i = selectedIndex + 1; i < verseList.size(); i++) {
                    VerseInfo verseInfo = verseList.get(i);
                    if (verseInfo.bibleCode.equalsIgnoreCase(bibleCode)) {
                        if (verseInfo.content != null && verseInfo.content.trim().length() > 0) {
                            selectedIndex = i;
                            selected = true;
                            break;
                        }
                    }
                }
            }
        }
        if (selected) {
            VerseInfo verseInfo = verseList.get(selectedIndex);
            // Scrolling is posted through the handler, so it can be requested from any thread.
            scrollToVerse(context, bibleCode, verseInfo.verseId);
            String content;
            // Verse id 0 is spoken with the book name in front, taken from the first or second
            // translation depending on bibleCode.
            if (verseInfo.verseId == 0) {
                if (bibleCode.equalsIgnoreCase(firstBibleCode))
                    content = firstBookName + ". " + verseInfo.content;
                else
                    content = secondBookName + ". " + verseInfo.content;
            } else {
                content = verseInfo.content;
            }
            // Strips markup for speech: apostrophes are removed, colons become spaces, bracketed
            // text becomes a space, <f>…</f> elements go with their contents and other tags are
            // dropped. Example: "The [a] Word: God<f>1</f>" gives "the   word  god".
            content = content.replaceAll("'", "");
            content = content.replaceAll(":", " ");
            content = content.replaceAll("\\[[^\\]]+\\]", " ");
            content = content.replaceAll("<f>.*?</f>", "");
            content = content.replaceAll("<[^>]+>", "");
            content = content.toLowerCase();
            return content;
        } else
            return null;
    }

    /**
     * Moves to the previous chapter, or to the last chapter of the previous book. The do { } while
     * (false) block is a breakable block: each break means there is no earlier book and falls
     * through to the toast.
     */
    public static void goPrevious(Context context) {
        if (chapterId > 1) {
            chapterId--;
            selectedIndex = -1;
            selectChapter(context, bookId, chapterId);
        } else {
            int bibleType = AudioLink.bibleMap.get(firstBibleCode).getTestament();
            int[] bookNumberArray = AudioLink.getBookNumberArray(firstBibleCode);
            do {
                // In positional mode book 1 is always the start, and a translation with testament
                // 2 starts at book 40.
                if (!BibleConfig.useBookNumber && bookId == 1)
                    break;
                if (!BibleConfig.useBookNumber && bibleType == 2 && bookId == 40)
                    break;

                // In book-number mode the first entry of the number array is the start.
                if (BibleConfig.useBookNumber && bookId <= bookNumberArray[0])
                    break;

                if (BibleConfig.useBookNumber) {
                    // Finds the current book number in the array and steps back one entry; chapter
                    // counts share that array position, so index i gives the previous book's last
                    // chapter.
                    for (int i = 0; i < bookNumberArray.length - 1; i++) {
                        if (bookNumberArray[i + 1] == bookId) {
                            bookId = bookNumberArray[i];
                            chapterId = AudioLink.getChapterCountArray(firstBibleCode)[i];
                            break;
                        }
                    }
                } else {
                    bookId--;
                    // Example: from book 3 chapter 1, bookId becomes 2 and chapterId becomes entry
                    // 1 of the chapter count array.
                    chapterId = AudioLink.getChapterCountArray(firstBibleCode)[bookId - 1];
                    if (secondBibleCode != null) {
                        int[] chapterCountArray = AudioLink.getChapterCountArray(secondBibleCode);
                        // A second translation with fewer books counts as 0 chapters; otherwise
                        // the larger count wins, so every chapter of both columns can be reached.
                        int secondCount = bookId <= chapterCountArray.length ? chapterCountArray[bookId - 1] : 0;
                        if (secondCount > chapterId)
                            chapterId = secondCount;
                    }
                }
                selectedIndex = -1;
                selectChapter(context, bookId, chapterId);
                return;
            } while (false);
            Toast.makeText(context, "No Previous Chapter!", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Moves to the next chapter, or to chapter 1 of the next book, and loads it. Returns false and
     * shows a toast at the end of the last book; getCurrentSpeakVerse uses that result to stop
     * speaking.
     */
    public static boolean goNext(Context context) {
        boolean jumped = true;
        int[] chapterCountArray = AudioLink.getChapterCountArray(firstBibleCode);
        int chapterCount;
        if (BibleConfig.useBookNumber) {
            chapterCount = AudioLink.getChapterCount(firstBibleCode, bookId);
        } else {
            // Positional mode uses the larger chapter count of the two translations, the same rule
            // goPrevious uses.
            chapterCount = chapterCountArray[bookId - 1];
            if (secondBibleCode != null) {
                int[] chapterCountArray2 = AudioLink.getChapterCountArray(secondBibleCode);
                int secondCount = bookId <= chapterCountArray2.length ? chapterCountArray2[bookId - 1] : 0;
                if (secondCount > chapterCount)
                    chapterCount = secondCount;
            }
        }
        if (chapterId < chapterCount) {
            chapterId++;
        } else {
            if (BibleConfig.useBookNumber) {
                int[] bookNumberArray = AudioLink.getBookNumberArray(firstBibleCode);
                // The last entry of the book number array is the last book; otherwise the loop
                // finds the current number and takes the one after it.
                if (bookId == bookNumberArray[bookNumberArray.length - 1])
                    jumped = false;
                else {
                    for (int i = 0; i < bookNumberArray.length - 1; i++) {
                        if (bookId == bookNumberArray[i]) {
                            bookId = bookNumberArray[i + 1];
                            chapterId = 1;
                            break;
                        }
                    }
                }
            } else {
                // In positional mode the book count is the length of the first translation's
                // chapter count array.
                if (bookId < chapterCountArray.length) {
                    bookId++;
                    chapterId = 1;
                } else
                    jumped = false;
            }
        }
        if (jumped) {
            selectedIndex = -1;
            selectChapter(context, bookId, chapterId);
        } else
            Toast.makeText(context, "No Next Chapter!", Toast.LENGTH_SHORT).show();

        return jumped;
    }

    /**
     * With two translations, returns the 1-based position in verseList of the row for this
     * translation and verse, or 0 when there is none; with one translation the verse id already is
     * that position. Example: a match at list index 5 returns 6.
     */
    public int getIndexByVerse(String bibleCode, int verseId) {
        if (secondBibleCode != null) {
            int n;
            boolean found = false;
            for (n = 0; n < verseList.size(); n++) {
                VerseInfo verseInfo = verseList.get(n);
                if (bibleCode.equals(verseInfo.bibleCode) && verseId == verseInfo.verseId) {
                    found = true;
                    break;
                }
            }
            // After a break n holds the match index, so the increment makes it 1-based; without a
            // match found stays false and the result is 0.
            n++;
            verseId = found ? n : 0;
        }
        return verseId;
    }

    public void reloadVerse(Context context) {
        try {
            // Rebuilds the current chapter, for example after settings change; failures are
            // reported with both bible codes and the position, and are not rethrown.
            selectChapter(context, VerseManager.bookId, VerseManager.chapterId);
        } catch (Exception e) {
            String msg = "first:" + firstBibleCode + " second:" + secondBibleCode + " bid:" + bookId + " cid:" + chapterId;
            HttpUtil.reportException(mainActivity, msg, e);
            Log.e("jalbeza", msg, e);
        }
    }

    /**
     * currentTime is in milliseconds and timings in seconds; finds the verse being played and
     * scrolls to it once per verse change. Any code other than the first uses the second
     * translation's timing list and last-index field.
     */
    public void processAudioProgress(int currentTime, String bibleCode) {
        List<TimingInfo> myTimingList;
        int myLastAudioIndex;
        if (bibleCode.equalsIgnoreCase(firstBibleCode)) {
            myTimingList = audioTimeList;
            myLastAudioIndex = lastAudioIndex;
        } else {
            myTimingList = audioTimeSecondList;
            myLastAudioIndex = lastAudioSecondIndex;
        }
        if (myTimingList.size() == 0)
            return;
        int verseIndex = -1;
        for (int i = 0; i < myTimingList.size(); i++) {
            TimingInfo timingInfo = myTimingList.get(i);
            float start = timingInfo.start;
            float end = timingInfo.end;
            // An end before the start is treated as open-ended: 999 seconds past the start.
            if (end < start) end = start + 999f;
            // Example: start 12.5 and end 15.0 cover 12500 to 14999 ms.
            if (currentTime >= start * 1000 && currentTime < end * 1000) {
                verseIndex = timingInfo.verseId;
                break;
            }
        }
        // Nothing to do when no entry covers the time or the verse is already highlighted.
        if (verseIndex < 0 || verseIndex == myLastAudioIndex)
            return;
        int index = -1;
        for (int i = 0; i < verseList.size(); i++) {
            VerseInfo verseInfo = verseList.get(i);
            if (verseInfo.bibleCode.equalsIgnoreCase(bibleCode) && verseInfo.verseId == verseIndex) {
                // The match is kept 1-based so that -1 still means not found; it is turned back
                // into the row index below.
                index = i + 1;
                break;
            }
        }
        if (index >= 0 && index <= verseList.size()) {
            index--;
            scrollToRow(index);
            if (bibleCode.equalsIgnoreCase(firstBibleCode))
                lastAudioIndex = verseIndex;
            else
                lastAudioSecondIndex = verseIndex;
        }
    }

    /**
     * Calls the page's scrollToRow function, defined in the HTML template, with a verseList index,
     * which matches the order of the verse paragraphs.
     */
    public void scrollToRow(int index) {
        final WebView verseWebView = mainActivity.findViewById(R.id.verse_web_view);
        Util.executeJavascript(verseWebView, "javascript:scrollToRow(" + index + ")");
    }

    /**
     * Finds the row for this translation and verse, or row 0 when there is none, and posts the
     * scroll through the handler to makeScrollToRow, so it runs on the handler's looper whatever
     * thread calls it.
     */
    public static void scrollToVerse(Context context, String bibleCode, int verseIndex) {
        int rowIndex = 0;
        for (int i = 0; i < verseList.size(); i++) {
            VerseInfo verseInfo = verseList.get(i);
            if (verseInfo.verseId == verseIndex && verseInfo.bibleCode.equalsIgnoreCase(bibleCode)) {
                rowIndex = i;
                break;
            }
        }
        Message message = myHandler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putString("action", "makeScrollToRow");
        bundle.putInt("rowIndex", rowIndex);
        message.setData(bundle);
        message.sendToTarget();
    }

    /**
     * Called by MyHandler by name with the row index posted by scrollToVerse.
     */
    void makeScrollToRow(Context context, Bundle bundle) {
        int rowIndex = bundle.getInt("rowIndex");
        scrollToRow(rowIndex);
    }

    /**
     * Called after the note editor saves: the page marks the row edited last, and the saved
     * "content" extra is cached so the next openEdit shows it.
     */
    public void afterSaveNote(Intent intent) {
        final WebView verseWebView = mainActivity.findViewById(R.id.verse_web_view);
        Util.executeJavascript(verseWebView, "javascript:setNoteImage(" + lastNoteIndex + ")");
        VerseInfo verseInfo = verseList.get(lastNoteIndex);
        verseInfo.noteContent = intent.getStringExtra("content");
    }

    @JavascriptInterface
    public void onSwipeLeft() {
        // Interface calls arrive on a WebView thread, so chapter changes are moved to the UI
        // thread.
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                goPrevious(mainActivity);
            }
        });
    }

    @JavascriptInterface
    public void onSwipeRight() {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                goNext(mainActivity);
            }
        });
    }

    /**
     * The name of the current book in the given bible; in book-number mode bookId is a book
     * number, found among that bible's own numbers.
     */
    static String getBookName(String bibleCode) {
        String[] bookNames = AudioLink.getBookNameArray(bibleCode);
        if (!BibleConfig.useBookNumber)
            return bookNames[bookId - 1];
        int[] bookNumberArray = AudioLink.getBookNumberArray(bibleCode);
        for (int i = 0; i < bookNumberArray.length; i++) {
            if (bookNumberArray[i] == bookId)
                return bookNames[i];
        }
        return null;
    }

    @JavascriptInterface
    public void clickBookmark(String _index, String _add) {
        // The page passes a verseList row index as a string; add is true only for "true", in any
        // case.
        int index = Integer.parseInt(_index);
        boolean add = "true".equalsIgnoreCase(_add);
        VerseInfo verseInfo = verseList.get(index);
        String bookName = getBookName(verseInfo.bibleCode);
        String content = verseList.get(index).content;
        BookmarksActivity.bookmark(mainActivity, bookName, content, bookId, chapterId, verseInfo.verseId, verseInfo.bibleCode, add);
    }

    @JavascriptInterface
    public void clickEdit(String _index) {
        SharedPreferences preferences = mainActivity.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        // No stored user means login comes first; the row is remembered and the launcher callback
        // reopens the editor on success.
        String user = preferences.getString("User", null);
        if (user == null) {
            Intent intent = new Intent(mainActivity, LoginActivity.class);
            lastRowIndexString = _index;
            loginLauncher.launch(intent);
            return;
        }
        openEdit(_index);
    }

    void openEdit(String _index) {
        // Sets lastNoteIndex for afterSaveNote. A verse without a note starts the editor with its
        // reference, for example "Genesis 1:1".
        lastNoteIndex = Integer.parseInt(_index);
        final VerseInfo verseInfo = verseList.get(lastNoteIndex);
        final String bookName = getBookName(verseInfo.bibleCode);
        final String content = verseInfo.noteContent == null ? bookName + " " + chapterId + ":" + verseInfo.verseId : verseInfo.noteContent;
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NotesActivity.showEditNoteDialog(mainActivity, bookId, chapterId, verseInfo.verseId, verseInfo.bibleCode, bookName, content);
            }
        });
    }

    @JavascriptInterface
    public void clickShare(String _index) {
        int index = Integer.parseInt(_index);
        VerseInfo verseInfo = verseList.get(index);
        String bookName = getBookName(verseInfo.bibleCode);
        // Tags are removed from the shared text, which reads "Book chapter:verse", a newline, then
        // the verse.
        String content = verseInfo.content.replaceAll("<[^>]+>", "");
        String text = bookName + " " + chapterId + ":" + verseInfo.verseId + " \n" + content;
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        sendIntent.setType("text/plain");
        mainActivity.startActivity(Intent.createChooser(sendIntent, "Share verse:" + bookName + " " + chapterId + ":" + verseInfo.verseId));
    }

    @JavascriptInterface
    public void clickStrong(String strongCode, String strongBibleCode) {
        // Passed on to AudioUtil.openStrongItem through reflection.
        Class[] paramType = {Activity.class, String.class, String.class};
        Util.invokeStaticMethod("openStrongItem", AudioUtil.class, paramType,
                new Object[]{mainActivity, strongCode, strongBibleCode});
    }

    @JavascriptInterface
    public void clickReference(String reference, String bibleCode) {
        // Accepts references such as "B:43 3:16", giving book number 43, chapter 3 and verse 16;
        // anything that does not match is ignored.
        Pattern r = Pattern.compile("B:(\\d+)\\s(\\d+):(\\d+)");
        Matcher m = r.matcher(reference);
        if (m.find()) {
            int book = Integer.parseInt(m.group(1));
            int chapter = Integer.parseInt(m.group(2));
            int verse = Integer.parseInt(m.group(3));
            // Only a positive id from the book number conversion is loaded; the scroll target is
            // stored before the load so onPageFinished can use it.
            int bookId2 = AudioLink.bookNumberToBookId(book);
            if (bookId2 > 0) {
                needScrollBibleCode = bibleCode;
                needScrollVerseId = verse;
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        selectChapter(mainActivity, bookId2, chapter);
                    }
                });
            }
        }
    }

    @JavascriptInterface
    public void clickPlay(String _index) {
        int index = Integer.parseInt(_index);
        VerseInfo verseInfo = verseList.get(index);
        BookItem bookItem = AudioLink.bibleMap.get(verseInfo.bibleCode);
        // A translation without an audio array plays through speech, started by a local broadcast;
        // otherwise the recorded audio view for that translation is used.
        if (bookItem.getAudioArray() == null) {
            Intent intent = new Intent();
            intent.setAction("com.jalbeza.audio");
            intent.putExtra("status", "onClickSpeakPlay");
            intent.putExtra("bibleCode", verseInfo.bibleCode);
            LocalBroadcastManager.getInstance(mainActivity).sendBroadcast(intent);
        } else {
            AudioPlayer audioPlayer = AudioPlayer.getInstance();
            // AudioPlayer.paramMap must hold Integer values for "bookId" and "chapterId" here.
            // Audio from another chapter is stopped, and audio that is playing is paused before
            // this translation starts.
            int p_bookId = (Integer) AudioPlayer.paramMap.get("bookId");
            int p_chapterId = (Integer) AudioPlayer.paramMap.get("chapterId");
            if (p_bookId != bookId || p_chapterId != chapterId) {
                audioPlayer.stop();
            }
            if (audioPlayer.playerStatus == AudioPlayer.STATUS_PLAYING)
                audioPlayer.pause();
            // Audio views are found by the tag "audio_view_" plus the bible code, set in
            // updateAudioPanel.
            AudioView audioView = mainActivity.findViewById(R.id.audioLayout).findViewWithTag("audio_view_" + verseInfo.bibleCode);
            audioView.startPlayAudio();
        }
    }

    @JavascriptInterface
    public void selectRow(int index) {
        // Called by the page when a row is tapped; indexes outside verseList are ignored.
        if (index < 0 || index > verseList.size() - 1)
            return;
        // One before the row, so the next getCurrentSpeakVerse starts speaking at this row.
        selectedIndex = index - 1;
        VerseInfo verseInfo = verseList.get(index);
        List<TimingInfo> myTimingList;
        if (verseInfo.bibleCode.equalsIgnoreCase(firstBibleCode)) {
            myTimingList = audioTimeList;
            lastAudioIndex = verseInfo.verseId;
        } else {
            myTimingList = audioTimeSecondList;
            lastAudioSecondIndex = verseInfo.verseId;
        }
        // Start time is set only when the timing list has at least as many entries as the verse id
        // and is not empty.
        if (verseInfo.verseId > myTimingList.size())
            return;
        if (myTimingList.size() <= 0)
            return;
        for (int i = 0; i < myTimingList.size(); i++) {
            TimingInfo timingInfo = myTimingList.get(i);
            if (timingInfo.verseId == verseInfo.verseId) {
                float time = timingInfo.start;
                AudioView audioView = mainActivity.findViewById(R.id.audioLayout).findViewWithTag("audio_view_" + verseInfo.bibleCode);
                // Start time in milliseconds for the next play, for example 7.25 s gives 7250.
                audioView.startPlayTime = (int) (time * 1000.0);
                break;
            }
        }
    }

    public void updateUISetting() {
        SharedPreferences preferences = mainActivity.getApplicationContext().getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        // Font size defaults to 18 and is applied only from 10 to 50; values outside keep the
        // WebView's current size.
        int font_size = preferences.getInt("font_size", 18);
        final NestedScrollWebView verseWebView = mainActivity.findViewById(R.id.verse_web_view);
        if (font_size >= 10 && font_size <= 50)
            verseWebView.getSettings().setDefaultFontSize(font_size);
        verseWebView.toolbarScroll = preferences.getBoolean("toolbar_scroll", true);
        updateVerseBackground(verseWebView);
    }

    void updateVerseBackground(NestedScrollWebView verseWebView) {
        SharedPreferences preferences = mainActivity.getApplicationContext().getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        // The stored background is 0-based while drawable names start at 1: stored 2 loads
        // "background3". Only the light theme gets the tiled bitmap; other themes get a
        // transparent background.
        int bg_color = preferences.getInt("background", 0);
        bg_color++;
        int id = mainActivity.getResources().getIdentifier("background" + bg_color, "drawable", mainActivity.getPackageName());
        int currentTheme = ColorMap.getInstance(mainActivity).getAppThemeResource();
        boolean isLightTheme = currentTheme == R.style.AppTheme_Light;
        if (isLightTheme) {
            Bitmap bitmap = BitmapFactory.decodeResource(mainActivity.getResources(), id);
            BitmapDrawable bitmapDrawable = new BitmapDrawable(mainActivity.getResources(), bitmap);
            bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            verseWebView.setBackground(bitmapDrawable);
        } else {
            verseWebView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * buildChapter runs at once on the calling thread, reading the databases and resetting the
     * static state; only loading the page is posted to the handler, through updateChapter.
     */
    public static void selectChapter(Context context, int book_id, int chapter_id) {
        String htmlText = buildChapter(context, book_id, chapter_id);
        Message message = myHandler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putInt("book", book_id);
        bundle.putInt("chapter", chapter_id);
        bundle.putString("action", "updateChapter");
        bundle.putString("template", htmlText);
        message.setData(bundle);
        message.sendToTarget();
    }

    /**
     * Called by MyHandler by name with the HTML from selectChapter.
     */
    void updateChapter(Context context, Bundle bundle) {
        String htmlText = bundle.getString("template");
        int book_id = bundle.getInt("book");
        int chapter_id = bundle.getInt("chapter");
        final WebView verseWebView = mainActivity.findViewById(R.id.verse_web_view);
        updateUISetting();
        // The asset base URL lets relative links in the template reach files under assets/html.
        verseWebView.loadDataWithBaseURL("file:///android_asset/html/", htmlText, "text/html", "UTF-8", null);
        // Toolbar and audio panels read the static state that buildChapter set, so they are
        // updated after it.
        updateToolbarTitle(book_id, chapter_id);
        updateDownloadButton();
    }

    /**
     * Resets the chapter state, stores the position, reads the selected bible codes and returns
     * the filled HTML template. Title, verses and comments go into the #content# and #comment#
     * placeholders, and theme colours into the colour placeholders.
     */
    public static String buildChapter(Context context, int book_id, int chapter_id) {
        bookId = book_id;
        chapterId = chapter_id;
        lastAudioIndex = -1;
        lastAudioSecondIndex = -1;
        maxVerseId = 0;
        verseList.clear();
        audioTimeList.clear();
        audioTimeSecondList.clear();
        byte[] template_buffer = Util.readFileFromAssets(context, "html/template.html");
        String template_html = new String(template_buffer);
        StringBuilder sb = new StringBuilder();
        SharedPreferences preferences = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("book", book_id);
        editor.putInt("chapter", chapter_id);
        // commit writes the position synchronously before the page is built.
        editor.commit();
        firstBibleCode = preferences.getString("first_bible_code", null);
        secondBibleCode = preferences.getString("second_bible_code", null);

        String[] firstBibleBookName = AudioLink.getBookNameArray(firstBibleCode);
        if (BibleConfig.useBookNumber) {
            int[] bookNumberArray = AudioLink.getBookNumberArray(firstBibleCode);
            for (int i = 0; i < bookNumberArray.length; i++) {
                if (bookNumberArray[i] == bookId) {
                    firstBookName = firstBibleBookName[i];
                    break;
                }
            }
        } else {
            // Positional mode indexes book names directly; book-number mode finds bookId among the
            // translation's numbers.
            firstBookName = firstBibleBookName[book_id - 1];
        }
        List<String> bibleCodes = new ArrayList<>();
        bibleCodes.add(firstBibleCode);
        boolean isRTL = AudioLink.getIsRTL(firstBibleCode);
        String book = firstBookName;
        if (secondBibleCode != null) {
            bibleCodes.add(secondBibleCode);
            String[] secondBibleBookName = AudioLink.getBookNameArray(secondBibleCode);
            // The second name is used only when the second translation's name array covers this
            // book; the title then reads "First(Second) N", for example "A(B) 3".
            if (secondBibleBookName != null && book_id <= secondBibleBookName.length) {
                if (BibleConfig.useBookNumber) {
                    int[] bookNumberArray = AudioLink.getBookNumberArray(secondBibleCode);
                    for (int i = 0; bookNumberArray != null && i < bookNumberArray.length; i++) {
                        if (bookNumberArray[i] == bookId) {
                            secondBookName = secondBibleBookName[i];
                            break;
                        }
                    }
                } else
                    secondBookName = book_id <= secondBibleBookName.length ? secondBibleBookName[book_id - 1] : null;
                if (secondBookName != null)
                    book = firstBookName + "(" + secondBookName + ")";
            }
            // The page is right-to-left when either translation is.
            if (!isRTL)
                isRTL = AudioLink.getIsRTL(secondBibleCode);
        }
        book += " " + chapter_id;
        sb.append("<h3 class='title'>" + book + "</h3>");

        List<BookmarkInfo> bookMarkList = BookmarksActivity.getBookmarkList(context, book_id, chapter_id, bibleCodes);
        List<NoteInfo> noteList = NotesActivity.getNoteList(context, book_id, chapter_id, bibleCodes);

        String third_bible_code = preferences.getString("third_bible_code", null);
        StringBuilder comment_sb = new StringBuilder();
        SQLiteDatabase p_database = null;
        SQLiteDatabase s_database = null;
        SQLiteDatabase t_database = null;
        // All three databases are closed in finally. A failure while reading is only logged, and
        // the page is built from whatever rows were added before it.
        try {
            p_database = AudioLink.getDatabase(context, firstBibleCode);
            s_database = AudioLink.getDatabase(context, secondBibleCode);
            t_database = AudioLink.getDatabase(context, third_bible_code);
            VerseManager.buildBilingualVerse(context, book_id, chapter_id, sb, firstBibleCode, secondBibleCode, third_bible_code, p_database, s_database, t_database, bookMarkList, noteList);
            List<CommentInfo> commentList = AudioLink.getCommentList(context, p_database, firstBibleCode, book_id, chapter_id);
            if (commentList != null) {
                for (int i = 0; i < commentList.size(); i++) {
                    CommentInfo commentInfo = commentList.get(i);
                    // Each comment is a paragraph whose m attribute joins the bible code and
                    // marker with "_".
                    comment_sb.append("<p m='" + firstBibleCode + "_" + commentInfo.marker + "'>" + commentInfo.content + "</p>");
                }
            }
            if (secondBibleCode != null) {
                commentList = AudioLink.getCommentList(context, s_database, secondBibleCode, book_id, chapter_id);
                if (commentList != null) {
                    for (int i = 0; i < commentList.size(); i++) {
                        CommentInfo commentInfo = commentList.get(i);
                        comment_sb.append("<p m='" + secondBibleCode + "_" + commentInfo.marker + "'>" + commentInfo.content + "</p>");
                    }
                }
            }
        } catch (Exception e) {
            Log.e("jalbeza", "bc1:" + firstBibleCode + " bc2:" + secondBibleCode + " bc3:" + third_bible_code + " book:" + book_id + " chapter:" + chapter_id, e);
        } finally {
            DBUtil.closeDatabase(p_database, s_database, t_database);
        }
        int currentTheme = ColorMap.getInstance(context).getAppThemeResource();
        boolean isLightTheme = currentTheme == R.style.AppTheme_Light;
        String first_color = isLightTheme ? "black" : "white";
        String second_color = isLightTheme ? "#0E628C" : "#ccffff";
        String story_color = isLightTheme ? "black" : "white";
        String title_color = isLightTheme ? "red" : "white";
        String verse_number_color = isLightTheme ? "blue" : "#ffcccc";
        // Colours fill the template placeholders: light theme uses dark text, any other theme
        // light text.
        template_html = template_html.replace("#title_color#", title_color);
        template_html = template_html.replace("#first_color#", first_color);
        template_html = template_html.replace("#second_color#", second_color);
        template_html = template_html.replace("#story_color#", story_color);
        template_html = template_html.replace("#verse_number_color#", verse_number_color);
        template_html = template_html.replace("#content#", sb.toString());
        template_html = template_html.replace("#contentfontsize#", "1.2em");
        template_html = template_html.replace("#comment#", comment_sb.toString());
        // Right-to-left pages get Arabic language and rtl direction attributes in #dir#; other
        // pages get an empty string.
        return isRTL ? template_html.replace("#dir#", "lang=\"ar\" xml:lang=\"ar\" dir=\"rtl\"") : template_html.replace("#dir#", "");
    }

    /**
     * Opens a cursor over one chapter for each selected translation, records each translation's
     * audio source in audioUrlMap, and appends the verses to sb one verse per translation at a
     * time, so translations alternate verse by verse.
     */
    static void buildBilingualVerse(Context context, Integer bookId, Integer chapterId, StringBuilder sb,
                                    String firstBibleCode, String secondBibleCode, String thirdBibleCode,
                                    SQLiteDatabase p_database, SQLiteDatabase s_database, SQLiteDatabase t_database,
                                    List<BookmarkInfo> bookMarkList, List<NoteInfo> noteList) {
        Cursor p_cursor = null;
        Cursor s_cursor = null;
        Cursor t_cursor = null;
        Map<Integer, Float[]> p_map = null;
        Map<Integer, Float[]> s_map = null;
        Map<Integer, Float[]> t_map = null;
        SharedPreferences preferences = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        boolean showP_SyncBtn = false;
        boolean showS_SyncBtn = false;
        boolean showT_SyncBtn = false;
        if (true) {
            // Key format "code_book_chapter": code K, book 1, chapter 3 gives "K_1_3", the key
            // updateAudioPanel looks up.
            String timingKey = String.join("_", firstBibleCode, String.valueOf(bookId), String.valueOf(chapterId));
            AudioInfo audioInfo = getAudioUrl(context, bookId, chapterId, firstBibleCode);
            audioUrlMap.put(timingKey, audioInfo);
            // Without recorded audio each verse gets the sync class so speech can follow it.
            if (audioInfo == null)
                showP_SyncBtn = true;
            String audio_type = preferences.getString("audio_type_" + firstBibleCode, null);
            BookItem bookItem = AudioLink.bibleMap.get(firstBibleCode);
            p_map = AudioLink.getAudioTimeMap(context, firstBibleCode, audio_type, bookId, chapterId);
            String order = bookItem.getOrderBy();
            // Without a configured sort order, rows come in table rowid order.
            if (order == null || order.equalsIgnoreCase(""))
                order = "rowid";

            String contentColumn = null;
            // The content column name comes from AudioUtil through reflection, falling back to
            // "content"; a column set on the BookItem overrides both.
            Object obj = Util.invokeStaticMethod("getContentColumnName",
                    AudioUtil.class, new Class[]{Context.class, String.class},
                    new Object[]{context, bookItem.getTableName(context)});
            if (obj != null)
                contentColumn = obj.toString();
            else
                contentColumn = "content";
            String column = AudioLink.bibleMap.get(firstBibleCode).getColumn();
            if (column == null || column.length() == 0)
                column = contentColumn;
            String sql = "select verse_id," + column + " from " + bookItem.getTableName(context) + " where book_id= " + bookId + " and chapter_id = " + chapterId + " order by " + order;
            p_cursor = p_database.rawQuery(sql, null);
        }
        if (secondBibleCode != null) {
            String timingKey = String.join("_", secondBibleCode, String.valueOf(bookId), String.valueOf(chapterId));
            AudioInfo audioInfo = getAudioUrl(context, bookId, chapterId, secondBibleCode);
            audioUrlMap.put(timingKey, audioInfo);
            if (audioInfo == null)
                showS_SyncBtn = true;
            BookItem bookItem = AudioLink.bibleMap.get(secondBibleCode);
            String column = bookItem.getColumn();
            if (column == null || column.length() == 0)
                column = "content";
            String order = bookItem.getOrderBy();
            if (order == null || order.equalsIgnoreCase(""))
                order = "rowid";
            String sql = "select verse_id," + column + " from " + bookItem.getTableName(context) + " where book_id= " + bookId + " and chapter_id = " + chapterId + " order by " + order;
            String audio_type = preferences.getString("audio_type_" + secondBibleCode, null);
            s_map = AudioLink.getAudioTimeMap(context, secondBibleCode, audio_type, bookId, chapterId);
            // A second translation whose database did not open is removed from preferences, so
            // later builds show only the first; this build continues without a second cursor.
            if (s_database != null)
                s_cursor = s_database.rawQuery(sql, null);
            else {
                SharedPreferences.Editor editor = preferences.edit();
                editor.remove("second_bible_code");
                editor.commit();
            }
        }
        if (thirdBibleCode != null) {
            String timingKey = String.join("_", thirdBibleCode, String.valueOf(bookId), String.valueOf(chapterId));
            AudioInfo audioInfo = getAudioUrl(context, bookId, chapterId, thirdBibleCode);
            audioUrlMap.put(timingKey, audioInfo);
            if (audioInfo == null)
                showT_SyncBtn = true;
            BookItem bookItem = AudioLink.bibleMap.get(thirdBibleCode);
            // The third translation always reads the content column sorted by verse_id, and t_map
            // stays null, so its rows get no timing entries.
            String sql = "select verse_id,content from " + bookItem.getTableName(context) + " where book_id= " + bookId + " and chapter_id = " + chapterId + " order by verse_id";
            t_cursor = t_database.rawQuery(sql, null);
        }

        // Each pass emits one verse per translation; headings are kept together with the verse that follows them.
        boolean finished;
        // Repeats until a pass in which no cursor advanced. Example: first rows heading, 1, 2 and
        // second rows 1, 2: pass one adds heading plus verse 1, then verse 1; pass two adds both
        // verse 2s; pass three reads nothing and ends.
        do {
            finished = true;
            StringBuilder verse_sb = new StringBuilder();
            // Each inner loop stops at the first real verse; headings before it wait in verse_sb.
            // Headings with no following verse are never appended to sb.
            while (p_cursor != null && p_cursor.moveToNext()) {
                finished = false;
                if (buildVerse(context, p_cursor, chapterId, "First", p_map, audioTimeList, firstBibleCode, bookMarkList, noteList, sb, verse_sb, showP_SyncBtn))
                    break;
            }
            verse_sb = new StringBuilder();
            while (s_cursor != null && s_cursor.moveToNext()) {
                finished = false;
                if (buildVerse(context, s_cursor, chapterId, "Second", s_map, audioTimeSecondList, secondBibleCode, bookMarkList, noteList, sb, verse_sb, showS_SyncBtn))
                    break;
            }
            verse_sb = new StringBuilder();
            while (t_cursor != null && t_cursor.moveToNext()) {
                finished = false;
                if (buildVerse(context, t_cursor, chapterId, "Third", t_map, audioTimeThirdList, thirdBibleCode, bookMarkList, noteList, sb, verse_sb, showT_SyncBtn))
                    break;
            }
        } while (!finished);
        // Cursors are closed here; the databases belong to buildChapter.
        DBUtil.closeCursor(p_cursor, s_cursor, t_cursor);
    }

    /**
     * Appends one verse paragraph, with any headings collected in verse_sb, to sb and returns
     * true; rows with verse id 0 or less are collected as headings and return false. Verses also
     * go into verseList, and into the timing list when a time map exists.
     */
    static boolean buildVerse(Context context, Cursor cursor, int chapterId, String book, Map<Integer, Float[]> timeMap, List<TimingInfo> timeList,
                              String bibleCode, List<BookmarkInfo> bookMarkList,
                              List<NoteInfo> noteList, StringBuilder sb, StringBuilder verse_sb, boolean addSyncButton) {
        boolean finished = false;
        int verseIndex = cursor.getInt(0);
        // The text can be rewritten by AudioUtil.convertVerse through reflection; a null result
        // keeps the raw column.
        Object obj = Util.invokeStaticMethod("convertVerse",
                AudioUtil.class, new Class[]{Context.class, String.class, String.class},
                new Object[]{context, bibleCode, cursor.getString(1)});
        String verse = null;
        if (obj != null)
            verse = (String) obj;
        else
            verse = cursor.getString(1);
        if (verseIndex > 0) {
            if (verseIndex > maxVerseId)
                maxVerseId = verseIndex;
            if (timeMap != null) {
                // A verse missing from the time map gets start and end 0.
                float start = 0.0f, end = 0.0f;
                Float[] time = timeMap.get(verseIndex);
                if (time != null) {
                    start = time[0];
                    end = time[1];
                }
                TimingInfo timingInfo = new TimingInfo(verseIndex, start, end);
                timeList.add(timingInfo);
            }

            VerseInfo verseInfo = new VerseInfo(verseIndex, bibleCode);
            List<String> spanList = new ArrayList<>();
            for (int i = 0; i < bookMarkList.size(); i++) {
                BookmarkInfo bookmarkInfo = bookMarkList.get(i);
                // Only the first matching bookmark and note count; a note also fills noteContent
                // for openEdit.
                if (bookmarkInfo.verseId == verseIndex && bookmarkInfo.bibleCode.equals(bibleCode)) {
                    spanList.add("bookmark");
                    break;
                }
            }
            for (int i = 0; i < noteList.size(); i++) {
                NoteInfo noteInfo = noteList.get(i);
                if (noteInfo.verseId == verseIndex && noteInfo.bibleCode.equals(bibleCode)) {
                    spanList.add("underline");
                    verseInfo.noteContent = noteInfo.content;
                    break;
                }
            }
            if (timeMap != null || addSyncButton) {
                spanList.add("sync");
            }
            // Example output: "<p class='bookmark sync second'
            // bc='K'><span>5</span>&nbsp;text</p>"; the first translation gets no column class.
            if (!book.equalsIgnoreCase("first"))
                spanList.add(book.toLowerCase());

            verse_sb.append("<p" + (!spanList.isEmpty() ? " class='" + TextUtils.join(" ", spanList) + "'" : "") + " bc='" + bibleCode + "'><span>" + verseIndex + "</span>" + "&nbsp;");
            verse_sb.append(verse);
            verse_sb.append("</p>");
            sb.append(verse_sb.toString());
            verseInfo.content = verse;
            verseList.add(verseInfo);
            finished = true;
        } else {
            verse_sb.append("<h4>" + verse + "</h4>");
        }
        return finished;
    }

    /**
     * Title uses the first translation's abbreviated names when there are any, otherwise full
     * names. The subtitle shows the second translation's name, with the chapter only in
     * book-number mode.
     */
    void updateToolbarTitle(Integer bookId, Integer chapterId) {
        Toolbar toolBar = mainActivity.findViewById(R.id.toolBar);
        String bookName;
        String[] bibleBookName = AudioLink.getBookNameAbbrArray(firstBibleCode);
        if (bibleBookName == null)
            bibleBookName = AudioLink.getBookNameArray(firstBibleCode);
        if (BibleConfig.useBookNumber) {
            int[] bookNumberArray = AudioLink.getBookNumberArray(firstBibleCode);
            for (int i = 0; i < bookNumberArray.length; i++) {
                if (bookNumberArray[i] == bookId) {
                    bookName = bibleBookName[i] + " " + chapterId;
                    toolBar.setTitle(bookName);
                    break;
                }
            }
        } else {
            bookName = bibleBookName[bookId - 1] + " " + chapterId;
            toolBar.setTitle(bookName);
        }
        if (secondBibleCode == null)
            toolBar.setSubtitle(null);
        else {
            String[] bibleBookName2 = AudioLink.getBookNameArray(secondBibleCode);
            if (BibleConfig.useBookNumber) {
                int[] bookNumberArray = AudioLink.getBookNumberArray(secondBibleCode);
                for (int i = 0; i < bookNumberArray.length; i++) {
                    if (bookNumberArray[i] == bookId) {
                        bookName = bibleBookName2[i] + " " + chapterId;
                        toolBar.setSubtitle(bookName);
                        break;
                    }
                }
            } else if (bookId <= bibleBookName2.length)
                toolBar.setSubtitle(bibleBookName2[bookId - 1]);
            else
                toolBar.setSubtitle(null);
        }
    }

    AudioView buildAudioView(String bibleCode, int audioType, int index) {
        AudioView audioView = new AudioView(mainActivity, null);
        audioView.buildView(audioType);
        ViewGroup audioLayout = mainActivity.findViewById(R.id.audioLayout);
        // An index past the child count appends; otherwise the view is inserted at that position.
        if (index > audioLayout.getChildCount())
            audioLayout.addView(audioView);
        else
            audioLayout.addView(audioView, index);
        return audioView;
    }

    void updateRealAudioView(AudioView audioView, String audioUrl,
                             String fileName, String audio_label, String bibleCode) {
        // The URL "NONE" hides the panel, and any other URL shows it.
        if ("NONE".equalsIgnoreCase(audioUrl))
            audioView.setVisibility(View.GONE);
        else
            audioView.setVisibility(View.VISIBLE);

        String filePath = AudioLink.getLocalFilePath(mainActivity);
        audioView.bibleCode = bibleCode;
        audioView.bookId = bookId;
        audioView.chapterId = chapterId;
        audioView.filePath = filePath;
        audioView.downloadUrl = audioUrl;
        audioView.fileName = fileName;
        audioView.startPlayTime = 0;
        TextView music_label = audioView.findViewById(R.id.music_label);
        if (audio_label != null)
            music_label.setText(audio_label);

        // A file at the older per-translation location is moved to the current path first, so
        // existing downloads still show as downloaded.
        File file = new File(filePath, audioView.fileName);
        try {
            File oldFile = new File(AudioLink.getLocalFilePathOld(mainActivity, bibleCode));
            if (oldFile.exists())
                oldFile.renameTo(file);
        } catch (Exception e) {
            Log.e("jalbeza", "move file:" + fileName + " error");
        }
        DownloadButton downloadButton = audioView.findViewById(R.id.audioDownload);
        if (!file.exists()) {
            downloadButton.reset();
        } else {
            downloadButton.setDownloadSuccess();
        }
        // A download running for this translation keeps the button spinning after a rebuild.
        if (DownloadTask.isDownloading) {
            String downloadingBibleCode = (String) DownloadTask.paramMap.get("bibleCode");
            if (audioView.bibleCode.equalsIgnoreCase(downloadingBibleCode))
                downloadButton.startSpin();
        }
    }

    /**
     * Fits the audio view at the given position to this translation and chapter. A stored null
     * audio source makes a speech panel and anything else a recorded-audio panel, so
     * buildBilingualVerse must have filled audioUrlMap first.
     */
    void updateAudioPanel(Activity activity, int _bookId, int _chapterId, String bibleCode, int index) {
        String timingKey = String.join("_", bibleCode, String.valueOf(_bookId), String.valueOf(_chapterId));
        AudioInfo audioInfo = audioUrlMap.get(timingKey);

        int audioType = audioInfo == null ? BibleConfig.AUDIO_TYPE_TTS : BibleConfig.AUDIO_TYPE_REAL;
        ViewGroup audioLayout = activity.findViewById(R.id.audioLayout);
        AudioView audioView = null;
        // The old view is reused only when more children than index + 1 exist and its type
        // matches. Example: three children reuse index 1 but rebuild index 2.
        if (audioLayout.getChildCount() > index + 1) {
            View view = audioLayout.getChildAt(index);
            if (view instanceof AudioView) {
                audioView = (AudioView) view;
                if (audioView.getAudioType() != audioType) {
                    audioLayout.removeView(view);
                    audioView = null;
                }
            }
        }
        if (audioView == null)
            audioView = buildAudioView(bibleCode, audioType, index);
        // The tag is how clickPlay and selectRow find this translation's view.
        audioView.setTag("audio_view_" + bibleCode);
        audioView.bibleCode = bibleCode;
        if (audioType == BibleConfig.AUDIO_TYPE_REAL) {
            updateRealAudioView(audioView, audioInfo.getAudioUrl(), audioInfo.getFileName(), audioInfo.getAudioLabel(), bibleCode);
        } else {
            String audio_label = AudioLink.bibleMap.get(bibleCode).getName();
            TextView music_label = audioView.findViewById(R.id.music_label);
            music_label.setText(audio_label);
            // Speech playback reads this static bible code, so the last speech panel updated sets
            // the language used.
            SpeakPlayService.bibleCode = bibleCode;
            SpeakPlayService.initTTS(activity);
        }
    }

    /**
     * Updates panels 0, 1 and 2 for the selected translations and removes panels that are no
     * longer needed. The settings view is created once and receives maxVerseId from the last
     * build.
     */
    public void updateDownloadButton() {
        updateAudioPanel(mainActivity, bookId, chapterId, firstBibleCode, 0);
        ViewGroup audioLayout = mainActivity.findViewById(R.id.audioLayout);
        if (secondBibleCode != null) {
            updateAudioPanel(mainActivity, bookId, chapterId, secondBibleCode, 1);
            SharedPreferences sharedPreferences = mainActivity.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
            String third_bible_code = sharedPreferences.getString("third_bible_code", null);
            if (third_bible_code != null) {
                updateAudioPanel(mainActivity, bookId, chapterId, third_bible_code, 2);
            } else {
                if (audioLayout.getChildCount() > 2) {
                    View view = audioLayout.getChildAt(2);
                    // getTag().toString() requires every child at this position to carry a tag.
                    String tag = view.getTag().toString();
                    if (tag.startsWith("audio_view_"))
                        audioLayout.removeView(view);
                }
            }
        } else {
            // Walks backwards so removing a view does not shift children that are still to be
            // checked.
            for (int i = audioLayout.getChildCount() - 1; i >= 1; i--) {
                View view = audioLayout.getChildAt(i);
                String tag = view.getTag().toString();
                if (tag.startsWith("audio_view_"))
                    audioLayout.removeView(view);
            }
        }
        //setup audio setting view
        AudioSettingView audioSettingView = audioLayout.findViewWithTag("AudioSettingView");
        if (audioSettingView == null) {
            audioSettingView = new AudioSettingView(mainActivity, audioLayout, null);
            audioSettingView.setTag("AudioSettingView");
            audioLayout.addView(audioSettingView);
        }
        audioSettingView.maxVerseId = maxVerseId;
    }

	/**
	 * Picks the audio entry for a translation, the first when no type is stored or only one
	 * exists, otherwise the one whose code matches. The entry's url names a static method
	 * get<url>Audio that returns the real address. Returns null when there is no audio, no match,
	 * no address or any throwable.
	 */
	public static AudioInfo getAudioUrl(Context context, int bookId, int chapterId, String bibleCode) {
		SharedPreferences preferences = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
		preferences.getInt("audio_type", BibleConfig.AUDIO_TYPE_REAL);
		BookItem bookItem = AudioLink.bibleMap.get(bibleCode);
		if (bookItem == null || (bookItem.getAudioArray() == null && bookItem.getAudioUrl() == null))
			return null;
		JSONArray audioArray = null;
		String audio_type_key = "audio_type_" + bibleCode;
		String audio_type_code = preferences.getString(audio_type_key, null);
		String audioUrl = null;
		String audio_code = null;
		String audio_name = null;
		try {
			audioArray = bookItem.getAudioArray();
			if (audioArray != null) {
				JSONObject jsonObject = null;
				if (audio_type_code == null || audioArray.length() == 1) {
					jsonObject = audioArray.getJSONObject(0);
				} else {
					for (int i = 0; i < audioArray.length(); i++) {
						JSONObject candidate = audioArray.getJSONObject(i);
						if (audio_type_code.equalsIgnoreCase(candidate.optString("code"))) {
							jsonObject = candidate;
							break;
						}
					}
				}
				if (jsonObject == null) {
					return null;
				}
				audioUrl = jsonObject.optString("url");
				audio_code = jsonObject.optString("code");
				audio_name = jsonObject.optString("name");
			}
			// The BookItem's own audio URL applies when there is no audio array, with the bible
			// code used as the audio code.
			if (audioUrl == null && bookItem.getAudioUrl() != null) {
				audioUrl = bookItem.getAudioUrl();
				audio_code = bibleCode;
				audio_name = bookItem.getName();
			}

			String language = AudioLink.bibleMap.get(bibleCode).getLanguage();

			String methodName = null;
			String realAudioUrl = null;

			Class[] paramType = {Context.class, Integer.class, Integer.class};
			Object[] params = {context, Integer.valueOf(bookId), Integer.valueOf(chapterId)};

			// Example: url "Xyz" calls getXyzAudio(context, book, chapter); English translations
			// try AudioLink first, then AudioUtil.
			methodName = "get" + audioUrl + "Audio";
			if (language.equalsIgnoreCase("English"))
				realAudioUrl = (String) Util.invokeStaticMethod(methodName, AudioLink.class, paramType, params);
			if (realAudioUrl == null) {
				realAudioUrl = (String) Util.invokeStaticMethod(methodName, AudioUtil.class, paramType, params);
			}
			if (realAudioUrl == null)
				return null;

			// Example: book 1, chapter 3, code K gives "bible_1_3_K.mp3".
			String filename = "bible_" + bookId + "_" + chapterId + "_" + audio_code + ".mp3";
			AudioInfo audioInfo = new AudioInfo();
			audioInfo.setAudioUrl(realAudioUrl);
			audioInfo.setFileName(filename);
			audioInfo.setAudioLabel(audio_name);

			return audioInfo;
		} catch (Throwable e) {
			Log.e("jalbeza", "getAudioUrl:"+bibleCode+" error", e);
			return null;
		}
	}

	/**
	 * Positional previous chapter using Util.PROTESTANT_CHAPTER_COUNT_ARRAY; example (3, 1) gives
	 * (2, entry 1 of that array). Returns null for book 1 chapter 1.
	 */
	public static int[] getPreviousBookChapterId(int bookId, int chapterId) {
		int[] result = new int[2];
		result[0] = 0;
		result[1] = 0;
		if (chapterId > 1) {
			result[0] = bookId;
			result[1] = chapterId - 1;
		} else {
			if (bookId > 1) {
				result[0] = bookId - 1;
				result[1] = Util.PROTESTANT_CHAPTER_COUNT_ARRAY[result[0] - 1];
			}
		}
		if (result[0] > 0) {
			return result;
		}
		return null;
	}
	
	/**
	 * Positional next chapter using the same array; example: last chapter of book 2 gives (3, 1).
	 * Returns null after the last chapter of the last book; bookId must be from 1 to the array
	 * length.
	 */
	public static int[] getNextBookChapterId(int bookId, int chapterId) {
		int[] result = new int[2];
		result[0] = 0;
		result[1] = 0;
		int totalChapter = Util.PROTESTANT_CHAPTER_COUNT_ARRAY[bookId - 1];
		int totalBook = Util.PROTESTANT_CHAPTER_COUNT_ARRAY.length;
		if (chapterId < totalChapter) {
			result[0] = bookId;
			result[1] = chapterId + 1;
		} else {
			if (bookId < totalBook) {
				result[0] = bookId + 1;
				result[1] = 1;
			}
		}
		if (result[0] > 0) {
			return result;
		}
		return null;
	}
	
	/**
	 * Returns {bookId, chapterId, audio URL, file name, label} for the next chapter, or null when
	 * there is no next chapter or it has no audio.
	 */
	public static Object[] getNextAudioUrl(Context context, int bookId, int chapterId, String bibleCode) {
		int[] bookChapterId = getNextBookChapterId(bookId, chapterId);
		if (bookChapterId == null) {
			return null;
		}
		bookId = bookChapterId[0];
		chapterId = bookChapterId[1];
		AudioInfo audioInfo = getAudioUrl(context, bookId, chapterId, bibleCode);
		if (audioInfo == null) {
			return null;
		}
		Object[] result = new Object[5];
		result[0] = bookId;
		result[1] = chapterId;
		result[2] = audioInfo.getAudioUrl();
		result[3] = audioInfo.getFileName();
		result[4] = audioInfo.getAudioLabel();
		return result;
	}

}

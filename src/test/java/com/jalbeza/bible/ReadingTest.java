/*
 * Tests reading and moving through chapters on the main screen: the catalog drawer, next and
 * previous across books and at both ends, a swipe sent from the page's bridge thread, the chapter
 * kept for the next start, turning off the second bible, sharing a verse, and following a cross
 * reference. Checks read the toolbar title, which shows book and chapter, the HTML last loaded
 * into the verse WebView, and the static fields of VerseManager.
 */
package com.jalbeza.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.jalbeza.dto.BookItem;

import org.junit.Test;

import java.time.Duration;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ReadingTest extends AppTestBase {

    static String title(MainNewActivity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolBar)).getTitle().toString();
    }

    /**
     * The flat position depends on which groups are open, so the group must be expanded before
     * this is called; a bare new View stands for the tapped row.
     */
    static void clickChild(ExpandableListView list, int group, int child) {
        int position = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        list.performItemClick(new View(list.getContext()), position, 0);
    }

    @Test
    public void catalogChapterTapShowsThatChapterAndClosesTheDrawer() {
        MainNewActivity activity = startMain();
        DrawerLayout drawer = activity.findViewById(R.id.drawer);
        drawer.openDrawer(GravityCompat.START, false);
        ExpandableListView catalog = activity.findViewById(R.id.menu_list);
        // Two groups, and each book name holds the Chinese name and the English one on separate
        // lines, because the second bible is English.
        assertEquals(2, catalog.getExpandableListAdapter().getGroupCount());
        assertEquals("創世記\nGenesis", ((BookItem) catalog.getExpandableListAdapter().getChild(0, 0)).getName());
        catalog.expandGroup(0);
        // Tapping the first book adds a chapter grid as an extra child, so group 0 goes from 39
        // children to 40; tapping it again at the end removes the grid and brings it back to 39.
        clickChild(catalog, 0, 0);
        assertEquals(40, catalog.getExpandableListAdapter().getChildrenCount(0));
        // Child 1 is the grid built for the first book; the second cell of its first row is
        // chapter 2, and tapping it shows 創世記 2.
        ViewGroup grid = (ViewGroup) catalog.getExpandableListAdapter().getChildView(0, 1, false, null, catalog);
        ((ViewGroup) grid.getChildAt(0)).getChildAt(1).performClick();
        for (int frame = 0; frame < 50; frame++) {
            // the drawer slides as it is drawn, which Robolectric does not do by itself
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
        // After the chapter loads, the title shows it, the page holds its text, and the drawer has
        // finished closing.
        assertEquals("創世記 2", title(activity));
        assertTrue(page(activity).contains("天地萬物都造齊了。"));
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        clickChild(catalog, 0, 0);
        assertEquals(39, catalog.getExpandableListAdapter().getChildrenCount(0));
    }

    @Test
    public void nextAndPreviousCrossBooksStopAtTheEndsAndAreRemembered() throws Exception {
        MainNewActivity activity = startMain();
        // At the first chapter of the first book, previous only shows a toast.
        shadowOf(activity).clickMenuItem(R.id.navigation_previous);
        assertTrue(ShadowToast.showedToast("No Previous Chapter!"));
        // Chapter 50 of book 1 is the book's last, so next crosses into book 2, chapter 1.
        VerseManager.selectChapter(activity, 1, 50);
        shadowOf(activity).clickMenuItem(R.id.navigation_next);
        idle();
        assertEquals("出埃及記 1", title(activity));
        // the page's swipe comes on the WebView's bridge thread; the chapter changes on the main thread
        Thread bridge = new Thread(activity.getVerseManager()::onSwipeLeft);
        bridge.start();
        bridge.join();
        // Just after the bridge thread ends, the book is still 2: the change to the previous
        // chapter waits on the main looper until idle runs it.
        assertEquals(2, VerseManager.bookId);
        idle();
        assertEquals("創世記 50", title(activity));
        // At book 66 chapter 22 there is no next chapter: a swipe right only shows a toast and the
        // title stays.
        VerseManager.selectChapter(activity, 66, 22);
        activity.getVerseManager().onSwipeRight();
        idle();
        assertTrue(ShadowToast.showedToast("No Next Chapter!"));
        assertEquals("啟示錄 22", title(activity));
        // Next from book 39 chapter 4 goes on into the next book, whose first chapter is now on
        // the page.
        VerseManager.selectChapter(activity, 39, 4);
        shadowOf(activity).clickMenuItem(R.id.navigation_next);
        idle();
        assertTrue(page(activity).contains("亞伯拉罕的後裔"));

        // A new main screen opens at the chapter shown last, so the position is stored, not only
        // held in memory.
        MainNewActivity restarted = startMain();
        assertEquals("馬太福音 1", title(restarted));
    }

    @Test
    public void secondBibleNoneReloadsPageAndCatalog() {
        // third_bible_code is set before the screen starts; after the second bible is cleared, the
        // test checks that no audio panel tagged audio_view_en1984 is present.
        context().getSharedPreferences("BIBLE", Context.MODE_PRIVATE).edit().putString("third_bible_code", "en1984").commit();
        MainNewActivity activity = startMain();
        shadowOf(activity).clickMenuItem(R.id.navigation_bible_version);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 of the version dialog opens the version screen for a result, with index 1 in the
        // intent.
        dialog.getListView().performItemClick(null, 1, 1);
        idle();
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(1, intent.getIntExtra("index", -1));
        BibleVersionActivity versions = start(BibleVersionActivity.class, intent);
        ListView choices = findList(versions.getWindow().getDecorView());
        assertEquals("None", choices.getAdapter().getItem(choices.getCount() - 1));
        // The last choice, None, sets the version screen's result, which is then passed back to
        // the main screen by hand.
        choices.performItemClick(null, choices.getCount() - 1, 0);
        shadowOf(activity).receiveResult(intent, shadowOf(versions).getResultCode(), shadowOf(versions).getResultIntent());
        idle();
        // With no second bible, the page has no English text, the toolbar has no subtitle, and the
        // catalog shows only the Chinese book names.
        assertFalse(page(activity).contains("In the beginning"));
        assertNull(((Toolbar) activity.findViewById(R.id.toolBar)).getSubtitle());
        assertNull(activity.findViewById(R.id.audioLayout).findViewWithTag("audio_view_en1984"));
        DrawerLayout drawer = activity.findViewById(R.id.drawer);
        drawer.openDrawer(GravityCompat.START, false);
        ExpandableListView catalog = activity.findViewById(R.id.menu_list);
        assertEquals("創世記", ((BookItem) catalog.getExpandableListAdapter().getChild(0, 0)).getName());
    }

    /**
     * Searches depth first and returns the first ListView met, or null when the tree holds none.
     */
    static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    @Test
    public void shareSendsReferenceAndPlainText() {
        MainNewActivity activity = startMain();
        activity.getVerseManager().clickShare("1");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The share intent comes wrapped in a chooser, so its text is read from EXTRA_INTENT;
        // verse id 1 gives the English reference, a space, a newline and the verse.
        assertEquals("Genesis 1:1 \nIn the beginning God created the heaven and the earth.", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void referenceShowsChapterScrolledToVerse() {
        MainNewActivity activity = startMain();
        // The reference opens chapter 2, but the scroll script only runs once the page reports it
        // has finished loading, which the test signals by hand; the script then scrolls to row 6.
        activity.getVerseManager().clickReference("B:10 2:4", "cmn");
        idle();
        assertEquals("創世記 2", title(activity));
        WebView webView = activity.findViewById(R.id.verse_web_view);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "file:///android_asset/html/");
        idle();
        assertEquals("javascript:scrollToRow(6)", shadowOf(webView).getLastEvaluatedJavascript());
    }
}

/*
 * Tests bookmarks from creation to use. Verses are bookmarked through VerseManager.clickBookmark,
 * the page is reloaded to see them marked, and BookmarksActivity lists them grouped by book. A
 * list row sends the main screen to its verse through an activity result. Deletion of one bookmark
 * or a whole book goes through context-menu items built by contextItem. The last test checks that
 * the list opens empty when the note database cannot be opened.
 */
package com.jalbeza.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ExpandableListView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

public class BookmarksTest extends AppTestBase {

    /**
     * A long-press menu item on a row of the bookmark list.
     */
    static RoboMenuItem contextItem(int itemId, long packedPosition) {
        // The activity reads the row from getMenuInfo, so only the packed position is filled in;
        // the target view and id are left null and 0.
        RoboMenuItem item = new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new ExpandableListView.ExpandableListContextMenuInfo(null, packedPosition, 0);
            }
        };
        return item;
    }

    @Test
    public void bookmarkFromPageIsMarkedListedAndOpensItsVerse() {
        MainNewActivity main = startMain();
        VerseManager.selectChapter(main, 1, 2);
        idle();
        // "false" adds a bookmark for the verse, and "true" at 603 removes one; 2 added and 1
        // removed leaves 1 Genesis child.
        main.getVerseManager().clickBookmark("2", "false");
        main.getVerseManager().clickBookmark("3", "false");
        VerseManager.selectChapter(main, 1, 2);
        idle();
        // A bookmarked verse is written as a paragraph of class bookmark with its bible code.
        assertTrue(page(main).contains("<p class='bookmark' bc='cmn'><span>2</span>"));
        main.getVerseManager().clickBookmark("2", "true");
        VerseManager.selectChapter(main, 1, 1);
        idle();

        shadowOf(main).clickMenuItem(R.id.menu_bookmark);
        // The request is read with peek so that startNext can still take it, and is kept for
        // receiveResult at 619.
        Intent request = shadowOf(main).peekNextStartedActivityForResult().intent;
        BookmarksActivity bookmarks = startNext(main, BookmarksActivity.class);
        ExpandableListView list = bookmarks.findViewById(R.id.bookmark_listview);
        // Group 0 holds only a hint row; Genesis is group 1.
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        assertEquals("Long click to delete bookmark.", bookmarks.childList.get(0).get(0).content);
        assertEquals("Genesis", bookmarks.groupList.get(1).bookName);
        assertEquals(1, list.getExpandableListAdapter().getChildrenCount(1));
        list.expandGroup(1);
        // A child has a flat position only once its group is expanded, hence the expandGroup just
        // before.
        int position = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0));
        list.performItemClick(new View(bookmarks), position, 0);
        assertTrue(bookmarks.isFinishing());
        // Hands the bookmark screen's result back to the main screen as Android would.
        shadowOf(main).receiveResult(request, shadowOf(bookmarks).getResultCode(), shadowOf(bookmarks).getResultIntent());
        idle();
        assertEquals("創世記 2", ((Toolbar) main.findViewById(R.id.toolBar)).getTitle().toString());
        assertEquals(2, VerseManager.needScrollVerseId);
        // The test expects scrolling to verse 2 under the "en" code.
        assertEquals("en", VerseManager.needScrollBibleCode);
    }

    @Test
    public void deleteOneBookmarkThenAWholeBookAfterAsking() {
        MainNewActivity main = startMain();
        main.getVerseManager().clickBookmark("0", "false");
        main.getVerseManager().clickBookmark("2", "false");
        main.getVerseManager().clickBookmark("3", "false");
        BookmarksActivity bookmarks = start(BookmarksActivity.class, null);
        // Takes the screen through a stop and restart to check that the list survives reloading.
        lastController().pause().stop().restart().start().resume();
        ExpandableListView list = bookmarks.findViewById(R.id.bookmark_listview);
        assertEquals(bookmarks, shadowOf(list).getOnCreateContextMenuListener());
        // Deleting child 0 of group 1 leaves 2 of the 3 bookmarks, both in the list and in the
        // database.
        bookmarks.onContextItemSelected(contextItem(BookmarksActivity.MENU_DELETE, ExpandableListView.getPackedPositionForChild(1, 0)));
        assertEquals(2, bookmarks.childList.get(1).size());
        assertEquals(2, BookmarksActivity.getBookmarkList(main, 1, 1, Arrays.asList("cmn", "en")).size());

        // A packed group position deletes the whole book, but only after the dialog is confirmed.
        bookmarks.onContextItemSelected(contextItem(BookmarksActivity.MENU_DELETE, ExpandableListView.getPackedPositionForGroup(1)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to delete all the bookmarks in this book?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Only the hint group is left.
        assertEquals(1, bookmarks.groupList.size());
        assertEquals(0, BookmarksActivity.getBookmarkList(main, 1, 1, Arrays.asList("cmn", "en")).size());
        VerseManager.selectChapter(main, 1, 1);
        idle();
        assertFalse(page(main).contains("class='bookmark"));
    }

    @Test
    public void bookmarksOpenEmptyWhenTheNoteDatabaseCannotBeOpened() {
        // A directory at the database path keeps the note database from opening; the screen then
        // shows no groups at all, not even the hint.
        context().getDatabasePath("note.db").mkdirs();
        BookmarksActivity bookmarks = start(BookmarksActivity.class, null);
        assertEquals(0, bookmarks.groupList.size());
    }
}

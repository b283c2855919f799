/*
 * Tests the search screen opened from the main menu. A search in bible 1 for Eden gives three
 * English results, and tapping the first sends the main screen to that chapter with verse 8 marked
 * to scroll to; opening the search again shows the same keyword and results. The same search in
 * bible 0 finds nothing and says so with a toast.
 */
package com.jalbeza.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;

import com.jalbeza.dto.VerseInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SearchTest extends AppTestBase {

    /**
     * Peek leaves the request queued, so a test can take it later and pass the search result back
     * to the main screen.
     */
    SearchActivity search(MainNewActivity main, int bible, String keyword) throws Exception {
        shadowOf(main).clickMenuItem(R.id.navigation_search);
        SearchActivity search = start(SearchActivity.class, shadowOf(main).peekNextStartedActivityForResult().intent);
        // The bible to search is chosen with the spinner held in the toolbar's menu item.
        MenuItem version = ((Toolbar) search.findViewById(R.id.toolBar)).getMenu().findItem(R.id.menu_searchversion);
        ((Spinner) version.getActionView()).setSelection(bible);
        ((EditText) search.findViewById(R.id.searchEdit)).setText(keyword);
        search.findViewById(R.id.searchButton).performClick();
        ListView results = search.findViewById(R.id.search_result_list);
        // Waits until the list fills or the no-result toast shows, so it returns in both cases and
        // fails after ten seconds of neither.
        waitFor(() -> results.getAdapter().getCount() > 0 || ShadowToast.showedToast("Found no result!"));
        return search;
    }

    @Test
    public void foundVerseOpensItsChapterAndSearchIsKeptForNextTime() throws Exception {
        MainNewActivity main = startMain();
        SearchActivity search = search(main, 1, "Eden");
        ListView results = search.findViewById(R.id.search_result_list);
        // The first of three results is English verse 8; tapping it opens 創世記 2 with
        // needScrollVerseId at 8.
        assertEquals(3, results.getAdapter().getCount());
        VerseInfo first = (VerseInfo) results.getAdapter().getItem(0);
        assertEquals("en", first.bibleCode);
        assertEquals(8, first.verseId);
        shadowOf(results).performItemClick(0);
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(request, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        idle();
        assertEquals("創世記 2", ((Toolbar) main.findViewById(R.id.toolBar)).getTitle().toString());
        assertEquals(8, VerseManager.needScrollVerseId);

        // The same request starts a new search screen that still shows the keyword and the three
        // results from the last search.
        SearchActivity again = start(SearchActivity.class, request);
        assertEquals("Eden", ((EditText) again.findViewById(R.id.searchEdit)).getText().toString());
        assertEquals(3, ((ListView) again.findViewById(R.id.search_result_list)).getAdapter().getCount());
    }

    @Test
    public void searchWithoutResultSaysSo() throws Exception {
        MainNewActivity main = startMain();
        // Bible 0 gives the toast and an empty list for the same keyword.
        SearchActivity search = search(main, 0, "Eden");
        assertTrue(ShadowToast.showedToast("Found no result!"));
        assertEquals(0, ((ListView) search.findViewById(R.id.search_result_list)).getAdapter().getCount());
    }
}

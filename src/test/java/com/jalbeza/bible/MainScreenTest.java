package com.jalbeza.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Builds the main screen straight through Robolectric, without the shared base class. It checks
 * that the first page shows Genesis 1 in both Chinese and English and that the toolbar titles
 * match.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void launchShowsGenesisOneInBothLanguages() {
        MainNewActivity activity = Robolectric.buildActivity(MainNewActivity.class).setup().get();
        // Runs the posted work that loads the page before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        WebView webView = activity.findViewById(R.id.verse_web_view);
        // The page HTML is the last data handed to loadDataWithBaseURL.
        String page = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("起初，神創造天地。"));
        assertTrue(page.contains("In the beginning God created the heaven and the earth."));
        Toolbar toolbar = activity.findViewById(R.id.toolBar);
        assertEquals("創世記 1", toolbar.getTitle().toString());
        assertEquals("Genesis", toolbar.getSubtitle().toString());
    }
}

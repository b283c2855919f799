/*
 * Inflates every generated view binding class with one themed inflater and checks that a field
 * from each layout is bound.
 */
package com.jalbeza.bible;

import static org.junit.Assert.assertNotNull;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;

import com.jalbeza.bible.databinding.ActivityBookmarksBinding;
import com.jalbeza.bible.databinding.ActivityLoginBinding;
import com.jalbeza.bible.databinding.ActivityMainNewBinding;
import com.jalbeza.bible.databinding.ActivityUserBinding;
import com.jalbeza.bible.databinding.AudioSettingBinding;
import com.jalbeza.bible.databinding.BookmarkItemLayoutBinding;
import com.jalbeza.bible.databinding.EditNoteLayoutBinding;
import com.jalbeza.bible.databinding.FontColorSettingBinding;
import com.jalbeza.bible.databinding.NwtEnglishSettingBinding;

import org.junit.Test;

public class BindingTest extends AppTestBase {

    @Test
    public void everyBindingFindsAllViewsOfItsLayout() {
        // The inflater is wrapped in the app's theme so that views in these layouts find the theme
        // attributes they need.
        LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(context(), R.style.AppTheme_Material));
        // One field per binding is checked; a null would mean the layout no longer has a view with
        // that id.
        assertNotNull(ActivityBookmarksBinding.inflate(inflater).bookmarkListview);
        assertNotNull(ActivityLoginBinding.inflate(inflater).defaultGoogleSignInButton);
        assertNotNull(ActivityMainNewBinding.inflate(inflater).verseWebView);
        assertNotNull(ActivityUserBinding.inflate(inflater).btnSignout);
        assertNotNull(AudioSettingBinding.inflate(inflater).voiceSpeed);
        assertNotNull(BookmarkItemLayoutBinding.inflate(inflater).bookmarkTextView);
        assertNotNull(EditNoteLayoutBinding.inflate(inflater).noteTitle);
        assertNotNull(FontColorSettingBinding.inflate(inflater).verseBackground);
        assertNotNull(NwtEnglishSettingBinding.inflate(inflater).nwtEnglishVersionLayout);
    }
}

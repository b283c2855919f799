/*
 * Tests the settings screens and the main screen's menu items. Font size, toolbar scrolling and
 * background reach the page and the stored preferences once the settings screen closes; a theme
 * without a window background gives colour 0; the dark theme colours the next chapter; a purchase
 * is answered unpaid; the bilingual setting changes the English bible; and feedback, the privacy
 * policy and the paid edition each start a screen with their own intent.
 */
package com.jalbeza.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.ContextThemeWrapper;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.jalbeza.setting.BilingualSettingActivity;
import com.jalbeza.setting.FontColorSettingActivity;
import com.jalbeza.util.NestedScrollWebView;
import com.jalbeza.util.ViewUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTestBase {

    /**
     * Peek leaves the request queued for close to take.
     */
    FontColorSettingActivity openBackground(MainNewActivity main) {
        shadowOf(main).clickMenuItem(R.id.menu_background);
        return start(FontColorSettingActivity.class, shadowOf(main).peekNextStartedActivityForResult().intent);
    }

    /**
     * The settings screen's result code goes back to the main screen with no data; the main screen
     * applies the changes in its result handling, which idle then runs.
     */
    static void close(MainNewActivity main, FontColorSettingActivity settings) {
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        settings.finish();
        shadowOf(main).receiveResult(request, shadowOf(settings).getResultCode(), null);
        idle();
    }

    @Test
    public void fontSizeAndToolbarScrollReachThePage() {
        MainNewActivity main = startMain();
        FontColorSettingActivity settings = openBackground(main);
        ((SeekBar) settings.findViewById(R.id.sb_font_size)).setProgress(20);
        ((CheckBox) settings.findViewById(R.id.toobar_scroll)).setChecked(false);
        ((RadioButton) settings.findViewById(R.id.background3)).setChecked(true);
        close(main, settings);
        NestedScrollWebView webView = main.findViewById(R.id.verse_web_view);
        assertEquals(30, webView.getSettings().getDefaultFontSize());
        assertFalse(webView.toolbarScroll);
        assertEquals(2, main.getSharedPreferences("BIBLE", Context.MODE_PRIVATE).getInt("background", 0));
    }

    @Test
    public void themeWithoutWindowBackgroundHasNoBackgroundColour() {
        // Theme_NoDisplay has no window background, so the colour comes back as 0.
        assertEquals(0, ViewUtil.getThemeBackgroundColor(new ContextThemeWrapper(context(), android.R.style.Theme_NoDisplay)));
    }

    @Test
    public void darkThemeColoursTheNextChapter() {
        MainNewActivity main = startMain();
        // The default theme colours chapter titles red; after the theme spinner is set to item 1,
        // the next loaded chapter has white titles and white body text.
        assertTrue(page(main).contains("h3.title { color: red;"));
        FontColorSettingActivity settings = openBackground(main);
        ((Spinner) settings.findViewById(R.id.themeColor)).setSelection(1);
        idle();
        close(main, settings);
        shadowOf(main).clickMenuItem(R.id.navigation_next);
        idle();
        assertTrue(page(main).contains("h3.title { color: white;"));
        assertTrue(page(main).contains("body { margin: 8px; font-size: 1.2em; color: white;"));
    }

    @Test
    public void purchaseIsAnsweredUnpaid() {
        MainNewActivity main = startMain();
        shadowOf(main).clickMenuItem(R.id.menu_iap);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first purchase item, Remove Ads, is answered unpaid with a toast naming remove_ads,
        // and the billing preference stays false.
        assertEquals("Remove Ads", dialog.getListView().getAdapter().getItem(0));
        dialog.getListView().performItemClick(null, 0, 0);
        idle();
        assertTrue(ShadowToast.showedToast("Not paid: in-app purchase of remove_ads is not available."));
        assertFalse(main.getSharedPreferences("BIBLE", Context.MODE_PRIVATE).getBoolean("billing", false));
    }

    @Test
    public void bilingualSettingSwitchesTheEnglishBible() {
        MainNewActivity main = startMain();
        main.clickBibleSetting();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        BilingualSettingActivity setting = start(BilingualSettingActivity.class, request);
        // The 2013 edition is checked at first; checking the 1984 one finishes the screen at once,
        // and once its result is passed back the page shows that edition's text.
        assertTrue(((RadioButton) setting.findViewById(R.id.nwt2013)).isChecked());
        ((RadioButton) setting.findViewById(R.id.nwt1984)).setChecked(true);
        assertTrue(setting.isFinishing());
        shadowOf(main).receiveResult(request, shadowOf(setting).getResultCode(), null);
        idle();
        assertTrue(page(main).contains("Sample text of the second English edition, Genesis 1:1."));
    }

    @Test
    public void feedbackPolicyAndPaidEditionOpenTheirPages() {
        MainNewActivity main = startMain();
        shadowOf(main).clickMenuItem(R.id.menu_feedback);
        // Feedback opens a chooser around an email intent with the subject from BuildConfig; the
        // privacy policy and the paid edition each open a view intent with their own address.
        Intent email = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:support@bibleapp.example", email.getDataString());
        assertEquals(BuildConfig.EMAIL_SUBJECT, email.getStringExtra(Intent.EXTRA_SUBJECT));
        shadowOf(main).clickMenuItem(R.id.privacy_policy);
        assertEquals("http://www.bibleapp.example/bible/privacy_policy.html", shadowOf(main).getNextStartedActivity().getDataString());
        shadowOf(main).clickMenuItem(R.id.menu_full);
        assertEquals("market://details?id=com.jalbeza.bible.nwt.Chinese.paid", shadowOf(main).getNextStartedActivity().getDataString());
    }
}

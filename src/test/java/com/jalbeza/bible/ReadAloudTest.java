/*
 * Tests reading aloud with the text-to-speech engine: the English audio panel reads the verses in
 * order and a second tap stops it, reading goes on from a chapter's last verse into the next book,
 * a missing voice is reported, and the voice settings store speed and pitch. The service starts
 * that the app asks for are collected and run by hand, and the tests fire the engine's start-up
 * and finished callbacks themselves. The engine is given the verses in lower case, so the expected
 * texts are lower case too.
 */
package com.jalbeza.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalbeza.audio.SpeakPlayService;
import com.jalbeza.setting.VoiceSettingActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

public class ReadAloudTest extends AppTestBase {

    /**
     * Runs the service commands that the app started, as Android would.
     */
    static void runServices() {
        // Keeps taking started-service intents until none is left, so commands that a command
        // itself starts are run too; each one runs on a newly built SpeakPlayService through
        // create and then startCommand with flags 0 and start id 1.
        Intent intent;
        while ((intent = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Robolectric.buildService(SpeakPlayService.class, intent).create().startCommand(0, 1);
        }
        idle();
    }

    /**
     * The engine created last, so call it only after the code under test has made its engine.
     */
    static ShadowTextToSpeech engine() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    /**
     * The engine that read the first verse finishes starting up and says that it has read it;
     * from then on it tells each verse's end by itself.
     */
    static void firstVerseDone(ShadowTextToSpeech engine) {
        // Start-up must succeed before the done call means anything; the finished utterance
        // carries the package name as its id.
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        engine.getUtteranceProgressListener().onDone(context().getPackageName());
        runServices();
    }

    MainNewActivity startWithEnglishVoice() {
        // English must be known as available before the main screen starts, because the engine is
        // set up at start; without it the app reports the missing voice, as the third test shows.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        return startMain();
    }

    @Test
    public void englishPanelReadsVersesInOrderAndStopsOnSecondTap() {
        MainNewActivity main = startWithEnglishVoice();
        main.findViewById(R.id.fab_audio_view).performClick();
        // The English bible's panel is found by its tag, audio_view_en, inside the audio layout.
        View play = main.findViewById(R.id.audioLayout).findViewWithTag("audio_view_en").findViewById(R.id.audioPlay);
        play.performClick();
        idle();
        runServices();
        ShadowTextToSpeech engine = engine();
        assertEquals("in the beginning god created the heaven and the earth.", engine.getLastSpokenText());
        firstVerseDone(engine);
        // Index 1 and index 4 are verses 2 and 5 of the chapter, so the verses are read in order
        // after the first.
        assertTrue(engine.getSpokenTextList().get(1).startsWith("and the earth was without form, and void;"));
        assertTrue(engine.getSpokenTextList().get(4).startsWith("and god called the light day"));
        assertTrue(SpeakPlayService.isSpeaking);

        // A second tap on the same button stops reading; the flag only turns false after the
        // service command that the tap started has run.
        play.performClick();
        idle();
        runServices();
        assertFalse(SpeakPlayService.isSpeaking);
    }

    @Test
    public void lastVerseGoesOnIntoTheNextChapter() {
        // Book 39 chapter 4 is selected and row 11 played, the verse read first; its end leads to
        // the first verse of book 40 chapter 1, and the page is reloaded with that chapter.
        MainNewActivity main = startWithEnglishVoice();
        VerseManager.selectChapter(main, 39, 4);
        idle();
        main.getVerseManager().selectRow(11);
        main.getVerseManager().clickPlay("11");
        idle();
        runServices();
        ShadowTextToSpeech engine = engine();
        assertTrue(engine.getLastSpokenText().startsWith("and he shall turn the heart of the fathers"));
        firstVerseDone(engine);
        assertEquals("the book of the generation of jesus christ, the son of david, the son of abraham.", engine.getSpokenTextList().get(1));
        assertTrue(page(main).contains("The book of the generation of Jesus Christ"));
    }

    @Test
    public void missingVoiceIsReported() {
        // No voice was made available, so a successful start-up ends in the toast; it is awaited,
        // not checked at once, because it can reach the main looper later.
        startMain();
        engine().getOnInitListener().onInit(TextToSpeech.SUCCESS);
        waitForToast("TextToSpeech not available!");
    }

    /**
     * Turns waitFor's checked exception into an AssertionError, so tests without a throws clause
     * can call it.
     */
    static void waitForToast(String text) {
        try {
            waitFor(() -> ShadowToast.showedToast(text));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void voiceSettingsSaveSpeedAndPitch() {
        // Moving the seek bars stores the values at once, with no save step: 75 for speed and 25
        // for pitch, and the speed label shows 75.
        VoiceSettingActivity settings = start(VoiceSettingActivity.class, null);
        ((SeekBar) settings.findViewById(R.id.sb_tts_speed)).setProgress(75);
        ((SeekBar) settings.findViewById(R.id.sb_tts_pitch)).setProgress(25);
        assertEquals("75", ((TextView) settings.findViewById(R.id.tv_tts_speed)).getText().toString());
        assertEquals(75, settings.getSharedPreferences("BIBLE", Context.MODE_PRIVATE).getInt("tts_speed", 0));
        assertEquals(25, settings.getSharedPreferences("BIBLE", Context.MODE_PRIVATE).getInt("tts_pitch", 0));
        // The layouts for choosing the audio kind and the recorded audio are hidden on this
        // screen.
        assertEquals(View.GONE, settings.findViewById(R.id.audioTypeLayout).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.realAudioLayout).getVisibility());
    }
}

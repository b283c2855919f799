/*
 * Tests of the main screen's audio panel run playback through Robolectric's ShadowMediaPlayer, so
 * no sound is decoded. Before each test, chapters 1 to 3 get a 124-second length at the server's
 * audio URL, and a StubServer serves a temporary directory that the download test fills. Time
 * moves only when play(seconds) advances the main looper's clock. That one clock drives the
 * player's position, the verse scrolling, chapter changes and the sleep timer. The tests also send
 * media-button key events to the media session and check the notification, the sleep timer and
 * resumable downloads.
 */
package com.jalbeza.bible;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.jalbeza.audio.AudioLink;
import com.jalbeza.audio.AudioPlayer;
import com.jalbeza.audio.AudioView;
import com.jalbeza.audio.MediaNotificationManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;

import stubserver.StubServer;

public class AudioTest extends AppTestBase {
    /**
     * Chapter files are named "1_<chapter>.mp3" under this prefix; assertPlaysChapter compares the
     * player's data source with the same URL.
     */
    static final String URL = "http://127.0.0.1:8765/audio/";
    StubServer server;
    File audioDir;

    @Before
    public void registerAudio() throws Exception {
        for (int chapter = 1; chapter <= 3; chapter++) {
            // the device's decoder: how long each chapter's recording is
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL + "1_" + chapter + ".mp3"), new ShadowMediaPlayer.MediaInfo(124000, 0));
        }
        // A fresh directory per test, so files from one download run never reach another.
        audioDir = Files.createTempDirectory("audio").toFile();
        server = new StubServer(audioDir);
        server.start(8765);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static AudioView panel(MainNewActivity main, String bibleCode) {
        main.findViewById(R.id.fab_audio_view).performClick();
        // Each language has its own panel, found by tag, for example "audio_view_cmn".
        return main.findViewById(R.id.audioLayout).findViewWithTag("audio_view_" + bibleCode);
    }

    static void play(long seconds) {
        // Advancing the paused main looper runs every callback due within those seconds, as if
        // that much playback had passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void playFollowsTheVersesAndGoesOnToTheNextChapter() {
        MainNewActivity main = startMain();
        AudioView audioView = panel(main, "cmn");
        assertEquals(View.VISIBLE, main.findViewById(R.id.audioLayout).getVisibility());
        audioView.findViewById(R.id.audioPlay).performClick();
        play(10);
        assertTrue(AudioPlayer.getInstance().isPlaying());
        // Either 0:9 or 0:10 is accepted after 10 seconds, depending on where the label's last
        // update fell.
        assertTrue(((TextView) audioView.findViewById(R.id.music_duration)).getText().toString().matches("0:(9|10)/2:4"));
        WebView webView = main.findViewById(R.id.verse_web_view);
        assertEquals("javascript:scrollToRow(4)", shadowOf(webView).getLastEvaluatedJavascript());
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).size());

        // A second click on the same button pauses.
        audioView.findViewById(R.id.audioPlay).performClick();
        idle();
        assertFalse(AudioPlayer.getInstance().isPlaying());
        ImageButton button = audioView.findViewById(R.id.audioPlay);
        assertEquals(R.drawable.widget_play, shadowOf(button.getDrawable()).getCreatedFromResId());
        audioView.findViewById(R.id.audioPlay).performClick();
        play(1);
        // turning the device while it plays: the chapter still goes on by one
        lastController().recreate();
        // recreate replaces the activity, so the new instance is fetched from the controller.
        main = (MainNewActivity) lastController().get();
        // 10 + 1 + 120 = 131 seconds of playback passes the 124-second length, so playback has
        // moved to chapter 2.
        play(120);
        assertPlaysChapter(main, 2);
        // For the "en" code the test expects no next audio URL.
        assertNull(VerseManager.getNextAudioUrl(main, 1, 1, "en"));
    }

    /**
     * One press of a headset key: its down and up events reach the media session as the system hands them on.
     */
    static void pressKey(int keyCode) {
        // The framework session's callback binder is reached by reflection, since there is no
        // system media service here to pass on key presses.
        Object session = ReflectionHelpers.getField(MediaNotificationManager.getInstance(), "mediaSession");
        Object callbackStub = ReflectionHelpers.getField(session, "mCbStub");
        // A press is a down event followed by an up event, each delivered as an
        // ACTION_MEDIA_BUTTON intent.
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode));
            ReflectionHelpers.callInstanceMethod(callbackStub, "onMediaButton", ClassParameter.from(String.class, "com.android.bluetooth"),
                    ClassParameter.from(int.class, 1), ClassParameter.from(int.class, 1000), ClassParameter.from(Intent.class, button),
                    ClassParameter.from(int.class, action), ClassParameter.from(ResultReceiver.class, null));
        }
        // One second lets the callbacks the key events posted run.
        play(1);
    }

    static void assertPlaysChapter(MainNewActivity main, int chapter) {
        // Checks the chapter in the player's parameters, the URL the shadow player was given, that
        // it plays, and the toolbar title together.
        assertEquals(chapter, AudioPlayer.paramMap.get("chapterId"));
        assertEquals(DataSource.toDataSource(URL + "1_" + chapter + ".mp3"), shadowOf(AudioPlayer.getInstance().mediaPlayer).getDataSource());
        assertTrue(AudioPlayer.getInstance().isPlaying());
        assertEquals("創世記 " + chapter, ((Toolbar) main.findViewById(R.id.toolBar)).getTitle().toString());
    }

    @Test
    public void notificationNextAndCloseControlPlayback() {
        MainNewActivity main = startMain();
        panel(main, "cmn").findViewById(R.id.audioPlay).performClick();
        play(1);
        pressKey(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertPlaysChapter(main, 2);
        pressKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertPlaysChapter(main, 1);
        main.sendBroadcast(new Intent("action_next"));
        play(1);
        assertPlaysChapter(main, 2);
        // action_play toggles, and here it pauses the playback that action_next left running.
        main.sendBroadcast(new Intent("action_play"));
        idle();
        assertFalse(AudioPlayer.getInstance().isPlaying());
        main.sendBroadcast(new Intent("action_close"));
        idle();
        // action_close ends the screen and removes the notification that playback posted.
        assertTrue(main.isFinishing());
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void chapterSleepTimerPausesAfterItsChapters() {
        // Written before the main screen starts, so the setting is in place when playback begins.
        context().getSharedPreferences("BIBLE", Context.MODE_PRIVATE).edit().putInt("sleep_timer", -2).commit();
        MainNewActivity main = startMain();
        panel(main, "cmn").findViewById(R.id.audioPlay).performClick();
        // 125 seconds is just past chapter 1's 124, so playback has moved on and is still running.
        play(125);
        assertTrue(AudioPlayer.getInstance().isPlaying());
        play(125);
        // After another 125 seconds playback has stopped; the player's parameters still name
        // chapter 2 while the title already shows 3.
        assertFalse(AudioPlayer.getInstance().isPlaying());
        assertEquals(2, AudioPlayer.paramMap.get("chapterId"));
        assertEquals("創世記 3", ((Toolbar) main.findViewById(R.id.toolBar)).getTitle().toString());
    }

    @Test
    public void downloadSavesResumesAndFails() throws Exception {
        // The file starts with an ID3 header and ends with a nonzero byte, so a short or truncated
        // copy fails the array comparison.
        byte[] mp3 = new byte[20000];
        mp3[0] = 'I';
        mp3[1] = 'D';
        mp3[2] = '3';
        mp3[19999] = 7;
        Files.write(new File(audioDir, "1_1.mp3").toPath(), mp3);
        MainNewActivity main = startMain();
        AudioView audioView = panel(main, "cmn");
        File saved = new File(AudioLink.getLocalFilePath(main), audioView.fileName);
        saved.getParentFile().mkdirs();
        // A 3-byte ".tmp" stands for an earlier download cut short; the finished file must still
        // equal all 20000 bytes.
        Files.write(new File(saved.getPath() + ".tmp").toPath(), new byte[]{'I', 'D', '3'});

        audioView.findViewById(R.id.audioDownload).performClick();
        waitFor(() -> ShadowToast.showedToast("創世記\nGenesis 1 download success!"));
        assertArrayEquals(mp3, Files.readAllBytes(saved.toPath()));
        assertEquals("Saved", ((TextView) audioView.findViewById(R.id.audioDownload)).getText().toString());
        audioView.findViewById(R.id.audioDownload).performClick();
        waitFor(() -> ShadowToast.showedToast("This chapter audio has been downloaded."));

        // The saved path gets its own media info, so the shadow player can play the local file
        // that the panel now chooses over the URL.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(saved.getPath()), new ShadowMediaPlayer.MediaInfo(124000, 0));
        audioView.findViewById(R.id.audioPlay).performClick();
        play(1);
        assertEquals(saved.getPath(), AudioPlayer.paramMap.get("url"));
        assertTrue(AudioPlayer.getInstance().isPlaying());

        // audioDir has no file for chapter 2, so the stub server answers 404 and the button goes
        // back to "Download".
        VerseManager.selectChapter(main, 1, 2);
        idle();
        audioView.findViewById(R.id.audioDownload).performClick();
        waitFor(() -> ShadowToast.showedToast("Download Error:audio server error:404"));
        assertEquals("Download", ((TextView) audioView.findViewById(R.id.audioDownload)).getText().toString());

        // a server that ignores Range sends the whole file, without a length: the download starts over
        server.stop();
        HttpServer whole = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        whole.createContext("/", exchange -> {
            // A length of 0 makes the JDK server send a chunked body, so the reply carries no
            // Content-Length.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(mp3);
            }
        });
        whole.start();
        try {
            // fileName is read again because selecting chapter 2 changed it.
            File savedChapter2 = new File(AudioLink.getLocalFilePath(main), audioView.fileName);
            Files.write(new File(savedChapter2.getPath() + ".tmp").toPath(), new byte[]{'I', 'D', '3'});
            audioView.findViewById(R.id.audioDownload).performClick();
            waitFor(() -> ShadowToast.showedToast("創世記\nGenesis 2 download success!"));
            assertArrayEquals(mp3, Files.readAllBytes(savedChapter2.toPath()));
        } finally {
            whole.stop(0);
            server.start(8765);
        }
    }
}

package com.jalbeza.bible;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.jalbeza.audio.AudioPlayer;
import com.jalbeza.audio.SpeakPlayService;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Starts screens as the app does and lets go of them, and of the app's singletons, after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        controllers.add(controller);
        idle();
        return controller.get();
    }

    /**
     * The controller of the screen started last, to take it through stops and rotations.
     */
    ActivityController<?> lastController() {
        return controllers.get(controllers.size() - 1);
    }

    MainNewActivity startMain() {
        return start(MainNewActivity.class, null);
    }

    /**
     * Starts the screen that the activity asked for last, as Android would.
     */
    <T extends Activity> T startNext(Activity from, Class<T> activityClass) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return start(activityClass, intent);
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds (other threads, such as OkHttp's, post to it).
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            idle();
        }
    }

    static String page(Activity activity) {
        WebView webView = activity.findViewById(R.id.verse_web_view);
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    @After
    public void finishScreens() throws Exception {
        AudioPlayer.getInstance().stop();
        for (ActivityController<?> controller : controllers) {
            controller.pause().stop().destroy();
        }
        Field player = AudioPlayer.class.getDeclaredField("audioPlayer");
        player.setAccessible(true);
        player.set(null, null);
        SpeakPlayService.isSpeaking = false;
        SearchActivity.keyword = null;
        SearchActivity.resultList.clear();
        idle();
    }
}

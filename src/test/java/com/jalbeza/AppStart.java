/*
 * Launches MainNewActivity under Robolectric through the package's launch intent. It prints the
 * toolbar title and subtitle, the text of the verse page's headings and paragraphs, each catalog
 * group row and the visible menu titles. It then draws the window's root view into
 * target/screenshot.png; native graphics mode makes that drawing produce real pixels.
 */
package com.jalbeza;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.text.Html;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;

import androidx.appcompat.widget.Toolbar;


import com.jalbeza.bible.MainNewActivity;
import com.jalbeza.bible.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts the app under Robolectric as the launcher does and prints what the main screen shows
 * (README: mvn test -Dtest=AppStart). Not one of the tests: its name keeps it out of mvn test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup takes the activity through create, start and resume and makes it visible.
        MainNewActivity activity = Robolectric.buildActivity(MainNewActivity.class, launch).setup().get();
        // Runs the tasks already queued on the main looper, so work posted during startup finishes
        // before the views are read.
        shadowOf(Looper.getMainLooper()).idle();

        Toolbar toolbar = activity.findViewById(R.id.toolBar);
        System.out.println("Title:    " + toolbar.getTitle());
        System.out.println("Subtitle: " + toolbar.getSubtitle());
        System.out.println("Page:");
        WebView webView = activity.findViewById(R.id.verse_web_view);
        // Reads the HTML most recently passed to loadDataWithBaseURL. The pattern pairs each h3,
        // h4 or p opening tag with the same closing tag through the backreference and captures the
        // inner HTML lazily.
        Matcher row = Pattern.compile("<(h3|h4|p)[^>]*>(.*?)</\\1>").matcher(shadowOf(webView).getLastLoadDataWithBaseURL().data);
        while (row.find()) {
            // Converts each captured fragment to plain text and turns non-breaking spaces into
            // ordinary ones for the console.
            System.out.println("  " + Html.fromHtml(row.group(2)).toString().replace('\u00a0', ' '));
        }
        System.out.println("Catalog:");
        ExpandableListView catalog = activity.findViewById(R.id.menu_list);
        for (int i = 0; i < catalog.getExpandableListAdapter().getGroupCount(); i++) {
            // Builds each group row fresh with a null convertView, as if collapsed, and reads its
            // text.
            View group = catalog.getExpandableListAdapter().getGroupView(i, false, null, catalog);
            System.out.println("  " + ((android.widget.TextView) group).getText().toString().replace('\n', ' '));
        }
        System.out.println("Menu:");
        Menu menu = shadowOf(activity).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            // Hidden items are left out, so only what the menu would show is printed.
            if (menu.getItem(i).isVisible()) {
                System.out.println("  " + menu.getItem(i).getTitle());
            }
        }
        View root = activity.getWindow().getDecorView();
        // createBitmap throws for a zero width or height, so the root view must already be laid
        // out at this point.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // A relative path, so the file lands under target in the working directory of the run.
        File file = new File("target/screenshot.png");
        try (FileOutputStream outputStream = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}

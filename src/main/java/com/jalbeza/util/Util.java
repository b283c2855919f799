/*
 * Static helpers. They cover reflection on BuildConfig and on other classes, reading assets and
 * the first bytes of files, toasts, a device id kept in the "BIBLE" preferences, intents for email
 * and the store page, and dp-to-pixel conversion. Most helpers catch their own exceptions and
 * report failure as null or false. readAll and invokeDeclaredMethod pass exceptions to the caller,
 * and sendEmail lets a failed start go through.
 */
package com.jalbeza.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import com.jalbeza.bible.BuildConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

public class Util {

    /**
     * Chapter counts of the 66 books, Genesis to Revelation.
     */
    public static final int[] PROTESTANT_CHAPTER_COUNT_ARRAY = {50, 40, 27, 36, 34, 24, 21, 4, 31, 24, 22, 25, 29, 36, 10, 13, 10, 42, 150, 31, 12, 8, 66, 52, 5, 48, 12, 14, 3, 9, 1, 4, 7, 3, 3, 3, 2, 14, 4,
            28, 16, 24, 21, 28, 16, 16, 13, 6, 6, 4, 4, 5, 3, 6, 4, 3, 1, 13, 5, 5, 3, 5, 1, 1, 1, 22};

    /**
     * The static field of BuildConfig with this name, or null when it has none.
     */
    public static Object getBuildConfigValue(String fieldName) {
        try {
            // getField finds only public fields, read here as statics with no target. Any failure,
            // such as no field of that name, yields null.
            return BuildConfig.class.getField(fieldName).get(null);
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean getBoolConfigValue(String fieldName) {
        Object value = getBuildConfigValue(fieldName);
        // True only for a Boolean true. A missing field, or a value of another type such as the
        // String "true", gives false.
        return value instanceof Boolean && (Boolean) value;
    }

    /**
     * Null when the class or the method is absent.
     */
    public static Object invokeStaticMethod(String methodName, String className, Class[] paramTypes, Object[] params) {
        try {
            // Class.forName also initialises the class it loads.
            return invokeStaticMethod(methodName, Class.forName(className), paramTypes, params);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    public static Object invokeStaticMethod(String methodName, Class<?> clazz, Class[] paramTypes, Object[] params) {
        Method method;
        try {
            // getMethod finds only public methods, inherited ones included, and paramTypes must
            // match the declared types exactly.
            method = clazz.getMethod(methodName, paramTypes);
        } catch (NoSuchMethodException e) {
            return null;
        }
        try {
            // A null target is enough for a static method. Anything thrown inside is logged and
            // returned as null, so a caller cannot tell a failure from a method that returns null
            // or void.
            return method.invoke(null, params);
        } catch (Exception e) {
            Log.e("jalbeza", clazz.getName() + "." + methodName, e);
            return null;
        }
    }

    public static boolean invokeStaticBooleanMethod(String methodName, Class<?> clazz, Class[] paramTypes, Object[] params) {
        Object result = invokeStaticMethod(methodName, clazz, paramTypes, params);
        // True only for a Boolean true result; every failure counts as false.
        return result instanceof Boolean && (Boolean) result;
    }

    /**
     * Calls a method declared by the target's class, whatever its access; what the method throws
     * is thrown on.
     */
    public static Object invokeDeclaredMethod(Object target, String methodName, Class[] paramTypes, Object[] params) throws Exception {
        // getDeclaredMethod searches only the target's own class, not its superclasses;
        // NoSuchMethodException goes to the caller.
        Method method = target.getClass().getDeclaredMethod(methodName, paramTypes);
        method.setAccessible(true);
        try {
            return method.invoke(target, params);
        } catch (InvocationTargetException e) {
            // Unwraps the reflection wrapper so callers can catch the method's own exception. When
            // the cause is an Error, the wrapper itself is thrown instead.
            Throwable cause = e.getCause();
            throw cause instanceof Exception ? (Exception) cause : e;
        }
    }

    public static Object createNewObject(String className) {
        try {
            return Class.forName(className).getConstructor().newInstance();
        } catch (Exception e) {
            return null;
        }
    }

    public static void executeJavascript(final WebView webView, final String script) {
        // Posting queues the script for the view's UI thread, so this can be called from any
        // thread; the script's result is discarded.
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(script, null);
            }
        });
    }

    public static byte[] readFileFromAssets(Context context, String path) {
        // try-with-resources closes the asset stream. Any failure, including a missing asset, is
        // logged and gives null.
        try (InputStream inputStream = context.getAssets().open(path)) {
            return readAll(inputStream);
        } catch (Exception e) {
            Log.e("jalbeza", "read assets:" + path, e);
            return null;
        }
    }

    public static String getTextFromAssetsFile(Context context, String fileName, String charset) {
        byte[] buffer = readFileFromAssets(context, fileName);
        try {
            // A failed read passes through as null, and an unknown charset name also gives null.
            return buffer == null ? null : new String(buffer, charset);
        } catch (Exception e) {
            return null;
        }
    }

    static byte[] readAll(InputStream inputStream) throws java.io.IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int length;
        // read blocks until data arrives or returns -1 at the end, which ends the loop; the caller
        // closes the stream.
        while ((length = inputStream.read(buf)) > 0) {
            outputStream.write(buf, 0, length);
        }
        return outputStream.toByteArray();
    }

    /**
     * With onUiThread the toast is posted to the activity's UI thread, as callers on OkHttp's
     * threads need.
     */
    public static void toastOnUiThread(final Activity activity, final String message, boolean onUiThread, final int duration) {
        Runnable show = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, message, duration).show();
            }
        };
        if (onUiThread) {
            // runOnUiThread runs the toast at once when already on the UI thread and posts it
            // otherwise.
            activity.runOnUiThread(show);
        } else {
            // Without the flag the toast is shown on the calling thread, which must then be able
            // to show one.
            show.run();
        }
    }

    /**
     * Made once and kept in the preferences.
     */
    public static String getDeviceUUID(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        String uuid = preferences.getString("device_uuid", null);
        // Only the first call without a saved id creates one; commit stores it so later calls
        // return the same string.
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            preferences.edit().putString("device_uuid", uuid).commit();
        }
        return uuid;
    }

    public static void sendEmail(Context context, String to, String subject, String body) {
        // The mailto URI limits the chooser to apps that handle email. The address is given both
        // in the URI and in EXTRA_EMAIL.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        context.startActivity(Intent.createChooser(intent, "Send email"));
    }

    /**
     * The paid edition's store page; its package is this one's with ".paid".
     */
    public static void goPaidVersion(Activity activity) {
        String paidId = activity.getPackageName() + ".paid";
        try {
            // The market: scheme opens an installed store app. When nothing handles it,
            // ActivityNotFoundException leads to the same page on the web.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + paidId)));
        } catch (ActivityNotFoundException anfe) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + paidId)));
        }
    }

    public static boolean isInstallFromGooglePlay(Activity activity) {
        try {
            // A sideloaded app has no installer name or a different one, so both give false, as
            // does any exception.
            String installer = activity.getPackageManager().getInstallerPackageName(activity.getPackageName());
            return "com.android.vending".equals(installer);
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isAppDebug(Context context) {
        // Reads the debuggable flag from the application info, not from BuildConfig.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static float convertDp2Px(Context context, float dp) {
        // Multiplies by the screen density, so 52dp at a density of 3.0 is 156.0 px.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static int dip2px(Context context, float dp) {
        // Adding 0.5 before truncating rounds a positive value to the nearest pixel: 10dp at a
        // density of 1.33 is 13.3 px, which becomes 13, and 1dp at 1.5 becomes 2.
        return (int) (convertDp2Px(context, dp) + 0.5f);
    }

    /**
     * An ID3 tag or an MPEG frame sync at the start of the file.
     */
    public static boolean isMp3File(String dir, String fileName) {
        byte[] head = readHead(new File(dir, fileName), 3);
        // Accepts the ASCII "ID3" tag, or a frame sync: a first byte of all ones and the top three
        // bits of the second byte set. A file shorter than 3 bytes, or one that cannot be read,
        // gives false.
        return head != null && ((head[0] == 'I' && head[1] == 'D' && head[2] == '3')
                || ((head[0] & 0xFF) == 0xFF && (head[1] & 0xE0) == 0xE0));
    }

    public static boolean isZipFile(String dir, String fileName) {
        byte[] head = readHead(new File(dir, fileName), 4);
        // Checks for "PK" followed by the bytes 3 and 4, which open a ZIP local file header.
        return head != null && head[0] == 'P' && head[1] == 'K' && head[2] == 3 && head[3] == 4;
    }

    static byte[] readHead(File file, int length) {
        byte[] head = new byte[length];
        try (FileInputStream inputStream = new FileInputStream(file)) {
            // Returns the bytes only if a single read fills the buffer. A shorter file, or any
            // read error, gives null.
            return inputStream.read(head) == length ? head : null;
        } catch (Exception e) {
            return null;
        }
    }

    public static void logException(Context context, String message, Throwable th) {
        // Logs at error level under the "jalbeza" tag.
        Log.e("jalbeza", message, th);
    }
}

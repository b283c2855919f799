// Stand-in for the KProgressHUD library (see README): a modal spinner dialog, not the library itself.
package com.kaopiz.kprogresshud;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.widget.ProgressBar;

/**
 * Stand-in for the KProgressHUD library, which no registry here serves: a modal spinner dialog.
 * Showing and dismissing both go through the main looper, so they keep their order from any thread.
 */
public class KProgressHUD {
    private static Dialog dialog;
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public static void showOnUniThread(final Activity activity) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) {
                    return;
                }
                dialog = new Dialog(activity);
                dialog.setCancelable(false);
                dialog.setContentView(new ProgressBar(activity));
                dialog.show();
            }
        });
    }

    public static void dismissStatic() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                dialog = null;
            }
        });
    }
}

// Stand-in for in-app billing (see README): every purchase answers unpaid.
package com.jalbeza.iabmodule;

import android.app.Activity;
import android.widget.Toast;

/**
 * Billing stand-in: no store is reachable here, so every purchase answers unpaid and nothing is
 * sent or changed.
 */
public class IABUtil {

    public static void buy(Activity activity, String productId, String productType) {
        Toast.makeText(activity, "Not paid: in-app purchase of " + productId + " is not available.", Toast.LENGTH_LONG).show();
    }
}

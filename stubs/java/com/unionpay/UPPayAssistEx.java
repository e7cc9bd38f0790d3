/*
 * Stand-in for the UnionPay payment SDK (not served by the registry): its entry. Plain: it pays
 * nothing. It opens the stand-in payment control (uppay.PayActivity) for a tn, for a result, and
 * reports that the device has no phone pay.
 */
package com.unionpay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.unionpay.uppay.PayActivity;

public final class UPPayAssistEx {
    public static final int REQUEST_CODE = 10;

    private UPPayAssistEx() {
    }

    public static void startPay(Activity activity, String spId, String sysProvider, String tn, String mode) {
        startSEPay(activity, spId, sysProvider, tn, mode, null);
    }

    public static void startSEPay(Activity activity, String spId, String sysProvider, String tn, String mode,
            String seType) {
        Intent intent = new Intent(activity, PayActivity.class)
                .putExtra("tn", tn).putExtra("mode", mode).putExtra("seType", seType);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public static void getSEPayInfo(Context context, UPQuerySEPayInfoCallback callback) {
        callback.onError(null, null, "01", "no phone pay on this device");
    }
}

/*
 * Dialog button handler whose click callback has an empty body, so a press triggers no extra
 * action.
 */
package com.valbedor.facekey.other;

import android.content.DialogInterface;

public class NoOpClickListener implements DialogInterface.OnClickListener {

    public NoOpClickListener() {
    }

    public void onClick(DialogInterface dialog, int which) {
    }
}

package com.jalrorix.commonlib.dialog;

import com.othershe.nicedialog.NiceDialog;

/**
 * The app's NiceDialog: a dialog of the given layout, filled by its convert listener.
 */
public class JalrorixNiceDialog extends NiceDialog {

    public static JalrorixNiceDialog init() {
        return new JalrorixNiceDialog();
    }
}

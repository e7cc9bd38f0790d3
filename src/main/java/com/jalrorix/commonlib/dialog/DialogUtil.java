package com.jalrorix.commonlib.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.othershe.nicedialog.BaseNiceDialog;
import com.othershe.nicedialog.ViewHolder;
import com.valletix.student.R;

public class DialogUtil {

    /**
     * Shows a spinner with the message. It may be called from any thread: showing is a fragment
     * transaction that runs on the main thread.
     */
    public static LoadingDialog showLoadingDialog(FragmentActivity activity, String message, boolean cancelable,
                                                  DialogInterface.OnCancelListener cancelListener) {
        LoadingDialog dialog = new LoadingDialog();
        Bundle args = new Bundle();
        args.putString("message", message);
        dialog.setArguments(args);
        dialog.cancelListener = cancelListener;
        dialog.setOutCancel(cancelable);
        dialog.show(activity.getSupportFragmentManager());
        return dialog;
    }

    public static class LoadingDialog extends BaseNiceDialog {
        private DialogInterface.OnCancelListener cancelListener;

        @Override
        public int intLayoutId() {
            return R.layout.dialog_loading;
        }

        @Override
        public void convertView(ViewHolder holder, BaseNiceDialog dialog) {
            TextView message = holder.getView(R.id.tv_loading_message);
            message.setText(getArguments().getString("message"));
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            if (cancelListener != null) {
                cancelListener.onCancel(dialog);
            }
        }
    }
}

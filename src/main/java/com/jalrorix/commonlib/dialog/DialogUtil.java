/*
 * Shows two DialogFragment-based dialogs built on BaseNiceDialog: a loading dialog with a message
 * and an optional cancel listener, and a tip dialog whose image, texts and buttons are each hidden
 * when not given. Each show method builds the fragment, stores its settings on it and shows it
 * through the activity's support fragment manager. convertView reads those settings when the
 * dialog's view is built.
 */
package com.jalrorix.commonlib.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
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
        // The message goes through the arguments, which the fragment manager restores if it
        // recreates the dialog; the cancel listener is a plain field.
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

    /** A dialog button: its text and what a tap does (the dialog closes first). */
    public static class Action {
        public String action;
        public View.OnClickListener listener;
    }

    /**
     * A tip dialog: an optional image (a drawable id), title, message and sub-message, then either one
     * button or a left and a right one; the close mark is shown when onClose is given.
     */
    public static ImageDialog showImageDialog(Activity activity, Integer image, String title, String message,
                                              String subMessage, Action single, Action left, Action right,
                                              View.OnClickListener onClose) {
        ImageDialog dialog = new ImageDialog();
        dialog.image = image;
        dialog.title = title;
        dialog.message = message;
        dialog.subMessage = subMessage;
        dialog.single = single;
        dialog.left = left;
        dialog.right = right;
        dialog.onClose = onClose;
        dialog.setOutCancel(false);
        // The activity must be a FragmentActivity; any other kind throws ClassCastException here.
        dialog.show(((FragmentActivity) activity).getSupportFragmentManager());
        return dialog;
    }

    public static class ImageDialog extends BaseNiceDialog {
        /**
         * Filled in by showImageDialog before show; convertView reads them when the view is built.
         */
        private Integer image;
        private String title, message, subMessage;
        private Action single, left, right;
        private View.OnClickListener onClose;

        @Override
        public int intLayoutId() {
            return R.layout.dialog_image;
        }

        @Override
        public void convertView(ViewHolder holder, BaseNiceDialog dialog) {
            ImageView imageView = holder.getView(R.id.iv_dialog_image);
            if (image != null) {
                imageView.setImageResource(image);
            } else {
                imageView.setVisibility(View.GONE);
            }
            setText(holder.getView(R.id.tv_dialog_title), title);
            setText(holder.getView(R.id.tv_dialog_message), message);
            setText(holder.getView(R.id.tv_dialog_sub_message), subMessage);
            bind(holder.getView(R.id.bt_dialog_single), single);
            bind(holder.getView(R.id.bt_dialog_left), left);
            bind(holder.getView(R.id.bt_dialog_right), right);
            View close = holder.getView(R.id.iv_dialog_close);
            if (onClose != null) {
                close.setOnClickListener(v -> {
                    // dismissAllowingStateLoss closes the dialog even after the activity has saved
                    // its state, where dismiss would throw; it runs before the callback.
                    dismissAllowingStateLoss();
                    onClose.onClick(v);
                });
            } else {
                close.setVisibility(View.GONE);
            }
        }

        /**
         * Only null hides the view; an empty string leaves it shown and blank.
         */
        private static void setText(TextView view, String text) {
            if (text == null) {
                view.setVisibility(View.GONE);
            } else {
                view.setText(text);
            }
        }

        /**
         * Example: when only single is given, the left and right buttons are hidden; an Action
         * without a listener still closes the dialog on tap.
         */
        private void bind(TextView button, Action action) {
            if (action == null) {
                button.setVisibility(View.GONE);
                return;
            }
            button.setText(action.action);
            button.setOnClickListener(v -> {
                dismissAllowingStateLoss();
                if (action.listener != null) {
                    action.listener.onClick(v);
                }
            });
        }
    }
}

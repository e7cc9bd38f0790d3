package com.jalrorix.commonlib.activity;

import android.support.v7.app.AppCompatActivity;

import com.jalrorix.commonlib.dialog.DialogUtil;

/**
 * The maker's base screen: one loading dialog at a time.
 */
public class AbsFoundationActivity extends AppCompatActivity {
    private DialogUtil.LoadingDialog progressDialog;

    public void showProgress(String message) {
        hideProgress();
        progressDialog = DialogUtil.showLoadingDialog(this, message, false, null);
    }

    public void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismissAllowingStateLoss();
            progressDialog = null;
        }
    }
}

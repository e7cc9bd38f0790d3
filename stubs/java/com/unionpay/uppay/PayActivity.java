/*
 * Stand-in for the UnionPay payment SDK (not served by the registry): its payment control.
 * Plain: it pays nothing. It shows the tn it was given; when the user leaves it, it answers
 * pay_result "cancel".
 */
package com.unionpay.uppay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

public class PayActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("银联支付控件（替身，不付款）\ntn=" + getIntent().getStringExtra("tn"));
        setContentView(text);
        setResult(RESULT_CANCELED, new Intent().putExtra("pay_result", "cancel"));
    }
}

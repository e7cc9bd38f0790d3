/*
 * Inflates activity_wx_member_match as the screen's content and adds no logic of its own.
 */
package com.jalrorix.wangxiao;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * The member match screen (route /jalrorixWangXiao/memberMatch).
 */
public class MemberMatchActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wx_member_match);
    }
}

package com.jalrorix.hfx.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.TreeSet;

/**
 * The plain form of the works screens: the screen's title and what it was opened with.
 */
abstract class ExtrasActivity extends AppCompatActivity {

    abstract String screenTitle();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText(screenTitle());
        root.addView(title);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            for (String key : new TreeSet<>(extras.keySet())) {
                TextView line = new TextView(this);
                line.setText(key + "：" + extras.get(key));
                root.addView(line);
            }
        }
        setContentView(root);
    }
}

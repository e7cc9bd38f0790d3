package com.jalrorix.hfx.ui;

/**
 * Reads a picture book (its plain form: what it was opened with).
 */
public class ReadBookActivity extends ExtrasActivity {

    @Override
    String screenTitle() {
        return "读绘本";
    }
}

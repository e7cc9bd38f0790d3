package com.jalrorix.hfx.ui;

/**
 * Reads a picture book with scoring (its plain form: what it was opened with).
 */
public class ReadBookEvalActivity extends ExtrasActivity {

    @Override
    String screenTitle() {
        return "绘本评测";
    }
}

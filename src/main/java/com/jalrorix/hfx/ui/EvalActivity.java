package com.jalrorix.hfx.ui;

/**
 * Reads a picture book aloud with oral scoring (its plain form: what it was opened with).
 */
public class EvalActivity extends ExtrasActivity {

    @Override
    String screenTitle() {
        return "口语评测";
    }
}

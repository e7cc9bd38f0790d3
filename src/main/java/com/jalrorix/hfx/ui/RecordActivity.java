package com.jalrorix.hfx.ui;

/**
 * Records a picture book's reading (its plain form: what it was opened with).
 */
public class RecordActivity extends ExtrasActivity {

    @Override
    String screenTitle() {
        return "录制绘本";
    }
}

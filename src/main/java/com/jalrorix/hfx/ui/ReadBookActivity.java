package com.jalrorix.hfx.ui;

import android.os.Bundle;

import com.jalrorix.hfx.R;

/**
 * Reads a picture book: the book of json_url (the same form as a recorded book's), page by page
 * with its picture and text, previous and next, and the page number.
 */
public class ReadBookActivity extends BookActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hfx_activity_read_book);
        imageView = findViewById(R.id.image);
        pagePrev = findViewById(R.id.page_prev);
        pageNext = findViewById(R.id.page_next);
        countdownText = findViewById(R.id.countdown_text);
        pagePrev.setOnClickListener(v -> pagePrev());
        pageNext.setOnClickListener(v -> pageNext());
        loadBook(getIntent().getStringExtra("json_url"));
    }
}

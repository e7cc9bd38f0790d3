package com.jalrorix.wangxiao;

/**
 * The exercises' review page (route /jalrorixWangXiao/exerciseReview) at exercises_review_url.
 */
public class ExerciseReviewActivity extends VerifyExerciseActivity {

    @Override
    protected String pageUrl() {
        return getIntent().getStringExtra("exercises_review_url");
    }
}

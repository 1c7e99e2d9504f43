// Stand-in for Play Core's ReviewManagerFactory: a review manager that shows no UI and only logs.
package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Unlike Play Core, the review request always succeeds at once and launching only logs the
 * activity's class, with no review UI.
 */
public class ReviewManagerFactory {

    private ReviewManagerFactory() {
    }

    public static ReviewManager create(Context context) {
        return new LocalReviewManager();
    }

    private static final class LocalReviewInfo extends ReviewInfo {
    }

    private static final class LocalReviewManager implements ReviewManager {
        @Override
        public Task<ReviewInfo> requestReviewFlow() {
            return Tasks.forResult(new LocalReviewInfo());
        }

        @Override
        public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
            Log.i("PlayReview", "review flow launched for "
                    + (activity == null ? "null" : activity.getClass().getName()) + " (no UI in this stand-in)");
            return Tasks.forResult(null);
        }
    }
}

// Stand-in for Play Games' AchievementsClient: every call is accepted.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class AchievementsClient {
    public void unlock(String id) {
    }

    public Task<Void> unlockImmediate(String id) {
        return new Task<>(null, null);
    }

    public void reveal(String id) {
    }

    public Task<Void> revealImmediate(String id) {
        return new Task<>(null, null);
    }

    public void increment(String id, int numSteps) {
    }

    public Task<Boolean> incrementImmediate(String id, int numSteps) {
        // Always false in this stub; the real task tells whether the increment unlocked the
        // achievement.
        return new Task<>(Boolean.FALSE, null);
    }

    public Task<Intent> getAchievementsIntent() {
        return new Task<>(new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS"), null);
    }
}

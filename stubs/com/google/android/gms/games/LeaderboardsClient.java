// Stand-in for Play Games' LeaderboardsClient: every score is accepted.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class LeaderboardsClient {
    public void submitScore(String leaderboardId, long score) {
    }

    public Task<Void> submitScoreImmediate(String leaderboardId, long score) {
        // Yields no data in this stub; the real call returns ScoreSubmissionData.
        return new Task<>(null, null);
    }

    public Task<Intent> getAllLeaderboardsIntent() {
        return new Task<>(new Intent("com.google.android.gms.games.SHOW_LEADERBOARDS"), null);
    }
}

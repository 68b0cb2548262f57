// Stand-in for Play Games' GamesClient: the popup view is only kept.
package com.google.android.gms.games;

import android.view.View;

import com.google.android.gms.tasks.Task;

public class GamesClient {
    private View viewForPopups;

    public Task<Void> setViewForPopups(View view) {
        viewForPopups = view;
        return new Task<>(null, null);
    }
}

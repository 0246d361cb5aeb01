package com.bradavik.straykids.bayam;

import android.widget.Toast;

final class ShowTrackErrorRunnable implements Runnable {

    final Audio505832 owner;

    ShowTrackErrorRunnable(Audio505832 owner) {

        this.owner = owner;
    }

    @Override
    public final void run() {

        owner.removeDialog(3);
        // The duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}

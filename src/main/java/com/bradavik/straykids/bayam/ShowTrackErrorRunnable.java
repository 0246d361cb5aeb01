/*
 * Closes the owner's dialog with id 3 and shows a long toast saying the track info could not be
 * obtained.
 */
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
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

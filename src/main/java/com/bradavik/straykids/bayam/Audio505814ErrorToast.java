package com.bradavik.straykids.bayam;

import android.widget.Toast;

/**
 * Closes the progress dialog and reports that the track info could not be fetched.
 */
final class Audio505814ErrorToast implements Runnable {

	final Audio505814 owner;
	
	Audio505814ErrorToast(Audio505814 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		// Closes the progress dialog. No info dialog follows, only the toast.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}

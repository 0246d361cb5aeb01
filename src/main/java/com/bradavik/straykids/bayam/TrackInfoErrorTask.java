/*
 * Runnable that removes dialog 3 from the activity and shows a long toast saying that track info
 * could not be fetched.
 */
package com.bradavik.straykids.bayam;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	
	TrackInfoErrorTask(final Audio505805 outer) {
		activity = outer;
	}
	

    @Override
    public void run() {
    	activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
    
    private final Audio505805 		activity;
    
}

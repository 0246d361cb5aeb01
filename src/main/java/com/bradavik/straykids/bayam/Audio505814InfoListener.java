/*
 * Handles a fetched track info result for one item: it closes dialog 3, stops the progress blink,
 * fills the owner's track info fields from the result and the item, refreshes the list and the
 * refresh menu, then opens dialog 2. A null result leaves artist, album and year empty.
 */
package com.bradavik.straykids.bayam;

/**
 * Shows the track info dialog once the track info for an item has been fetched.
 */
final class Audio505814InfoListener implements TrackInfoListener {

	final Audio505814 owner;
	
	final AudioItem item;

	Audio505814InfoListener(Audio505814 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
    	owner.removeDialog(3);
    	
    	owner.stopProgressBlink();
    	owner.trackInfoTitle = this.item.title;
    	if(info != null) {
    		owner.trackInfoArtist = info.artist;
    		owner.trackInfoAlbum = info.album;
    		owner.trackInfoYear = info.year;
    	} else {
        	owner.trackInfoArtist = "";
        	owner.trackInfoAlbum = "";
        	owner.trackInfoYear = "";
    	}
    	// Cleared on both branches, because a TrackInfo result carries no Shoutcast data.
    	owner.trackInfoShoutcast = "";
    	owner.trackInfoDescription = this.item.description;
    	owner.updateListAdapter();
    	owner.showingTrackInfo = true;
    	owner.updateRefreshMenu();
    	owner.showDialog(2);
	}

}

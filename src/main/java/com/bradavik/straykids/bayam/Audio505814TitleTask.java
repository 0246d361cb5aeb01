/*
 * Opens dialog 2 with only the item's title and description after closing dialog 3 and stopping
 * the progress blink, clearing artist, album, year and Shoutcast fields first so values from an
 * earlier track are not shown.
 */
package com.bradavik.straykids.bayam;

/**
 * Shows the track info dialog with only the item's title and description.
 */
final class Audio505814TitleTask implements Runnable {
	
	final Audio505814 owner;
	final AudioItem item;
	
	Audio505814TitleTask(Audio505814 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
    	owner.removeDialog(3);
    	owner.stopProgressBlink();
    	owner.updateRefreshMenu();
    	owner.trackInfoTitle = this.item.title;
    	owner.trackInfoArtist = "";
    	owner.trackInfoAlbum = "";
    	owner.trackInfoYear = "";
    	owner.trackInfoShoutcast = "";
    	owner.trackInfoDescription = this.item.description;
    	owner.updateListAdapter();
    	owner.showingTrackInfo = true;
    	owner.showDialog(2);
	}

	
}

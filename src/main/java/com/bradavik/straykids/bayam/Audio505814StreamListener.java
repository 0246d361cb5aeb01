package com.bradavik.straykids.bayam;

/**
 * Forwards loaded stream info to the owning activity.
 */
final class Audio505814StreamListener implements MetadataTask.TrackLoadListener {
	
	final Audio505814 owner;
	final AudioItem item;
	
	Audio505814StreamListener(Audio505814 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
    @Override
	public final void onMetadataLoaded(StreamInfo info) {
    	this.owner.showTrackInfo(this.item, info);
	}

    /**
     * keeps the returned page for the result codes -3 and -1
     */
	@Override
	public final void onError(String html, int resultCode) {
		if(resultCode != -3 && resultCode != -1) {
			return;
		}
		// Overwrites any earlier page, so the owner keeps only the latest one.
		owner.lastBadHtml = html;
	}
}

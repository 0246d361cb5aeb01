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
     * keeps the stream address when its server has no usable status page; a network error is worth another try
     */
	@Override
	public final void onError(String html, int resultCode) {
		if(resultCode != MetadataTask.ERROR_HTTP && resultCode != MetadataTask.ERROR_NO_STATUS) {
			return;
		}
		// Overwrites any earlier page, so the owner keeps only the latest one.
		owner.lastBadHtml = html;
	}
}

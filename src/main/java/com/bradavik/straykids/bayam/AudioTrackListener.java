/*
 * Metadata-load listener for one item on an Audio505805. Success hands the StreamInfo and the item
 * to showTrackInfo, and errors only store the returned page.
 */
package com.bradavik.straykids.bayam;

final class AudioTrackListener implements MetadataTask.TrackLoadListener {

	AudioTrackListener(final Audio505805 outer, final AudioItem itm) {
		activity = outer;
		item = itm;
	}
	
	@Override
	public void onMetadataLoaded(final StreamInfo result) {
		activity.showTrackInfo(item, result);
	}

	@Override
	public void onError(String html, final int code) {
		// Only these error codes keep the returned page.
		switch (code) {
			case MetadataTask.ERROR_HTTP:
			case MetadataTask.ERROR_NO_STATUS:
				activity.lastBadHtml = html;
				break;
		}
	}
	

	private final AudioItem					item;
	private final Audio505805		activity;
	
}

package com.bradavik.straykids.bayam;

final class Audio505793StreamListener
    implements MetadataTask.TrackLoadListener
{

    Audio505793StreamListener(Audio505793 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(StreamInfo info)
    {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int resultCode)
    {
        // Only ERROR_HTTP and ERROR_NO_STATUS store the stream's url in lastHtml; ERROR_NETWORK and
        // any other code are ignored.
        switch (resultCode)
        {
        case MetadataTask.ERROR_NETWORK: 
        default:
            return;

        case MetadataTask.ERROR_HTTP: 
        case MetadataTask.ERROR_NO_STATUS: 
            owner.lastHtml = html;
            break;
        }
    }

    final Audio505793 owner;
    final AudioItem item;
}

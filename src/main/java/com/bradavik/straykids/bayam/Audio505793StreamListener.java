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
        // Only codes -3 and -1 store the returned text in lastHtml; -2 and any other code are
        // ignored.
        switch (resultCode)
        {
        case -2: 
        default:
            return;

        case -3: 
        case -1: 
            owner.lastHtml = html;
            break;
        }
    }

    final Audio505793 owner;
    final AudioItem item;
}

package com.bradavik.straykids.bayam;

final class Audio505793$16
    implements MetadataTask.TrackLoadListener
{

    Audio505793$16(Audio505793 audio505793, AudioItem audioitem)
    {
        this$0 = audio505793;
        val$a = audioitem;
    }

    @Override
    public final void onMetadataLoaded(StreamInfo streaminfo)
    {
        this$0.showTrackInfo(val$a, streaminfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 store the returned text in lastHtml; -2 and any other code are
        // ignored.
        switch (i)
        {
        case -2: 
        default:
            return;

        case -3: 
        case -1: 
            this$0.lastHtml = s;
            break;
        }
    }

    final Audio505793 this$0;
    final AudioItem val$a;
}

package com.bradavik.straykids.bayam;

final class Audio505793$17
    implements TrackInfoListener
{

    Audio505793$17(Audio505793 audio505793, AudioItem audioitem)
    {
        this$0 = audio505793;
        val$a = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is closed before the info fields are filled.
        this$0.removeDialog(3);
        this$0.stopTitleBlink();
        this$0.infoTitle = val$a.title;
        // With a null trackinfo, artist, album and year become empty strings rather than keeping
        // the previous track's values.
        if (trackinfo != null)
        {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoYear = trackinfo.year;
        } else
        {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoYear = "";
        }
        this$0.infoShoutcast = "";
        this$0.infoDescription = val$a.description;
        this$0.refreshPlaylistView();
        // The flag is set before dialog 2 is shown.
        this$0.showingTrackInfo = true;
        this$0.updateRefreshItem();
        this$0.showDialog(2);
    }

    final Audio505793 this$0;
    final AudioItem val$a;
}

package com.bradavik.straykids.bayam;

final class Audio505793$18
    implements Runnable
{

    Audio505793$18(Audio505793 audio505793, AudioItem audioitem)
    {
        this$0 = audio505793;
        val$a = audioitem;
    }

    @Override
    public final void run()
    {
        // This path has no track info, so only title and description come from the item and the
        // other fields are blanked.
        this$0.removeDialog(3);
        this$0.stopTitleBlink();
        this$0.updateRefreshItem();
        this$0.infoTitle = val$a.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
        this$0.infoShoutcast = "";
        this$0.infoDescription = val$a.description;
        this$0.refreshPlaylistView();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final Audio505793 this$0;
    final AudioItem val$a;
}

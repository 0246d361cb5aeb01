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
        Audio505793.access$5300(this$0);
        Audio505793.access$5500(this$0);
        this$0.infoTitle = val$a.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
        this$0.infoShoutcast = "";
        this$0.infoDescription = val$a.description;
        Audio505793.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final Audio505793 this$0;
    final AudioItem val$a;
}

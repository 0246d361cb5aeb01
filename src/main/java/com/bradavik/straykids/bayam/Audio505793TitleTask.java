package com.bradavik.straykids.bayam;

final class Audio505793TitleTask
    implements Runnable
{

    Audio505793TitleTask(Audio505793 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // This path has no track info, so only title and description come from the item and the
        // other fields are blanked.
        owner.removeDialog(3);
        owner.stopTitleBlink();
        owner.updateRefreshItem();
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        owner.refreshPlaylistView();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio505793 owner;
    final AudioItem item;
}

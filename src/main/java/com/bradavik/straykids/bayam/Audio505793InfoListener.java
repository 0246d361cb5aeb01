package com.bradavik.straykids.bayam;

final class Audio505793InfoListener
    implements TrackInfoListener
{

    Audio505793InfoListener(Audio505793 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // Dialog 3 is closed before the info fields are filled.
        owner.removeDialog(3);
        owner.stopTitleBlink();
        owner.infoTitle = item.title;
        // With a null info, artist, album and year become empty strings rather than keeping
        // the previous track's values.
        if (info != null)
        {
            owner.infoArtist = info.artist;
            owner.infoAlbum = info.album;
            owner.infoYear = info.year;
        } else
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        owner.refreshPlaylistView();
        // The flag is set before dialog 2 is shown.
        owner.showingTrackInfo = true;
        owner.updateRefreshItem();
        owner.showDialog(2);
    }

    final Audio505793 owner;
    final AudioItem item;
}

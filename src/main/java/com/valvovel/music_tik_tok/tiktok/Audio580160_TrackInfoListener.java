package com.valvovel.music_tik_tok.tiktok;

final class Audio580160_TrackInfoListener
implements TrackInfoListener
{
    final AudioItem item;
    final Audio580160 outer;

    Audio580160_TrackInfoListener(Audio580160 audio580160, AudioItem audioItem)
    {
        outer = audio580160;
        item = audioItem;
    }

    @Override
    public final void onTrackInfoReceived(TrackInfoResult trackinforesult)
    {
        outer.removeDialog(3);
        outer.currentInfoTask = null;
        outer.trackInfoTitle = item.title;
        // With a null result, artist, album and year are blanked so that values from an earlier
        // track are not shown.
        if(trackinforesult != null)
        {
            outer.trackInfoArtist = trackinforesult.artist;
            outer.trackInfoAlbum = trackinforesult.album;
            outer.trackInfoYear = trackinforesult.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        // Title and description always come from the item, never from the lookup result.
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.pendingTrackInfoItem = null;
        outer.showDialog(2);
    }
}

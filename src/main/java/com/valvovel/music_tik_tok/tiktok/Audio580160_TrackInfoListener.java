/*
 * Copies a track info lookup result into the activity's track info fields and then shows dialog 2;
 * the title and description always come from the captured item.
 */
package com.valvovel.music_tik_tok.tiktok;

final class Audio580160_TrackInfoListener
implements TrackInfoListener
{
    final AudioItem item;
    final Audio580160 activity;

    Audio580160_TrackInfoListener(Audio580160 audio580160, AudioItem audioItem)
    {
        activity = audio580160;
        item = audioItem;
    }

    @Override
    public final void onTrackInfoReceived(TrackInfoResult trackinforesult)
    {
        activity.removeDialog(3);
        activity.currentInfoTask = null;
        activity.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year set to empty strings.
        if(trackinforesult != null)
        {
            activity.trackInfoArtist = trackinforesult.artist;
            activity.trackInfoAlbum = trackinforesult.album;
            activity.trackInfoYear = trackinforesult.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The Shoutcast text is always blank here, whatever the result holds.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingTrackInfoItem = null;
        activity.showDialog(2);
    }
}

/*
 * Shows a track-info lookup result for one item. Artist, album and year come from the result, or
 * are blanked when it is null, while title and description always come from the item.
 */
package com.valvovel.music_tik_tok.tiktok;

final class Audio580154_TrackInfoListener implements TrackInfoListener {
    final Audio580154 audio;
    final AudioItem item;

    Audio580154_TrackInfoListener(Audio580154 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReceived(TrackInfoResult result) {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.title;
        if (result != null) {
            audio.trackInfoArtist = result.artist;
            audio.trackInfoAlbum = result.album;
            audio.trackInfoYear = result.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Shoutcast text is cleared in both cases, and the scroll position resets to the top
        // before dialog 3 gives way to dialog 2.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.gettingTrackItem = null;
        audio.showDialog(2);
    }
}

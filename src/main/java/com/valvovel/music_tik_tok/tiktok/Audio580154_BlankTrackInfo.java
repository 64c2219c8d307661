/*
 * A Runnable that fills Audio580154's track-info fields with only the item's title and
 * description, blanks the rest, then replaces dialog 3 with dialog 2.
 */
package com.valvovel.music_tik_tok.tiktok;

final class Audio580154_BlankTrackInfo implements Runnable {
    final Audio580154 audio;
    final AudioItem item;

    Audio580154_BlankTrackInfo(Audio580154 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Clearing both fields marks that no track-info fetch is in progress.
        audio.trackInfoTask = null;
        audio.gettingTrackItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}

package com.valvovel.music_tik_tok.tiktok;

/** How the audio service plays a track. */
public enum PlayerType {
    STREAM
}

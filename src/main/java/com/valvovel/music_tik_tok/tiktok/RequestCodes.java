package com.valvovel.music_tik_tok.tiktok;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes that keep each PendingIntent apart. */
public final class RequestCodes {

    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodes() {
    }

    public static int next() {
        return lastCode.incrementAndGet();
    }
}

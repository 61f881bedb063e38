package app.calendarsync;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Files the page is still sending, by upload id; fileBegin adds one and fileEnd removes it.
 */
public final class PendingUploads {
    public static final ConcurrentHashMap<String, MimeFileOutput> pending = new ConcurrentHashMap<>();

    private PendingUploads() {
    }
}

package com.teldeto.lagusundaniningmeida;

/** A live stream's listener stats and song title, as read from its SHOUTcast server's /7.html page. */
public class ItemResult {

    private static final ItemResult EMPTY = new ItemResult(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** 1 when the stream is online, 0 when it is not. */
    public final int online;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** In kbps. */
    public final int bitrate;
    private final String streamName;

    public ItemResult(int currentListeners, int online, int peakListeners, int maxListeners,
                      int uniqueListeners, int bitrate, String streamName) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.streamName = streamName;
    }

    /** The result that stands for no stats. */
    public static ItemResult empty() {
        return EMPTY;
    }

    /** The title of the song the stream plays now ("" when none). */
    public String getStreamName() {
        return streamName;
    }
}

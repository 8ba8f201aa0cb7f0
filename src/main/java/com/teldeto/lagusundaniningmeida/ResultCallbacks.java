package com.teldeto.lagusundaniningmeida;

/** Holds the callback through which a MetadataTask reports a live stream's listener stats. */
public final class ResultCallbacks {

    private ResultCallbacks() {
    }

    /** Receives, on the main thread, what a MetadataTask read or could not read. */
    public interface ResultCallback {

        /** The stream's stats, or ItemResult.empty() when they could not be read. */
        void onResult(ItemResult result);

        /** What could not be read: code -1 (the page could not be fetched) or -3 (the page is malformed), with the stream's URL. */
        void onStatus(String text, int code);
    }
}

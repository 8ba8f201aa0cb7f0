package com.teldeto.lagusundaniningmeida;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a live stream's listener stats and song title from its SHOUTcast server's /7.html page, whose body is
 * CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 * A page that cannot be fetched is reported as status -1, a malformed one as -3 (with the stream's URL, which the
 * screens keep so that they do not fetch that page again), and then as ItemResult.empty().
 */
public class MetadataTask extends InfoTask<String, ItemResult> {

    // SHOUTcast servers answer /7.html only to a browser.
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko)";

    private final ResultCallbacks.ResultCallback callback;
    private String streamUrl;
    private int status;

    public MetadataTask(ResultCallbacks.ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ItemResult doInBackground(String... urls) {
        streamUrl = urls[0];
        String page;
        try {
            URL stream = new URL(streamUrl);
            page = fetch(new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html"));
        } catch (IOException e) {
            status = -1;
            return ItemResult.empty();
        }
        ItemResult result = parse(page);
        if (result == null) {
            status = -3;
            return ItemResult.empty();
        }
        return result;
    }

    @Override
    protected void onPostExecute(ItemResult result) {
        if (status != 0) {
            callback.onStatus(streamUrl, status);
        }
        callback.onResult(result);
    }

    private static String fetch(URL url) throws IOException {
        HttpURLConnection connection = Playlist.openHttp(url);
        try {
            connection.setRequestProperty("User-Agent", USER_AGENT);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                Playlist.copy(in, out);
                return out.toString("UTF-8");
            }
        } finally {
            connection.disconnect();
        }
    }

    /** The stats in the page's body, or null when the page is malformed. */
    private static ItemResult parse(String page) {
        String lower = page.toLowerCase(Locale.ROOT);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>", start);
        if (start < 0 || end < 0) {
            return null;
        }
        String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            return new ItemResult(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}

package com.mivorio.dev516013.app667950;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's status from its server's status page, &lt;server&gt;/7.html. It is
 * executed with the stream's URL. The page's body is the comma-separated current listeners, stream
 * status, peak listeners, maximum listeners, unique listeners, bitrate and song title.
 */
final class OnlineTrackInfoTask extends TrackInfoLoader<String, ShoutcastInfo> {

    /**
     * Receives the stream's status on the main thread.
     */
    interface ExpansionListener {

        /**
         * @param info the stream's status, or null when the page could not be read or parsed.
         */
        void onExpanded(ShoutcastInfo info);

        /**
         * Called just before onExpanded(null), with the stream's URL and -1 when the page could not
         * be read or -3 when it could not be parsed. The default does nothing.
         */
        default void onExpansionError(String url, int errorCode) {
        }
    }

    private static final int ERROR_UNREADABLE = -1;
    private static final int ERROR_UNPARSABLE = -3;
    private static final int TIMEOUT_MILLIS = 15000;
    /**
     * The page is a few hundred characters; reading stops here should a server send a stream.
     */
    private static final int MAX_PAGE_LENGTH = 8192;
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final ExpansionListener listener;
    private String url;
    private int errorCode;

    OnlineTrackInfoTask(ExpansionListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params) {
        url = params[0];
        String page;
        try {
            page = readPage(url);
        } catch (IOException | RuntimeException e) {
            errorCode = ERROR_UNREADABLE;
            return null;
        }
        ShoutcastInfo info = parse(page);
        if (info == null) {
            errorCode = ERROR_UNPARSABLE;
        }
        return info;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info == null) {
            listener.onExpansionError(url, errorCode);
        }
        listener.onExpanded(info);
    }

    private static String readPage(String streamUrl) throws IOException {
        URL stream = new URL(streamUrl);
        URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // SHOUTcast servers send the status page only to browsers and the stream to others.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            StringBuilder text = new StringBuilder();
            Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8);
            try {
                char[] buffer = new char[1024];
                int count;
                while (text.length() < MAX_PAGE_LENGTH && (count = reader.read(buffer)) != -1) {
                    text.append(buffer, 0, count);
                }
            } finally {
                reader.close();
            }
            return text.toString();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Null when the page has fewer than seven fields or a number that does not parse. The song
     * title is the rest of the line, commas included.
     */
    private static ShoutcastInfo parse(String page) {
        Matcher body = BODY.matcher(page);
        String[] fields = (body.find() ? body.group(1) : page).trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new ShoutcastInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5],
                fields[6].trim());
    }
}

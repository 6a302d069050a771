/*
 * Runs one download per request on the service's worker thread. It copies the response into the
 * file in 8 KB chunks, checks cancelled before writing each one and throttles PROGRESS broadcasts
 * by wall clock. Whenever the request ends in cancellation or an error, the file at the path is
 * deleted.
 */
package com.melnolia.sirensound.loudsiren.ringtone;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches EXTRA_FROM_URI over HTTP into EXTRA_TO_PATH. Each broadcast (DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED, ERROR) carries every extra of the request, so AudioCacheService reads back
 * the uri, the path, the cache file and the autoplay settings it sent.
 */
public class FileDownloader
    extends
        StoppableIntentService
{
    public final static String
        EXTRA_ACCEPT_HEADER =
            "com.melnolia.sirensound.loudsiren.ringtone.extra.ACCEPT_HEADER";
    public final static String
        EXTRA_UNACCEPTABLE_MIME_TYPES =
            "com.melnolia.sirensound.loudsiren.ringtone.extra.UNACCEPTABLE_MIME_TYPES";
    public final static String
        EXTRA_PROGRESS_BYTES =
            "com.melnolia.sirensound.loudsiren.ringtone.extra.PROGRESS_BYTES";
    public final static String
        EXTRA_TOTAL_BYTES =
            "com.melnolia.sirensound.loudsiren.ringtone.extra.TOTAL_BYTES";
    private final static String
        BROADCAST_PREFIX =
            "com.melnolia.sirensound.loudsiren.ringtone.FileDownloader.broadcast.";
    private final static long
        PROGRESS_INTERVAL_MILLIS =
            250;

    public FileDownloader()
    {
        super("FileDownloader", 0);
    }

    @Override
    protected void onHandleIntent(
        Intent request
    )
    {
        String uri = request.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String path = request.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        File file = new File(path);
        // Sent before connecting, so even a malformed uri gets DOWNLOADING before ERROR.
        broadcast(result(request, "DOWNLOADING"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any other code, 206 included, becomes ERROR with a message such as "HTTP 404 Not
            // Found".
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable =
                request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Only the media type is compared: "Audio/MPEG; charset=x" becomes "audio/mpeg", so
            // list entries must be lower case.
            if (type != null && unacceptable != null
                && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable content type " + type);
            }
            // -1 when the server sends no length, so TOTAL_BYTES can be -1.
            long total = connection.getContentLength();
            long bytesRead = 0;
            long lastProgress = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                for (int n; (n = in.read(buffer)) != -1; ) {
                    if (cancelled) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    bytesRead += n;
                    long now = System.currentTimeMillis();
                    // lastProgress starts at 0, so the first chunk always broadcasts; after that
                    // at most once per 250 ms.
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = now;
                        broadcast(progress(request, bytesRead, total));
                    }
                }
            }
            if (cancelled) {
                file.delete();
                broadcast(result(request, "CANCELLED"));
            }
            else {
                // Total set to the bytes read, so a receiver sees the download complete even when
                // the length was unknown.
                broadcast(progress(request, bytesRead, bytesRead));
                broadcast(result(request, "DOWNLOADED"));
            }
        }
        catch (IOException | RuntimeException e) {
            // Also deletes whatever file already sat at the path when the request fails before
            // writing.
            file.delete();
            String message = e.getMessage() != null ? e.getMessage() : e.toString();
            broadcast(result(request, "ERROR").putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message));
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static Intent progress(
        Intent request,
        long bytesRead,
        long total
    )
    {
        return result(request, "PROGRESS")
            .putExtra(EXTRA_PROGRESS_BYTES, bytesRead)
            .putExtra(EXTRA_TOTAL_BYTES, total);
    }

    private static Intent result(
        Intent request,
        String event
    )
    {
        // Copies every request extra, so receivers read back what they sent.
        return new Intent(BROADCAST_PREFIX + event).putExtras(request);
    }
}

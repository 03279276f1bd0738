/*
 * Streams one URL into a file on the job thread, and checks the target, the HTTP status and the
 * content type before writing any byte. The read loop checks the job's ended flag on each round,
 * so a CANCELLED from onDestroy stops the copy, and the final end decides whether the written file
 * is kept.
 */
package com.zenratra.off;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI over HTTP or HTTPS into TO_PATH: DOWNLOADING, PROGRESS as data arrives, then
 * DOWNLOADED, or ERROR with ERROR_MESSAGE; a partial file is removed.
 */
public class FileDownloader extends BackgroundService {
    /**
     * The least time between two PROGRESS broadcasts of a download.
     */
    private static final long PROGRESS_INTERVAL_MS = 250;

    public FileDownloader() {
        super(false);
    }

    @Override
    void run(Job job) throws Exception {
        Intent intent = job.intent;
        // Sent before any check, so even a job that fails at once has broadcast DOWNLOADING first.
        send(job, "DOWNLOADING", null);
        File file = new File(intent.getStringExtra("com.zenratra.off.extra.TO_PATH"));
        // Without OVERWRITE, an existing file fails the job before any connection is opened.
        if (file.exists() && !intent.getBooleanExtra("com.zenratra.off.extra.OVERWRITE", false)) {
            fail(job, "File already exists: " + file);
            return;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(intent.getStringExtra("com.zenratra.off.extra.FROM_URI")).openConnection();
        try {
            String accept = intent.getStringExtra("com.zenratra.off.extra.ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            // getResponseCode sends the request; a connection failure throws here and fails the
            // job through BackgroundService.
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                fail(job, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.zenratra.off.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared: text/html; charset=utf-8 becomes text/html. List
            // entries are matched exactly as given, so they must be lower case to match.
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                fail(job, "Unacceptable content type: " + type);
                return;
            }
            // -1 when the server sends no length; it goes out unchanged as TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long bytes = 0;
            // Starting at 0 means the first chunk always sends a PROGRESS broadcast.
            long lastProgress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // The ended check comes before each read, so a cancelled job stops without reading
                // again.
                for (int n; !job.isEnded() && (n = in.read(buffer)) >= 0; ) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
                        lastProgress = now;
                        send(job, "PROGRESS", new Intent()
                                .putExtra("com.zenratra.off.extra.PROGRESS_BYTES", bytes)
                                .putExtra("com.zenratra.off.extra.TOTAL_BYTES", total));
                    }
                }
            } catch (IOException e) {
                // Only an IOException removes the partial file here, and it is rethrown so the job
                // fails with its message.
                file.delete();
                throw e;
            }
            // A download cancelled meanwhile leaves no file behind.
            if (!end(job, "DOWNLOADED", null)) file.delete();
        } finally {
            // Runs on every path out, including the early fails and exceptions.
            connection.disconnect();
        }
    }
}

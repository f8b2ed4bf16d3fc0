/*
 * onHandleIntent decides whether to fetch, calls download, and turns the outcome into one of the
 * broadcasts built by reply, all carrying FROM_URI and TO_PATH. download reports a refused answer
 * as a returned message and a failure as IOException. The caller sends ERROR for both, but deletes
 * the target only after the exception. A file kept because it already exists gets DOWNLOADED with
 * no DOWNLOADING before it.
 */
package com.velsatix.zackknightbomdiggy;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

/**
 * Downloads the file at FROM_URI over HTTP(S) to TO_PATH, one intent at a time off the main
 * thread. It broadcasts DOWNLOADING when it starts, then DOWNLOADED (with AUTOPLAY passed
 * through), or ERROR with ERROR_MESSAGE for an HTTP error, a refused MIME type or an I/O failure.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.velsatix.zackknightbomdiggy.extra.";

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        final String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        final File target = new File(toPath);
        // Null means success, and it stays null when the download is skipped.
        String errorMessage = null;
        // Without OVERWRITE, a file already at TO_PATH is kept and counts as downloaded.
        if (intent.getBooleanExtra(EXTRA + "OVERWRITE", false) || !target.exists()) {
            sendBroadcast(reply("DOWNLOADING", fromUri, toPath));
            try {
                // A refused answer returns before the output file is opened, so with OVERWRITE an
                // older file at TO_PATH is left as it was. An IOException instead leads to the
                // delete, even when it came before any byte was written.
                errorMessage = download(fromUri, target, intent.getStringExtra(EXTRA + "ACCEPT_HEADER"),
                        intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES"));
            } catch (IOException e) {
                // no partial file is left behind
                target.delete();
                errorMessage = e.toString();
            }
        }
        final Intent result;
        if (errorMessage == null) {
            result = reply("DOWNLOADED", fromUri, toPath);
            // AUTOPLAY is copied from the request, false when absent, and is not otherwise used
            // here.
            result.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        } else {
            result = reply("ERROR", fromUri, toPath);
            result.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
        }
        sendBroadcast(result);
    }

    /**
     * Returns null when the file is written, or why the answer was refused.
     */
    private static String download(final String argFromUri, final File argTarget, final String argAcceptHeader,
            final List<String> argUnacceptableMimeTypes) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(argFromUri).openConnection();
        try {
            connection.setRequestProperty("Accept", argAcceptHeader);
            // getResponseCode sends the request and reads the status; it throws IOException when
            // no connection can be made.
            final int responseCode = connection.getResponseCode();
            // Only 200 is accepted; for example, a 404 gives "HTTP 404 for " followed by the
            // address.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                return "HTTP " + responseCode + " for " + argFromUri;
            }
            // The content type may carry parameters, as in "text/html; charset=utf-8".
            final String contentType = connection.getContentType();
            // Example: "Audio/MPEG; charset=x" becomes "audio/mpeg", so list entries must be
            // lowercase and without parameters to match.
            final String mimeType = (contentType == null) ? "" : contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
            if (argUnacceptableMimeTypes.contains(mimeType)) {
                return "Unacceptable MIME type " + mimeType + " for " + argFromUri;
            }
            // The target is created or truncated only here; try-with-resources closes both streams
            // even when copying fails.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(argTarget)) {
                final byte[] buffer = new byte[8192];
                // read returns -1 at the end of the body; each shorter count writes only the bytes
                // read.
                for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
                    out.write(buffer, 0, count);
                }
            }
            return null;
        } finally {
            connection.disconnect();
        }
    }

    private static Intent reply(final String argAction, final String argFromUri, final String argToPath) {
        final Intent reply = new Intent("com.velsatix.zackknightbomdiggy.FileDownloader.broadcast." + argAction);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA + "FROM_URI", argFromUri);
        reply.putExtra(EXTRA + "TO_PATH", argToPath);
        return reply;
    }
}

/*
 * Downloads on the worker thread: it replies DOWNLOADING, opens FROM_URI, and rejects a non-2xx
 * status or a media type listed in UNACCEPTABLE_MIME_TYPES. It then copies the body into TO_PATH
 * with a PROGRESS reply per buffer and ends with DOWNLOADED, CANCELLED or ERROR. A file it started
 * writing is deleted on cancel or error.
 */
package soldevo.xxxtentacionmusic.xxxtentacion;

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
 * Downloads FROM_URI to TO_PATH over HTTP(S), writing over a file that is already there.
 */
public class FileDownloader extends CacheWorkerService {
    public FileDownloader() {
        super("FileDownloader", false);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null) {
            return;
        }
        send(reply(request, "DOWNLOADING"));
        File file = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        boolean writing = false;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Integer division keeps only 200 to 299: 404 gives 4, and the reply is an ERROR whose
            // message is "HTTP 404" plus the server's text.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            List<String> rejected = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && rejected != null
                    && rejected.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable content type " + type);
            }
            // -1 when the server gives no length; it is sent as TOTAL_BYTES unchanged.
            long totalBytes = connection.getContentLengthLong();
            long progressBytes = 0;
            // Set just before the file is opened, so an error before then leaves a file already at
            // TO_PATH in place.
            writing = true;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[64 * 1024];
                int count;
                // Checked once per buffer; a read that is already blocked is not interrupted by a
                // cancel.
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    send(reply(request, "PROGRESS")
                            .putExtra(EXTRA + "PROGRESS_BYTES", progressBytes)
                            .putExtra(EXTRA + "TOTAL_BYTES", totalBytes));
                }
            }
            if (cancelled) {
                file.delete();
                send(reply(request, "CANCELLED"));
            } else {
                send(reply(request, "DOWNLOADED"));
            }
        } catch (IOException e) {
            if (writing) {
                file.delete();
            }
            send(reply(request, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}

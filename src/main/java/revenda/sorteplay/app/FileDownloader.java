/*
 * Streams the body of a GET request into the given file in 8 KB chunks; any IOException is logged
 * and swallowed, so the caller cannot tell from the call whether the file was fully written.
 */
package revenda.sorteplay.app;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Saves the body of an HTTP GET into a file. */
public class FileDownloader {

    public static void downloadFile(String fileUrl, File file) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(fileUrl).openConnection();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                // read returns -1 at end of stream, which ends the loop.
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } finally {
                // Runs after try-with-resources has closed both streams, so the connection is
                // released even when reading or writing fails.
                connection.disconnect();
            }
        } catch (IOException e) {
            Log.w("PrinterSample", "Download falhou: " + e);
        }
    }
}

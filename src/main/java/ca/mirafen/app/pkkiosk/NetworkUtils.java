/*
 * Performs an HTTP GET on a URL and returns the whole response body as a UTF-8 string,
 * disconnecting afterward.
 */
package ca.mirafen.app.pkkiosk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkUtils {

    /** The body of a GET of url. */
    public static String makeHTTPRequest(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at the end of the stream; with a non-empty buffer it does not return
            // 0, so the loop ends only there.
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            // Bytes are gathered first and decoded once, so a multibyte UTF-8 character split
            // across two reads stays intact.
            return body.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}

package unnamed;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Sends a GET request and reads the answer to its end, for servers that only
 * need to be told something (a status report); the answer is not kept and
 * failures are ignored.
 */
public final class HttpGetter {

    private final String url;
    private final String version;

    /**
     * @param url the URL to get
     * @param version the installer version, sent in the x-nnapi-version header
     */
    public HttpGetter(String url, String version) {
        this.url = url;
        this.version = version;
    }

    public final void fetch() {
        HttpConnection connection = null;
        InputStream in = null;
        try {
            connection = (HttpConnection) Connector.open(url);
            connection.setRequestProperty("x-nnapi-version", version);
            if (connection.getResponseCode() == HttpConnection.HTTP_OK) {
                in = connection.openInputStream();
                byte[] buffer = new byte[256];
                while (in.read(buffer) != -1) {
                }
            }
        } catch (Exception e) {
            // the report is lost
        } finally {
            FileUtil.closeQuietly(in);
            FileUtil.closeQuietly(connection);
        }
    }
}

package unnamed;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.microedition.io.Connection;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;

/**
 * The server stand-in for the tests of the client's web requests, on free ports, reached by the
 * phone's TLS connections (ssl://HOST:443), which go to its plain HTTP port instead.
 */
final class StandInWeb {

    private static int httpPort;
    /** The port of its push server (the phones' notifications enablers connect there). */
    static int pushPort;

    private StandInWeb() {
    }

    /** Starts a stand-in and points the phone at it; returns its --data folder. */
    static synchronized File start() throws Exception {
        PhoneTestSetup.install();
        int[] ports = new int[5];
        for (int i = 0; i < ports.length; i++) {
            ServerSocket s = new ServerSocket(0);
            ports[i] = s.getLocalPort();
            s.close();
        }
        httpPort = ports[0];
        pushPort = ports[4];
        File data = Files.createTempDirectory("server-data").toFile();
        server.StandInServer.main(new String[] { "--http-port", "" + httpPort, "--https-port", "" + ports[1],
                "--chat-port", "" + ports[2], "--sms-port", "" + ports[3], "--push-port", "" + ports[4],
                "--data", data.getPath(), "--bind", "127.0.0.1" });
        System.setProperty("lanvedor.host", "127.0.0.1");
        ImplFactory.registerGCF("ssl", new ConnectorAdapter() {
            public Connection open(String name, int mode, boolean timeouts) throws IOException {
                String host = name.substring(name.indexOf("://") + 3, name.lastIndexOf(':'));
                return new org.microemu.cldc.socket.SocketConnection(host, httpPort);
            }
        });
        return data;
    }
}

package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.SocketConnection;

/**
 * A socket connection that is set up before it is opened: its socket options and the
 * bytes to send first are kept until open(). It can reach its host through another
 * address (a relay) given in place of the host's.
 * <p/>
 * The host is looked up with HostLookup when the phone cannot resolve it, and always
 * when HostLookup points all hosts at a machine of its own.
 */
public final class ProxiedSocketConnection implements SocketConnection {
    private static final int OPTION_COUNT = 5;

    private final Url address;
    private final Vector prefixes = new Vector(2);
    private final int[] options = new int[OPTION_COUNT];
    private final boolean[] optionSet = new boolean[OPTION_COUNT];
    private SocketConnection socket = null;
    private OutputStream prefixedOutput = null;

    public ProxiedSocketConnection(String url) throws IOException {
        this(url, null);
    }

    /**
     * @param url the address, as socket://host:port or ssl://host:port
     * @param proxy the address to connect to in place of the host, or null
     */
    public ProxiedSocketConnection(String url, String proxy) throws IOException {
        Url parsed;
        try {
            parsed = new Url(url);
        } catch (RuntimeException e) {
            throw new ConnectionNotFoundException(new StringBuffer("invalid address ").append(url).toString());
        }
        if (parsed.port < 0 || parsed.host.length() == 0) {
            throw new ConnectionNotFoundException(new StringBuffer("invalid address ").append(url).toString());
        }
        address = proxy == null ? parsed : new Url(parsed.scheme, proxy, parsed.port, parsed.path);
    }

    /** Adds bytes to send as soon as the connection is open. */
    public final void addPrefix(byte[] prefix) {
        prefixes.addElement(prefix);
    }

    public final void open() throws IOException {
        if (socket != null) {
            throw new IOException("already open");
        }
        String local = HostLookup.localHost();
        String host = local != null ? local : address.host;
        SocketConnection opened;
        try {
            opened = connect(host);
        } catch (ConnectionNotFoundException e) {
            String fixed = local != null ? null : HostLookup.findHost(address.host, new Random().nextInt());
            if (fixed == null) {
                throw e;
            }
            AppUtils.logEntry(0L, new Object[] { "host not found, trying its fixed address", address.host, fixed });
            opened = connect(fixed);
        }
        try {
            for (byte i = 0; i < OPTION_COUNT; i++) {
                if (optionSet[i]) {
                    opened.setSocketOption(i, options[i]);
                }
            }
            if (prefixes.size() > 0) {
                prefixedOutput = opened.openOutputStream();
                for (int i = 0; i < prefixes.size(); i++) {
                    prefixedOutput.write((byte[]) prefixes.elementAt(i));
                }
                prefixedOutput.flush();
            }
        } catch (IOException e) {
            AppUtils.closeOutput(prefixedOutput);
            AppUtils.closeConnection(opened);
            throw e;
        }
        socket = opened;
    }

    private SocketConnection connect(String host) throws IOException {
        String url = new Url(address.scheme, host, address.port, address.path).toString();
        return (SocketConnection) AppUtils.openConnectionWithTimeouts(url, 3, true);
    }

    private SocketConnection openSocket() throws IOException {
        if (socket == null) {
            throw new IOException("not open");
        }
        return socket;
    }

    public final void setSocketOption(byte option, int value) throws IOException {
        if (option < 0 || option >= OPTION_COUNT) {
            throw new IllegalArgumentException(new StringBuffer("socket option ").append(option).toString());
        }
        options[option] = value;
        optionSet[option] = true;
        if (socket != null) {
            socket.setSocketOption(option, value);
        }
    }

    /** The option's value; before open() the value set, or 0. */
    public final int getSocketOption(byte option) throws IOException {
        if (option < 0 || option >= OPTION_COUNT) {
            throw new IllegalArgumentException(new StringBuffer("socket option ").append(option).toString());
        }
        if (socket != null) {
            return socket.getSocketOption(option);
        }
        return options[option];
    }

    public final String getLocalAddress() throws IOException {
        return openSocket().getLocalAddress();
    }

    public final int getLocalPort() throws IOException {
        return openSocket().getLocalPort();
    }

    public final String getAddress() throws IOException {
        return openSocket().getAddress();
    }

    public final int getPort() throws IOException {
        return openSocket().getPort();
    }

    public final InputStream openInputStream() throws IOException {
        return openSocket().openInputStream();
    }

    public final DataInputStream openDataInputStream() throws IOException {
        return new DataInputStream(openInputStream());
    }

    public final OutputStream openOutputStream() throws IOException {
        SocketConnection open = openSocket();
        if (prefixedOutput != null) {
            OutputStream out = prefixedOutput;
            prefixedOutput = null;
            return out;
        }
        return open.openOutputStream();
    }

    public final DataOutputStream openDataOutputStream() throws IOException {
        return new DataOutputStream(openOutputStream());
    }

    public final void close() throws IOException {
        if (socket != null) {
            socket.close();
        }
    }

    public final String toString() {
        return address.toString();
    }
}

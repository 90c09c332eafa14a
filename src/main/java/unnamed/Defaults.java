package unnamed;

import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;
import com.nokia.mid.s40.io.LocalMessageProtocolConnection;
import com.nokia.mid.s40.io.LocalMessageProtocolMessage;

import java.io.IOException;

/**
 * Client of the phone's image scaler ("sapi scaler"), a local message service
 * that reads a picture, scales and re-encodes it, writes the result to a file
 * of its own and answers with that file's path. Every request gets an id (a
 * byte) that comes back with its answer.
 *
 * Messages, in the Conv-BEB encoding, are "event" structures with a "name":
 * the client first sends "ProtocolVersion" (versions); the scaler's answer
 * of the same name means it takes requests. A request is "Scale" (trans_id,
 * mode: "percent", "fit" or "compress", src, a, b, quality, format); its
 * answer is "Scale" (trans_id, status "ok" or "error", result: the path or
 * the error). "Status" (text) tells about the scaler's work.
 */
public final class Defaults implements Runnable {

    /** Output format of profile photos. */
    public static final String photoTypeTag = "jpeg";

    /** Output format of pictures to send. */
    public static final String outputFormat = "jpeg";

    /** Output format of thumbnails. */
    public static final String previewFormat = "png";

    /** Error of a picture too big to decode at once: it can be asked for smaller. */
    public static final String retryableError = "ImageTooLarge";

    /** Errors of a picture the scaler could not read or write. */
    public static final String errorMarkerOne = "DecodeFailed";
    public static final String errorMarkerTwo = "EncodeFailed";

    private static final String SERVICE = "localmsg://nokia.image-scaler";
    private static final String VERSION = "1.0";
    private static final String CODEC = "Conv-BEB";

    private final ScalerListener scalerListener;
    private final ScaleListener scaleListener;
    private LocalMessageProtocolConnection connection;
    private byte nextId = 1;

    public Defaults(ScalerListener listener) {
        this.scalerListener = listener;
        this.scaleListener = null;
    }

    public Defaults(ScaleListener listener) {
        this.scalerListener = null;
        this.scaleListener = listener;
    }

    /** Opens the connection and asks for the protocol; the listener is told when it is ready. */
    public final void connect() throws IOException {
        LocalMessageProtocolConnection opened = LocalMessageConnections.openConnection(SERVICE);
        synchronized (this) {
            this.connection = opened;
        }
        DataEncoder encoder = new DataEncoder(CODEC);
        encoder.putStart(14, "event");
        encoder.put(13, "name", "ProtocolVersion");
        encoder.put(10, "versions", VERSION);
        encoder.putEnd(14, "event");
        byte[] data = encoder.getData();
        opened.send(data, 0, data.length);
        new Thread(this).start();
    }

    /** Closes the connection; answers still to come are dropped. */
    public final void disconnect() {
        LocalMessageProtocolConnection old;
        synchronized (this) {
            old = this.connection;
            this.connection = null;
        }
        LocalMessageConnections.closeConnection(old);
    }

    /** Closes the connection; the requests made are given up. */
    public final void cancel() {
        disconnect();
    }

    /** Re-encodes the picture at the given percent of its size. */
    public final int sendImageById(String path, int percent, int quality, String format) {
        return send("percent", path, percent, percent, quality, format);
    }

    /** Scales the picture to fit width x height. */
    public final int sendImageSized(String path, int width, int height, int quality, String format) {
        return send("fit", path, width, height, quality, format);
    }

    /** Scales the picture to fit width x height, at the scaler's own quality. */
    public final byte requestFit(String path, int width, int height, String format) {
        return send("fit", path, width, height, -1, format);
    }

    /** Scales the picture to fit width x height. */
    public final byte requestScale(String path, int width, int height, int quality, String format) {
        return send("fit", path, width, height, quality, format);
    }

    /** Re-encodes the picture, starting at the given quality, until it takes at most limitKb. */
    public final byte requestCompress(String path, int limitKb, int quality, String format) {
        return send("compress", path, limitKb, limitKb, quality, format);
    }

    private byte send(String mode, String path, int a, int b, int quality, String format) {
        byte id;
        LocalMessageProtocolConnection current;
        synchronized (this) {
            id = this.nextId++;
            if (this.nextId <= 0) {
                this.nextId = 1;
            }
            current = this.connection;
        }
        try {
            if (current == null) {
                throw new IOException("not connected");
            }
            DataEncoder encoder = new DataEncoder(CODEC);
            encoder.putStart(14, "event");
            encoder.put(13, "name", "Scale");
            encoder.put(2, "trans_id", id);
            encoder.put(13, "mode", mode);
            encoder.put(10, "src", path);
            encoder.put(6, "a", a);
            encoder.put(6, "b", b);
            encoder.put(6, "quality", quality);
            encoder.put(13, "format", format);
            encoder.putEnd(14, "event");
            byte[] data = encoder.getData();
            current.send(data, 0, data.length);
            AppUtils.logEntry(-4412063368718306671L, new Object[]{new StringBuffer().append(id).toString(), mode, new StringBuffer().append(a).append('x').append(b).toString(), path});
        } catch (IOException e) {
            AppUtils.logEntry(8250137305066512361L, new Object[]{new StringBuffer().append(e).toString()});
            // told after the caller has filed the request under its id
            final byte failedId = id;
            final String error = e.toString();
            new Thread(new Runnable() {
                public void run() {
                    failed(failedId, error);
                }
            }).start();
        }
        return id;
    }

    /** Reads the scaler's messages until the connection is closed. */
    public final void run() {
        LocalMessageProtocolConnection current;
        synchronized (this) {
            current = this.connection;
        }
        if (current == null) {
            return;
        }
        LocalMessageProtocolMessage message = current.newMessage(null);
        while (true) {
            try {
                current.receive(message);
            } catch (IOException e) {
                synchronized (this) {
                    if (this.connection != current) {
                        return;
                    }
                }
                AppUtils.logEntry(2036411587474683013L, new Object[]{new StringBuffer().append(e).toString()});
                disconnect();
                return;
            }
            try {
                handle(new DataDecoder(CODEC, message.getData(), 0, message.getLength()));
            } catch (IOException e) {
                AppUtils.logEntry(-6935547401181347326L, new Object[]{new StringBuffer().append(e).toString()});
            }
        }
    }

    private void handle(DataDecoder decoder) throws IOException {
        decoder.getStart(14);
        String name = decoder.getString(13);
        if ("ProtocolVersion".equalsIgnoreCase(name)) {
            if (this.scalerListener != null) {
                this.scalerListener.flushQueue();
            } else {
                this.scaleListener.process();
            }
        } else if ("Status".equalsIgnoreCase(name)) {
            String text = decoder.getString(10);
            if (this.scalerListener != null) {
                this.scalerListener.onStatus(text);
            } else {
                this.scaleListener.onStatus(text);
            }
        } else if ("Scale".equalsIgnoreCase(name)) {
            byte id = (byte) decoder.getInteger(2);
            String status = decoder.getString(13);
            String result = decoder.getString(10);
            if ("ok".equalsIgnoreCase(status)) {
                if (this.scalerListener != null) {
                    this.scalerListener.onResponse(id, result);
                } else {
                    this.scaleListener.onFetched(id, result);
                }
            } else {
                failed(id, result);
            }
        }
    }

    private void failed(byte id, String error) {
        if (this.scalerListener != null) {
            this.scalerListener.onError(id, error);
        } else {
            this.scaleListener.onFailure(id, error);
        }
    }
}

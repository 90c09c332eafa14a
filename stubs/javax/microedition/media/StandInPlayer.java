/* Part of the stand-in for JSR-135's javax.microedition.media (see Manager): the phone's players, microphone and camera, which MicroEmulator 2.0.4 lacks. A clip is read when the player is realized and its duration taken from its data (AMR frames, WAV data, the Ogg granule position, the MP4 movie header); it plays silently on the system clock, with no picture (a blank video area), and ends with END_OF_MEDIA. The microphone (RecordControl) records the time between startRecord and stopRecord as AMR silence frames; the camera (VideoControl) snapshots a plain grey picture. Not a JSR-135 class. */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.media.control.RecordControl;
import javax.microedition.media.control.VideoControl;

final class StandInPlayer implements Player, RecordControl, VideoControl, Runnable {

    /** The bytes of AMR-NB frames by frame type (with the frame's header byte); 1 for NO_DATA (type 15). */
    private static final int[] AMR_FRAME = {13, 14, 16, 18, 20, 21, 27, 32, 6, 1, 1, 1, 1, 1, 1, 1};

    private final String type;
    private final boolean capture;
    private InputStream source;
    private final Vector listeners = new Vector();
    private int state = UNREALIZED;
    private long duration = TIME_UNKNOWN;
    private long mediaTime;
    private long startedAt;
    private int loops = 1;
    private OutputStream recordStream;
    private boolean recording;
    private long recordedMs;
    private long tallySince;
    private int width = 640;
    private int height = 480;

    /** source null: a capture device, the microphone (audio/amr) or the camera (image/jpeg). */
    StandInPlayer(InputStream source, String type) {
        this.source = source;
        this.type = type;
        this.capture = source == null;
    }

    public synchronized void realize() throws MediaException {
        if (this.state != UNREALIZED) {
            return;
        }
        if (this.source != null) {
            try {
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = this.source.read(buffer)) != -1; ) {
                    data.write(buffer, 0, n);
                }
                this.source.close();
                this.duration = durationOf(data.toByteArray());
            } catch (IOException e) {
                throw new MediaException(e.toString());
            }
            this.source = null;
        }
        this.state = REALIZED;
    }

    public synchronized void prefetch() throws MediaException {
        realize();
        this.state = Math.max(this.state, PREFETCHED);
    }

    public void start() throws MediaException {
        synchronized (this) {
            prefetch();
            if (this.state == STARTED) {
                return;
            }
            tally();
            this.state = STARTED;
            this.startedAt = System.currentTimeMillis();
            if (this.duration != TIME_UNKNOWN) {
                new Thread(this, "player clock").start();
            }
        }
        tell(PlayerListener.STARTED, new Long(getMediaTime()));
    }

    public void stop() throws MediaException {
        synchronized (this) {
            if (this.state != STARTED) {
                return;
            }
            tally();
            this.mediaTime = getMediaTime();
            this.state = PREFETCHED;
            notifyAll();
        }
        tell(PlayerListener.STOPPED, new Long(this.mediaTime));
    }

    public synchronized void deallocate() {
        if (this.state == STARTED) {
            this.mediaTime = getMediaTime();
        }
        this.state = Math.min(this.state, REALIZED);
        notifyAll();
    }

    public void close() {
        synchronized (this) {
            if (this.state == CLOSED) {
                return;
            }
            this.state = CLOSED;
            notifyAll();
        }
        tell(PlayerListener.CLOSED, null);
    }

    public synchronized long setMediaTime(long now) throws MediaException {
        this.mediaTime = Math.max(0L, this.duration == TIME_UNKNOWN ? now : Math.min(now, this.duration));
        this.startedAt = System.currentTimeMillis();
        notifyAll();
        return this.mediaTime;
    }

    public synchronized long getMediaTime() {
        if (this.state != STARTED) {
            return this.state == CLOSED ? TIME_UNKNOWN : this.mediaTime;
        }
        long now = this.mediaTime + (System.currentTimeMillis() - this.startedAt) * 1000L;
        return this.duration == TIME_UNKNOWN ? now : Math.min(now, this.duration);
    }

    public synchronized int getState() {
        return this.state;
    }

    public synchronized long getDuration() {
        return this.duration;
    }

    public String getContentType() {
        return this.type;
    }

    public synchronized void setLoopCount(int count) {
        this.loops = count;
    }

    public void addPlayerListener(PlayerListener listener) {
        this.listeners.addElement(listener);
    }

    public void removePlayerListener(PlayerListener listener) {
        this.listeners.removeElement(listener);
    }

    /** RecordControl for the microphone, VideoControl for the camera. */
    public Control getControl(String name) {
        name = name.substring(name.lastIndexOf('.') + 1);
        if (this.capture && (name.equals("RecordControl") && this.type.equals("audio/amr")
                || name.equals("VideoControl") && this.type.equals("image/jpeg"))) {
            return this;
        }
        return null;
    }

    public Control[] getControls() {
        Control control = getControl(this.type.equals("audio/amr") ? "RecordControl" : "VideoControl");
        return control == null ? new Control[0] : new Control[] {control};
    }

    /** The clock: ends the clip (or plays it again while loops are left) when its time is up. */
    public void run() {
        while (true) {
            synchronized (this) {
                long left = (this.duration - getMediaTime()) / 1000L;
                if (this.state != STARTED) {
                    return;
                }
                if (left > 0) {
                    try {
                        wait(left);
                    } catch (InterruptedException e) {
                        return;
                    }
                    continue;
                }
                if (this.loops != 1) {
                    this.loops = Math.max(-1, this.loops - 1);
                    this.mediaTime = 0L;
                    this.startedAt = System.currentTimeMillis();
                    continue;
                }
                this.mediaTime = this.duration;
                this.state = PREFETCHED;
            }
            tell(PlayerListener.END_OF_MEDIA, new Long(this.duration));
            return;
        }
    }

    private void tell(String event, Object data) {
        Vector copy = (Vector) this.listeners.clone();
        for (int i = 0; i < copy.size(); i++) {
            ((PlayerListener) copy.elementAt(i)).playerUpdate(this, event, data);
        }
    }

    /** The duration in microseconds of a clip of this.type, read from its data. */
    private long durationOf(byte[] data) {
        if (this.type.equals("audio/amr")) {
            long frames = 0;
            for (int i = 6; i < data.length; i += AMR_FRAME[(data[i] >> 3) & 15]) {
                frames++;
            }
            return frames * 20000L;
        } else if (this.type.equals("audio/x-wav")) {
            long bytesPerSecond = data.length < 44 ? 0 : number(data, 28, 4);
            return bytesPerSecond == 0 ? 0 : (data.length - 44) * 1000000L / bytesPerSecond;
        } else if (this.type.equals("audio/ogg")) {
            int page = new String(data, 0).lastIndexOf("OggS");
            return page < 0 || page + 14 > data.length ? 0 : number(data, page + 6, 8) * 1000000L / 48000L;
        }
        int movie = new String(data, 0).indexOf("mvhd");
        if (movie < 0 || movie + 36 > data.length) {
            return 0;
        }
        int at = data[movie + 4] == 1 ? movie + 24 : movie + 16;
        long scale = bigEndian(data, at, 4);
        return scale == 0 ? 0 : bigEndian(data, at + 4, data[movie + 4] == 1 ? 8 : 4) * 1000000L / scale;
    }

    private static long number(byte[] data, int at, int length) {
        long value = 0;
        for (int i = length - 1; i >= 0; i--) {
            value = value << 8 | (data[at + i] & 0xFF);
        }
        return value;
    }

    private static long bigEndian(byte[] data, int at, int length) {
        long value = 0;
        for (int i = 0; i < length; i++) {
            value = value << 8 | (data[at + i] & 0xFF);
        }
        return value;
    }

    // --- RecordControl: the time recorded while the player runs ---

    /** Adds the time since the last change to the recording, if it was recording and running. */
    private synchronized void tally() {
        long now = System.currentTimeMillis();
        if (this.recording && this.state == STARTED) {
            this.recordedMs += now - this.tallySince;
        }
        this.tallySince = now;
    }

    public synchronized void setRecordStream(OutputStream stream) {
        this.recordStream = stream;
        this.recordedMs = 0L;
    }

    public synchronized void startRecord() {
        tally();
        this.recording = true;
    }

    public synchronized void stopRecord() {
        tally();
        this.recording = false;
    }

    /** Writes the recording: the AMR file header and a NO_DATA frame (silence) for each 20 ms. */
    public synchronized void commit() throws IOException {
        stopRecord();
        byte[] amr = new byte[6 + (int) (this.recordedMs / 20L)];
        System.arraycopy("#!AMR\n".getBytes("ISO-8859-1"), 0, amr, 0, 6);
        java.util.Arrays.fill(amr, 6, amr.length, (byte) 0x7C);
        this.recordStream.write(amr);
        this.recordStream.flush();
        this.recordStream = null;
    }

    // --- VideoControl: the camera's picture ---

    public Object initDisplayMode(int mode, Object arg) {
        return null;
    }

    public void setDisplayLocation(int x, int y) {
    }

    public synchronized void setDisplaySize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setVisible(boolean visible) {
    }

    /** A plain grey picture of the display's size, as JPEG (or PNG when imageType names it). */
    public synchronized byte[] getSnapshot(String imageType) throws MediaException {
        java.awt.image.BufferedImage picture = new java.awt.image.BufferedImage(this.width, this.height,
                java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = picture.getGraphics();
        g.setColor(java.awt.Color.GRAY);
        g.fillRect(0, 0, this.width, this.height);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            javax.imageio.ImageIO.write(picture, imageType != null && imageType.indexOf("png") >= 0 ? "png" : "jpg", out);
        } catch (IOException e) {
            throw new MediaException(e.toString());
        }
        return out.toByteArray();
    }
}

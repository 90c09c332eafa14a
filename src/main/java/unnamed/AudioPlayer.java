package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.file.FileConnection;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.RecordControl;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays an audio or video clip, or records a voice note (AMR) from the
 * microphone, and tells its {@link PlayerListener} the state and progress.
 * States: 0 stopped, 1 playing or recording, 2 paused, 3 loading.
 */
public final class AudioPlayer implements javax.microedition.media.PlayerListener, Runnable {

    public static final int STATE_STOPPED = 0;
    public static final int STATE_RUNNING = 1;
    public static final int STATE_PAUSED = 2;
    public static final int STATE_LOADING = 3;

    private static final String CAPTURE_LOCATOR = "capture://audio?encoding=amr";

    private final PlayerListener listener;
    private final long maxRecordMs;
    private final Object lock = new Object();
    private Player player;
    private String url;
    private int state = STATE_STOPPED;
    private RecordControl recorder;
    private FileConnection recordFile;
    private OutputStream recordStream;
    private String recordPath;
    private long recordedMs;
    private long runningSince;
    private Thread ticker;

    /**
     * @param listener    told of state changes and progress
     * @param maxRecordMs longest recording in milliseconds, 0 for no limit
     */
    public AudioPlayer(PlayerListener listener, long maxRecordMs) {
        this.listener = listener;
        this.maxRecordMs = maxRecordMs;
    }

    public final int getState() {
        return this.state;
    }

    public final boolean isStarted() {
        return this.state == STATE_RUNNING || this.state == STATE_PAUSED;
    }

    /**
     * Opens the clip at url. Opus voice notes go through {@link PlayerFactory}.
     *
     * @param duration  the clip's duration in seconds as the message gives it
     * @param autoStart true to start playing once opened
     */
    public final void open(String url, int duration, boolean autoStart) throws PlayerException {
        release();
        setState(STATE_LOADING);
        Player opened = null;
        try {
            if (PlayerFactory.isOpusFile(url)) {
                opened = PlayerFactory.openPlayer(url, duration, null, "audio player");
            } else {
                opened = Manager.createPlayer(url);
            }
            if (opened == null) {
                throw new PlayerException(PlayerException.OPEN_FAILED, LangResources.getString(288));
            }
            opened.addPlayerListener(this);
            opened.realize();
        } catch (IOException e) {
            AppUtils.logEntry(-6214853771190440121L, new Object[]{new StringBuffer().append(e).toString()});
            closeQuietly(opened);
            setState(STATE_STOPPED);
            throw new PlayerException(PlayerException.OPEN_FAILED, LangResources.getString(288));
        } catch (MediaException e) {
            AppUtils.logEntry(-6214853771190440121L, new Object[]{new StringBuffer().append(e).toString()});
            closeQuietly(opened);
            setState(STATE_STOPPED);
            throw new PlayerException(PlayerException.DEVICE_BUSY, e.getMessage());
        } catch (PlayerException e) {
            setState(STATE_STOPPED);
            throw e;
        }
        synchronized (this.lock) {
            this.player = opened;
            this.url = url;
        }
        setState(STATE_STOPPED);
        this.listener.refresh();
        if (autoStart) {
            startPlayback(url, duration);
        }
    }

    public final void prefetch() throws PlayerException {
        try {
            if (this.player != null) {
                this.player.prefetch();
            }
        } catch (MediaException e) {
            throw new PlayerException(PlayerException.DEVICE_BUSY, e.getMessage());
        }
    }

    /** The clip's duration in milliseconds, or -1 if not known. */
    public final long getDuration() {
        if (this.recorder != null) {
            return this.maxRecordMs;
        }
        Player current = this.player;
        if (current == null) {
            return -1L;
        }
        long micros = current.getDuration();
        return micros == Player.TIME_UNKNOWN ? -1L : micros / 1000L;
    }

    /** The volume from 0 to 100. */
    public final int getVolume() {
        VolumeControl control = getVolumeControl();
        return control == null ? 0 : control.getLevel();
    }

    /** Changes the volume by delta, within 0 to 100. */
    public final void adjustVolume(int delta) throws PlayerException {
        VolumeControl control = getVolumeControl();
        if (control == null) {
            throw new PlayerException(PlayerException.CONTROL_FAILED, LangResources.getString(288));
        }
        control.setLevel(Math.max(0, Math.min(100, control.getLevel() + delta)));
    }

    /** Plays the clip at url from its start, opening it first if needed. */
    public final void startPlayback(String url, int duration) throws PlayerException {
        if (this.player == null || this.recorder != null || AppUtils.stringsDiffer(url, this.url)) {
            open(url, duration, false);
        }
        try {
            this.player.setMediaTime(0L);
            this.player.start();
        } catch (MediaException e) {
            throw new PlayerException(PlayerException.DEVICE_BUSY, e.getMessage());
        }
        setState(STATE_RUNNING);
    }

    /** Opens the microphone for {@link #record(String)}. */
    public final void prepareRecorder() throws PlayerException {
        release();
        Player capture = null;
        try {
            capture = Manager.createPlayer(CAPTURE_LOCATOR);
            if (capture == null) {
                throw new PlayerException(PlayerException.OPEN_FAILED, LangResources.getString(288));
            }
            capture.addPlayerListener(this);
            capture.realize();
            RecordControl control = (RecordControl) capture.getControl("RecordControl");
            if (control == null) {
                throw new PlayerException(PlayerException.OPEN_FAILED, LangResources.getString(288));
            }
            synchronized (this.lock) {
                this.player = capture;
                this.recorder = control;
                this.url = CAPTURE_LOCATOR;
            }
        } catch (IOException e) {
            closeQuietly(capture);
            throw new PlayerException(PlayerException.OPEN_FAILED, e.toString());
        } catch (MediaException e) {
            closeQuietly(capture);
            throw new PlayerException(PlayerException.DEVICE_BUSY, e.getMessage());
        } catch (PlayerException e) {
            closeQuietly(capture);
            throw e;
        }
    }

    /** Records into the file at path until stopped or the time limit is reached. */
    public final void record(String path) throws PlayerException {
        if (this.recorder == null) {
            prepareRecorder();
        }
        try {
            this.recordFile = AppUtils.openFileForWrite(path);
            this.recordStream = this.recordFile.openOutputStream();
            this.recordPath = path;
            this.recordedMs = 0L;
            this.recorder.setRecordStream(this.recordStream);
            this.recorder.startRecord();
            this.player.start();
        } catch (IOException e) {
            closeRecording();
            throw new PlayerException(PlayerException.OPEN_FAILED, e.toString());
        } catch (MediaException e) {
            closeRecording();
            throw new PlayerException(PlayerException.DEVICE_BUSY, e.getMessage());
        }
        setState(STATE_RUNNING);
    }

    public final void pause() throws PlayerException {
        if (this.state != STATE_RUNNING) {
            return;
        }
        try {
            if (this.recorder != null) {
                this.recorder.stopRecord();
            }
            this.player.stop();
        } catch (MediaException e) {
            throw new PlayerException(PlayerException.CONTROL_FAILED, e.getMessage());
        }
        setState(STATE_PAUSED);
    }

    public final void resume() throws PlayerException {
        if (this.state != STATE_PAUSED) {
            return;
        }
        try {
            if (this.recorder != null) {
                this.recorder.startRecord();
            }
            this.player.start();
        } catch (MediaException e) {
            throw new PlayerException(PlayerException.CONTROL_FAILED, e.getMessage());
        }
        setState(STATE_RUNNING);
    }

    /** Stops playing (back to the start) or ends and hands over the recording. */
    public final void stop() throws PlayerException {
        if (this.player == null) {
            return;
        }
        if (this.recorder != null) {
            finishRecording();
            return;
        }
        try {
            this.player.stop();
            this.player.setMediaTime(0L);
        } catch (MediaException e) {
            throw new PlayerException(PlayerException.CONTROL_FAILED, e.getMessage());
        }
        setState(STATE_STOPPED);
    }

    private void finishRecording() throws PlayerException {
        boolean recorded = this.recordPath != null && this.state != STATE_STOPPED;
        String path = this.recordPath;
        long size = 0L;
        try {
            if (recorded) {
                this.recorder.stopRecord();
                this.recorder.commit();
                this.recordStream.flush();
                size = this.recordFile.fileSize();
            }
        } catch (IOException e) {
            recorded = false;
            throw new PlayerException(PlayerException.CONTROL_FAILED, e.toString());
        } finally {
            closeRecording();
            release();
            setState(STATE_STOPPED);
            if (recorded) {
                this.listener.onMediaBuffer(path, size, size);
            }
        }
    }

    private void closeRecording() {
        AppUtils.closeOutput(this.recordStream);
        AppUtils.closeConnection(this.recordFile);
        this.recordStream = null;
        this.recordFile = null;
        this.recordPath = null;
    }

    /** Closes the clip or the microphone. */
    private void release() {
        Player old;
        synchronized (this.lock) {
            old = this.player;
            this.player = null;
            this.recorder = null;
            this.url = null;
        }
        closeQuietly(old);
    }

    private void closeQuietly(Player p) {
        if (p != null) {
            p.removePlayerListener(this);
            p.close();
        }
    }

    private VolumeControl getVolumeControl() {
        Player current = this.player;
        return current == null ? null : (VolumeControl) current.getControl("VolumeControl");
    }

    private long getPosition() {
        if (this.recorder != null) {
            return this.recordedMs + (this.state == STATE_RUNNING ? System.currentTimeMillis() - this.runningSince : 0L);
        }
        Player current = this.player;
        return current == null ? 0L : current.getMediaTime() / 1000L;
    }

    private void setState(int newState) {
        synchronized (this.lock) {
            if (this.state == newState) {
                return;
            }
            if (this.state == STATE_RUNNING && this.recorder != null) {
                this.recordedMs += System.currentTimeMillis() - this.runningSince;
            }
            this.state = newState;
            if (newState == STATE_RUNNING) {
                this.runningSince = System.currentTimeMillis();
                if (this.ticker == null) {
                    this.ticker = new Thread(this);
                    this.ticker.start();
                }
            }
            this.lock.notifyAll();
        }
        this.listener.onPlayerState(this, newState);
    }

    /** Tells the listener the progress twice a second while running; ends a recording at the limit. */
    public final void run() {
        try {
            while (true) {
                synchronized (this.lock) {
                    if (this.state != STATE_RUNNING) {
                        this.ticker = null;
                        return;
                    }
                }
                long position = getPosition();
                long duration = getDuration();
                this.listener.onProgress(this, position, duration < position ? position : duration);
                if (this.recorder != null && this.maxRecordMs > 0L && position >= this.maxRecordMs) {
                    try {
                        stop();
                    } catch (PlayerException e) {
                        AppUtils.logEntry(3391876501846528842L, new Object[]{new StringBuffer().append(e.getMessage()).toString()});
                    }
                    continue;
                }
                synchronized (this.lock) {
                    if (this.state == STATE_RUNNING) {
                        this.lock.wait(500L);
                    }
                }
            }
        } catch (InterruptedException e) {
            synchronized (this.lock) {
                this.ticker = null;
            }
        }
    }

    /** Follows the clip: its end stops the player, an error or loss of the device too. */
    public final void playerUpdate(Player source, String event, Object data) {
        if (source != this.player) {
            return;
        }
        if (event == END_OF_MEDIA) {
            try {
                source.setMediaTime(0L);
            } catch (MediaException e) {
                AppUtils.logEntry(-1547708426473929951L, new Object[]{new StringBuffer().append(e).toString()});
            }
            setState(STATE_STOPPED);
        } else if (event == ERROR || event == DEVICE_UNAVAILABLE || event == CLOSED) {
            setState(STATE_STOPPED);
        } else if (event == DURATION_UPDATED) {
            this.listener.refresh();
        }
    }
}

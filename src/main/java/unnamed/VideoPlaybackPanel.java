/*
 * Panel that plays a media URL through an AudioPlayer, showing its file name, a ProgressTimeBar,
 * volume controls and a status line. Without gestures it shows a volume gauge and hint and puts
 * the play and stop commands on the panel itself. With gestures, an IconControl shows a play, stop
 * or spinner icon that carries the commands. Player state callbacks and refresh re-run
 * updateControls. prepare opens and prefetches the source, play starts or resumes, and errors go
 * to the status label.
 */
package unnamed;

public final class VideoPlaybackPanel extends Container implements CommandListener2, PlayerListener {
	private static final ImageSprite playIcon = new ImageSprite("/565-btn-play.png");
	private static final ImageSprite stopIcon = new ImageSprite("/565-btn-stop.png");
	private AudioPlayer player;
	private LinkTextItem statusLabel;
	private ProgressGauge volumeBar;
	private ImageItem playImage;
	private ImageItem stopImage;
	private final LinkTextItem loadingLabel;
	private final ImageItem idleImage;
	private IconControl controlPad;
	public final String sourceUrl;
	private MenuCommand errorCommand;
	private ProgressTimeBar progressBar;
	/**
	 * The primary flag enables volume keys 1 and 6. The secondary flag, taken from muteAudio,
	 * enables keys 5 and 2.
	 */
	private boolean keyPrimaryEnabled;
	private boolean keySecondaryEnabled;
	private MenuCommand playCommand;
	private MenuCommand stopCommand;
	/**
	 * Passed to both open and startPlayback as the starting position.
	 */
	private final int startOffset;

	public VideoPlaybackPanel(int flags, String url, boolean showDisplay, boolean muteAudio, int offset) {
		// Flag 1 is always added to the caller's flags.
		super(flags | 1, true);
		errorCommand = new MenuCommand(LangResources.getString(211), MenuCommand.PRIORITY_12, 2);
		playCommand = new MenuCommand(LangResources.getString(325), MenuCommand.PRIORITY_8, 1);
		stopCommand = new MenuCommand(LangResources.getString(372), MenuCommand.PRIORITY_8, 1);
		player = new AudioPlayer(this, 0L);
		loadingLabel = new LinkTextItem(new StringBuffer().append(LangResources.getString(181)).append(" ...").toString(), TextUtils2.smallPlainFont, 0x919292);

		sourceUrl = url;
		keyPrimaryEnabled = true;

		keySecondaryEnabled = muteAudio;

		startOffset = offset;
		setListener((CommandListener2) this);

		final String fileName;
		// Takes the text after the last slash, or the whole URL when there is none: a/b/c.amr
		// shows c.amr.
		fileName = sourceUrl.substring(sourceUrl.lastIndexOf('/') + 1);

		LinkTextItem titleLabel;
		(titleLabel = new LinkTextItem(fileName, TextUtils2.smallPlainFont, 0x919292)).setMaxLines(1);
		add(titleLabel);

		// A placeholder maximum of 1 second until prepare reads the real duration.
		progressBar = new ProgressTimeBar(1, 0);
		progressBar.setMargins(10, 4, 0, 0);
		add(progressBar);

		if (!Widget.hasGestures) {
			Container volumeRow;
			(volumeRow = new Container(0L, true)).setMargins(36, 0, 0, 0);
			add(volumeRow);

			Container volumeRow2;
			(volumeRow2 = new Container(4, false)).setMargins(0, 5, 7, 5);
			volumeRow.add(volumeRow2);

			ImageItem volumeDownImage;
			(volumeDownImage = new ImageItem(ImageAssets.volumeDownImage)).setAnchor(36);
			volumeRow2.add(volumeDownImage);

			ImageItem volumeUpImage;
			(volumeUpImage = new ImageItem(ImageAssets.volumeUpImage)).setAnchor(40);
			volumeRow2.add(volumeUpImage);

			volumeBar = new ProgressGauge(100, 0);
			volumeRow.add(volumeBar);

			LinkTextItem volumeHint;
			(volumeHint = new LinkTextItem(LangResources.getString(397), TextUtils2.smallPlainFont, 0x919292)).setMargins(5, 5, 5, 5);
			volumeHint.setAnchor(17);

			add(volumeHint);
			controlPad = null;
			stopImage = null;
			playImage = null;
			// Used by updateControls as the spinner in state 3 on this layout too.
			idleImage = new ImageItem(ImageAssets.smallSpinner);
		} else {
			volumeBar = null;
			controlPad = new IconControl(0, false);
			controlPad.setListener((CommandListener2) this);
			controlPad.setAnchor(17);
			controlPad.setMargins(36, 0, 5, 0);
			add(controlPad);

			playImage = new ImageItem(playIcon);
			playImage.setMargins(0, 20, 0, 20);

			stopImage = new ImageItem(stopIcon);
			stopImage.setMargins(0, 20, 0, 20);

			idleImage = new ImageItem(ImageAssets.smallSpinner);

			idleImage.setMargins(0, 20, 0, 20);
		}
		// Sets up the commands or icon for the player's initial state.
		updateControls();

		statusLabel = new LinkTextItem("", TextUtils2.smallPlainFont);
		statusLabel.setMargins(1, 5, 5, 5);
		add(statusLabel);
		setMargins2(10, 0, 0, 0);
	}

	/**
	 * State 3 shows the spinner. On the panel layout it also removes play and re-adds the spinner
	 * and loading label, so each appears once. State 1 shows stop and swaps play for stop. Every
	 * other state shows play and swaps stop for play. Commands go on the control pad when there is
	 * one, otherwise on the panel.
	 */
	private void updateControls() {
		if (player.getState() == 3) {
			if (controlPad != null) {
				controlPad.removeAll();
				controlPad.add(idleImage);
			} else {
				removeCommand(playCommand);
				remove(idleImage);
				add(idleImage);
				remove(loadingLabel);
				add(loadingLabel);
			}
		} else if (player.getState() == 1) {
			if (controlPad != null) {
				controlPad.removeAll();
				controlPad.add(stopImage);
				controlPad.removeCommand(playCommand);
				controlPad.addCommand(stopCommand);
			} else {
				remove(idleImage);
				remove(loadingLabel);
				removeCommand(playCommand);
				addCommand(stopCommand);
			}
		} else {
			if (controlPad != null) {
				controlPad.removeAll();
				controlPad.add(playImage);
				controlPad.removeCommand(stopCommand);
				controlPad.addCommand(playCommand);
			} else {
				remove(idleImage);
				remove(loadingLabel);
				removeCommand(stopCommand);
				addCommand(playCommand);
			}
		}
		revalidate();
	}

	/**
	 * Opens the source at startOffset, prefetches it, resets the bar, and sets its maximum to the
	 * duration divided by 1000, so 95400 gives 95. On failure the error is shown and false is
	 * returned.
	 */
	public final boolean prepare() {
		try {
			player.open(sourceUrl, startOffset, false);
			player.prefetch();
			progressBar.setValue(0);
			progressBar.setMaxValue((int) (player.getDuration() / 1000L));
			if (volumeBar != null) volumeBar.setValue(player.getVolume());
			return true;
		} catch (PlayerException error) {
			handleError(error);
		}
		return false;
	}

	public final void play() {
		try {
			// States 0 and 3 start playback from the source at startOffset; any other state
			// resumes.
			if (player.getState() == 0 || player.getState() == 3) {
				player.startPlayback(sourceUrl, startOffset);
				progressBar.setValue(0);
			} else {
				player.resume();
			}
		} catch (PlayerException error) {
			handleError(error);
		}
	}

	private void pause() {
		try {
			player.pause();
		} catch (PlayerException error) {
			handleError(error);
		}
	}

	public final void stopPlayback() {
		try {
			// Only a started player is stopped.
			if (player.isStarted()) player.stop();
		} catch (PlayerException error) {
			handleError(error);
		}
	}

	private void handleError(PlayerException error) {
		// Error code 2 also offers errorCommand, whose handler calls sendSimple with 26 and
		// replaces the status text.
		if (error.getErrorCode() == 2) {
			addCommand(errorCommand);
		}
		statusLabel.setText(error.getMessage());
		revalidate();
	}

	public final void refresh() {
		updateControls();
	}

	public final void onPlayerState(AudioPlayer player, int state) {
		// State 0 resets the bar to zero before the controls update.
		if (state == 0) {
			progressBar.setValue(0);
		}
		updateControls();
	}

	public final void onProgress(AudioPlayer player, long position, long duration) {
		// The maximum is reset on every progress call, so a duration reported during playback
		// replaces the one from prepare.
		progressBar.setMaxValue((int) (duration / 1000L));
		progressBar.setValue((int) (position / 1000L));
	}

	public final void onMediaBuffer(String string, long bytesReady, long totalBytes) {
	}

	public final boolean handleCommand(MenuCommand command, Widget item) {
		boolean result = true;
		if (command == stopCommand) {
			// The stop command pauses the player; a later play resumes unless the state is 0 or 3.
			pause();
		} else if (command == playCommand) {
			// Opus files start on a separate PlayStartTask thread; other files play on the calling
			// thread.
			if (PlayerFactory.isOpusFile(sourceUrl)) {
				PlayStartTask playTask;
				(playTask = new PlayStartTask(this, "opus/wav play", 1)).start();
			} else {
				play();
			}
		} else if (command == errorCommand) {
			ChatSessionManager chatSession = ChatSessionManager.getInstance();
			chatSession.sendSimple((byte) 26);
			removeCommand(errorCommand);
			statusLabel.setText(LangResources.getString(90));
			revalidate();
		} else {
			result = false;
		}

		return result;
	}

	/**
	 * Acts only while focused; otherwise, and for other keys, the superclass handles the key. Each
	 * volume key changes the volume by 20. A PlayerException from the change is dropped and the
	 * key still counts as handled.
	 */
	public final boolean handleKey(int key) {
		if (!hasFocus()) return super.handleKey(key);
		try {
			if (key == 1 && keyPrimaryEnabled || key == 5 && keySecondaryEnabled) {
				player.adjustVolume(20);
				if (volumeBar != null) volumeBar.setValue(player.getVolume());
				return true;
			}

			if (key == 6 && keyPrimaryEnabled || key == 2 && keySecondaryEnabled) {
				player.adjustVolume(-20);
				if (volumeBar != null) volumeBar.setValue(player.getVolume());
				return true;
			}

			return super.handleKey(key);


		} catch (PlayerException error) {
			return true;
		}
	}

	/**
	 * Becoming visible clears the status and prepares the source again; hiding shows a status
	 * message.
	 */
	public final void setActive(boolean visible) {
		if (visible) {
			statusLabel.setText("");
			prepare();
		} else {
			statusLabel.setText(LangResources.getString(212));
		}
		revalidate();
	}

}

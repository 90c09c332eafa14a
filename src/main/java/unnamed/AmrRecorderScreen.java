/*
 * Screen that records a voice clip through an AudioPlayer and hands the finished recording to the
 * ChatScreen it was opened from. The constructor builds the menu commands and layout, prepares the
 * recorder, and shows any preparation error in the status label. handleCommand maps each menu
 * command onto a player call. The player's callbacks drive the screen back: state changes re-run
 * updateCommands, progress moves the time bar, and a buffered file is passed to the chat's
 * sendMedia as AMR audio.
 */
package unnamed;

import java.io.IOException;

public final class AmrRecorderScreen extends Screen implements PlayerListener {
	private MenuCommand loadCommand;
	private MenuCommand stopCommand;
	private MenuCommand pauseCommand;
	private MenuCommand resumeCommand;
	private MenuCommand backCommand;
	private final AudioPlayer player;
	private LinkTextItem statusLabel;
	private ProgressTimeBar progressBar;
	private Container layout;
	/**
	 * Recording limit in milliseconds, set to 60000 in the constructor and given to the player.
	 */
	private long timeoutMs;
	private ChatScreen listener3;

	public AmrRecorderScreen(ChatScreen screen) {
		loadCommand = new MenuCommand(LangResources.getString(341), MenuCommand.PRIORITY_8, 1);
		stopCommand = new MenuCommand(LangResources.getString(372), MenuCommand.PRIORITY_8, 1);
		pauseCommand = new MenuCommand(LangResources.getString(465), MenuCommand.PRIORITY_12, 1);
		resumeCommand = new MenuCommand(LangResources.getString(341), MenuCommand.PRIORITY_12, 1);
		backCommand = new MenuCommand(LangResources.getString(89), MenuCommand.PRIORITY_9, 1);

		// The player reports back to this screen through the PlayerListener callbacks below.
		player = new AudioPlayer(this, timeoutMs = 60000L);
		listener3 = screen;
		addItem(backCommand);
		layout = new Container(8L, true);
		layout.setMargins2(0, 16, 0, 14);
		addComponent(layout);

		// Negative side margins cancel the layout's own left and right margins, so the header
		// spans the full width.
		SectionHeader sectionHeader;
		(sectionHeader = new SectionHeader(LangResources.getString(342))).setMargins(0, -layout.getMarginLeft2(), 0, -layout.getMarginRight2());
		layout.add(sectionHeader);

		// A maximum of 60 seconds matches timeoutMs; onProgress feeds whole seconds into it.
		progressBar = new ProgressTimeBar(60, 0);
		progressBar.setMargins(22, 4, 36, 0);
		layout.add(progressBar);

		// Stays empty when preparation succeeds, leaving the status label blank; otherwise it
		// holds the thrown error's text.
		String initSuccess = "";
		try {
			player.prepareRecorder();
		} catch (Throwable _ex) {
			initSuccess = _ex.toString();
		}
		statusLabel = new LinkTextItem(initSuccess, TextUtils2.plainFont);
		layout.add(statusLabel);
		// Shows the commands that fit the player's state right after preparation.
		updateCommands();
	}

	/**
	 * The superclass sees every command first, and its result is returned only for commands this
	 * screen does not own. Every command handled here returns true, including when a
	 * PlayerException is shown as an alert.
	 */
	public final boolean handleCommand(MenuCommand command, Widget item) {
		boolean result = super.handleCommand(command, item);

		try {
			if (command == backCommand) {
				player.stop();
				ChatSessionManager chatSession = ChatSessionManager.getInstance();
				ChatScreen targetChat = listener3;
				// Returns to the chat screen that opened this one, after the player has been
				// stopped.
				chatSession.setScreenInternal(targetChat, true);
				return true;
			}

			if (command != loadCommand) {
				if (command == stopCommand) {
					player.stop();
				} else if (command == pauseCommand) {
					player.pause();
				} else if (command == resumeCommand) {
					player.resume();
				} else {
					if (result) return true;
					else return false;
				}
				return true;
			}

			// Only loadCommand reaches this point. It asks MediaInfo for a new file path with the
			// AMR extension and records into it. If no path can be made, the error is logged and
			// an info dialog is shown instead.
			String path = null;
			try {
				if (false) {
					throw (IOException) null;
				}
				path = MediaInfo.newFilePath((byte) 2, AppConstants.amrExtension);
			} catch (IOException error) {
				AppUtils.logEntry(2558986603505601352L, new Object[]{error});
				Dialogs.showInfo(LangResources.getString(288), this);
				return true;
			}
			player.record(path);
		} catch (PlayerException error) {
			error.showAlert(this);
			return true;
		}
		return true;
	}

	/**
	 * Rebuilds the menu from the player state: state 0 offers load, 1 offers stop and pause, 2
	 * offers stop and resume, and any other state shows none of the four. For example, in state 2
	 * load and pause are removed while stop and resume are added.
	 */
	private void updateCommands() {
		int playerState = player.getState();
		if (playerState == 0) {
			addItem(loadCommand);
		} else {
			removeItem(loadCommand);
		}

		if (playerState == 1 || playerState == 2) {
			addItem(stopCommand);
		} else {
			removeItem(stopCommand);
		}

		if (playerState == 1) {
			addItem(pauseCommand);
		} else {
			removeItem(pauseCommand);
		}

		if (playerState == 2) {
			addItem(resumeCommand);
			return;
		} else {
			removeItem(resumeCommand);
		}
	}

	public final void refresh() {
	}

	public final void onPlayerState(AudioPlayer player, int state) {
		updateCommands();
	}

	/**
	 * position is divided by 1000 and truncated, so 12500 shows as 12.
	 */
	public final void onProgress(AudioPlayer player, long position, long duration) {
		progressBar.setValue((int) (position / 1000L));
	}

	/**
	 * Sends the buffered recording to the chat as media type 2 with MIME type audio/amr, an empty
	 * third argument, the resolved path and the total byte count.
	 */
	public final void onMediaBuffer(String url, long bytesReady, long totalBytes) {
		listener3.sendMedia((byte) 2, "audio/amr", "", AppUtils.resolvePath(url), totalBytes);
	}
}

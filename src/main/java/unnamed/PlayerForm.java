/*
 * Shows a media preview screen whose player is built off the UI thread. The constructor lays out a
 * title bar and picks menu commands by whether a download task was given. It then starts a
 * VideoLoader, which creates the player through the title bar and stores it with the static
 * accessors below. Each command stops and drops that player, releases the title bar's player and
 * returns to the parent screen; the stop command also cancels the download task.
 */
package unnamed;

import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Screen that displays a media player for preview.
 *
 */
public final class PlayerForm extends Screen implements PlayerListener {

	private Screen parent;

	private MediaDownloadTask mediaInfo = null;

	private Player player;

	private final Object lock = new Object();

	private final TitleBar2 titleLabel;

	private MenuCommand closeButton = new MenuCommand(LangResources.getString(166),
			MenuCommand.PRIORITY_14, 1);

	private MenuCommand stopButton = new MenuCommand(LangResources.getString(358),
			MenuCommand.PRIORITY_12, 1);

	private MenuCommand playButton = new MenuCommand(LangResources.getString(89),
			MenuCommand.PRIORITY_9, 1);

	/**
	 * playFlag is handed to the loader and decides whether playback starts once the player exists.
	 */
	public PlayerForm(Screen parent, String title, MediaDownloadTask mediaInfo,
			boolean playFlag) {
		super(0x808080);
		titleLabel = new TitleBar2(1, title, false);
		titleLabel.setAnchor(3);
		this.addComponent(titleLabel);

		Object[] titleLogLstArrObjects = { "" + title, };
		long titleLogLstArrLng = 1264038281065745040l;
		AppUtils.logEntry(titleLogLstArrLng, titleLogLstArrObjects);

		this.parent = parent;
		// With a download task the screen offers stop and play; without one it offers only close.
		if (mediaInfo != null) {
			this.mediaInfo = mediaInfo;
			this.addItem(stopButton);
			this.addItem(playButton);
		} else {
			this.addItem(closeButton);
		}
		setFocus2(this.titleLabel);
		VideoLoader videoLoader = new VideoLoader(this, playFlag);
		videoLoader.start();
	}

	@Override
	public final boolean handleCommand(MenuCommand command,
			Widget widget) {
		boolean handled = super.handleCommand(command, widget);
		// Play leaves the preview the same way close does, without cancelling the download.
		if (command == this.closeButton || command == this.playButton) {
			if (this.player != null) {
				try {
					this.player.stop();
				} catch (MediaException ignore) {
				}
				this.player = null;
			}
			titleLabel.releasePlayer();
			ChatSessionManager.getInstance().setScreen(this.parent);
		} else if (command == this.stopButton) {
			if (this.player != null) {
				try {
					this.player.stop();
				} catch (MediaException ignore) {
				}
				this.player = null;
			}
			titleLabel.releasePlayer();
			// stopButton is only added when a download task was given, so mediaInfo is set
			// whenever this branch runs.
			this.mediaInfo.cancel();
			ChatSessionManager.getInstance().setScreen(this.parent);
		} else {
			return handled;
		}
		return true;
	}

	@Override
	public void playerUpdate(Player player, String string, Object object) {
	}

	/**
	 * These static accessors let VideoLoader read and set the private fields from its own thread.
	 */
	static Player setPlayer(PlayerForm form, Player player) {
		form.player = player;
		return player;
	}

	static TitleBar2 getTitleLabel(PlayerForm form) {
		return form.titleLabel;
	}

	static Player getPlayer(PlayerForm form) {
		return form.player;
	}

	static Screen getParentScreen(PlayerForm form) {
		return form.parent;
	}

}

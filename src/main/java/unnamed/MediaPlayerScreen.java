/*
 * Screen that shows a VideoPlaybackPanel built from the given title and returns to the owner
 * screen when closed. With an upload task it offers save and back; save stops playback, submits
 * the task and returns. Without a task it offers only the play command, which, like back, stops
 * playback and returns. The panel is prepared and focused at construction, and setActive passes
 * visibility on to it.
 */
package unnamed;

public final class MediaPlayerScreen extends Screen {
	private boolean hasAudio = false;
	private MediaUploadTask audioSource = null;
	private MenuCommand playCommand = new MenuCommand(LangResources.getString(166), MenuCommand.PRIORITY_14, 1);
	private MenuCommand saveCommand = new MenuCommand(LangResources.getString(358), MenuCommand.PRIORITY_12, 1);
	private MenuCommand backCommand = new MenuCommand(LangResources.getString(89), MenuCommand.PRIORITY_9, 1);
	private Container layout;
	private final VideoPlaybackPanel player;
	private String title;
	private String subtitle;
	private Screen owner;

	public MediaPlayerScreen(Screen owner, String title, String message, MediaUploadTask task, boolean enableKeys) {
		this.title = title;
		this.subtitle = message;

		AppUtils.logEntry(6422548681441024263L, new Object[]{
			String.valueOf(title),
			String.valueOf(message)
		});

		this.owner = owner;

		if (task != null) {
			audioSource = task;
			hasAudio = true;
		}
		layout = new Container(0x1a, true);
		layout.setMargins2(0, 16, 0, 14);
		addComponent(layout);

		SectionHeader heading;
		(heading = new SectionHeader(LangResources.getString(463))).setMargins(0, -layout.getMarginLeft2(), 0, -layout.getMarginRight2());
		layout.add(heading);

		// The title is the panel's source URL, which prepare below opens.
		player = new VideoPlaybackPanel(0, this.title, true, true, 0);
		layout.add(player);

		if (hasAudio) {
			addItem(saveCommand);
			addItem(backCommand);
		} else {
			addItem(playCommand);
		}
		player.prepare();
		setFocus2(player);
	}

	/**
	 * Returns the superclass result for other commands and true for the three handled here.
	 */
	public final boolean handleCommand(MenuCommand command, Widget item) {
		boolean result = super.handleCommand(command, item);
		if (command == backCommand || command == playCommand) {
			player.stopPlayback();
			ChatSessionManager chatSession = ChatSessionManager.getInstance();
			Screen targetScreen = owner;

			chatSession.setScreenInternal(targetScreen, true);
			result = true;
		} else if (command == saveCommand) {
			player.stopPlayback();
			// audioSource and saveCommand are both set up only when a task was given.
			audioSource.submit();
			ChatSessionManager chatSession = ChatSessionManager.getInstance();
			Screen targetScreen = owner;
			chatSession.setScreenInternal(targetScreen, true);
			result = true;
		}
		return result;
	}

	public final void setActive(boolean visible) {
		player.setActive(visible);
	}
}

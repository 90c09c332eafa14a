/*
 * Shows startup progress as a status line, a percent label, a progress bar and an error line, with
 * a retry command and, in one status, a box whose entry triggers permissionCommand. As a sync
 * listener, onStart and onResult update the status, onEnd moves the bar, and onMessage and
 * onResult show error text and offer retry. failureKind records which kind of failure came last,
 * so retry resends the matching request and shows the matching status again. When progress reaches
 * 100, control passes to the midlet's startup screen flow.
 */
package unnamed;

import com.lanvedor.client.test.ContactListMidlet;

import java.io.IOException;

import javax.microedition.lcdui.Font;

public final class ReplyHandler extends Screen implements SyncListener, SelectionListener {

	private final Container root;
	private final LinkTextItem statusLabel;
	private final LinkTextItem percentLabel;
	private final LinkTextItem errorLabel;
	private final ProgressGauge progressBar;
	private Container aboutBox;
	/**
	 * Starts at 0; onMessage sets 1 and onResult sets 2, and retry reuses the value as the status
	 * to show.
	 */
	private int failureKind;
	private MenuCommand retryCommand;
	private final MenuCommand permissionCommand;

	private static Font smallFont = TextUtils2.smallPlainFont;
	private static Font labelFont = TextUtils2.smallPlainFont;
	private static String unknownErrorText = LangResources.getString(180);

	private static String connectingText = LangResources.getString(183);
	private static String offlineText = LangResources.getString(184);
	private static String restoringText = LangResources.getString(185);
	private static String preparingText = LangResources.getString(587);

	public ReplyHandler() {
		this.statusLabel = new LinkTextItem(new StringBuffer()
				.append(LangResources.getString(181)).append('\n').toString(),
				smallFont, 0x343534);

		this.percentLabel = new LinkTextItem(null, labelFont, 0x9B9C9C);
		this.errorLabel = new LinkTextItem(null, smallFont, 0x343534);

		this.progressBar = new ProgressGauge(100, 0);

		this.aboutBox = null;

		this.failureKind = 0;

		this.retryCommand = new MenuCommand(LangResources.getString(108),
				MenuCommand.PRIORITY_8, 1);

		this.permissionCommand = new MenuCommand(LangResources.getString(182),
				MenuCommand.PRIORITY_10, 1);

		this.root = new Container(24L, true);
		this.root.setMargins2(0, 18, 0, 18);
		this.addComponent(this.root);

		TitleBar head = new TitleBar(LangResources.getString(186));
		head.setMargins(0, -18, 15, -18);
		this.root.add(head);
		this.root.add(this.statusLabel);

		Container info = new Container(4L, false);
		this.root.add(info);
		info.add(new LinkTextItem(LangResources.getString(187), labelFont, 0x9B9C9C));

		this.percentLabel.setAnchor(24);
		info.add(this.percentLabel);

		this.progressBar.setMargins(7, 0, 7, 0);
		this.root.add(this.progressBar);
		this.root.add(this.errorLabel);

		// Without flag 6, the current connection state and counter are shown, and retry is offered
		// when the state is 0; with flag 6 in mode 0, the update flow starts instead.
		ChatSessionManager app = ChatSessionManager.getInstance();

		if (!LicenseStore.isFlag6()) {
			this.showStatus(app.getConnectionState());

			this.onEnd(app.getStateCounter());

			if (app.getConnectionState() == 0) {
				this.addItem(this.retryCommand);
			}
		} else if (LicenseStore.isMode0()) {
			this.beginUpdate();
		}

		this.requestLayout();
	}

	private void beginUpdate() {
		System.currentTimeMillis();

		this.statusLabel.setText(preparingText);
		this.statusLabel.setMargins(0, 0, 27, 0);

		this.percentLabel.setText("0%");
		this.progressBar.setValue(0);

		int majorProgress = ChatSessionManager.getInstance().getCounter(0);
		int minorProgress = ChatSessionManager.getInstance().getCounter(2);
		int finalProgress = ChatSessionManager.getInstance().getCounter(4);

		// A counter at 0 or 111 is reset, and a one-byte request carrying its number is sent with
		// type 100; counters 2 and 4 below are handled the same way.
		if ((majorProgress == 0) || (majorProgress == 111)) {
			AppUtils.logEntry(4114484684665008404L, new Object[0]);
			ChatSessionManager.getInstance().resetCounter0(0);

			ChatSessionManager.getInstance().sendBytes(
					new byte[] { 0 },
					(byte) 100);
		}

		if (minorProgress == 0 || minorProgress == 111) {
			AppUtils.logEntry(497498202551912325L, new Object[0]);
			ChatSessionManager.getInstance().resetCounter2(0);

			ChatSessionManager.getInstance().sendBytes(
					new byte[] { 2 },
					(byte) 100);
		}

		if (finalProgress == 0 || finalProgress == 111) {
			AppUtils.logEntry(6366464852909523973L, new Object[0]);
			ChatSessionManager.getInstance().resetCounter4(0);

			ChatSessionManager.getInstance().sendBytes(
					new byte[] { 4 },
					(byte) 100);
		}

		// Reports the first counter still below 100, or else the last one; e.g. counters 100, 40
		// and 0 show 40%.
		if (majorProgress < 100) {
			this.handleProgress(majorProgress);
		} else if (minorProgress < 100) {
			this.handleProgress(minorProgress);
		} else {
			this.handleProgress(finalProgress);
		}
	}

	private void showStatus(int status) {
		boolean needAbout = false;

		if (status == 1) {
			this.statusLabel.setText(connectingText);
		} else if (status == 2) {
			this.statusLabel.setText(offlineText);
		} else if (status == 4) {
			this.statusLabel.setText(restoringText);
		} else {
			// In login stage 0 the status text is cleared and the method returns early, leaving
			// the about box, bar and percent label as they were.
			if (ChatSessionManager.getInstance().getLoginStage() == 0) {
				this.statusLabel.setText(null);
				this.statusLabel.setMargins(0, 0, 0, 0);
				return;
			}

			this.statusLabel.setText(LangResources.getString(90));

			// The about box is built only once and kept while flag 1 stays unset. needAbout stays
			// false when the flag is set, so an existing box is removed below.
			if (!LicenseStore.isFlag1Set()) {
				if (this.aboutBox == null) {
					// A failed image load is only logged; the box is still built.
					try {
						AppUtils.logEntry(1462663973156314244L, new Object[0]);
						LangResources.getImageCache().load("about", 1000);
					} catch (IOException ioe) {
						AppUtils.logEntry(-5269458079663797225L, new Object[] { ioe });
					}

					this.aboutBox = new Container(0L, true);
					this.aboutBox.setMargins(0, -18, 0, -18);
					this.aboutBox.setMargins2(8, 17, 11, 15);
					this.aboutBox.setAnchor(33);
					this.root.add(this.aboutBox);

					LinkTextItem heading = new LinkTextItem(LangResources.getString(7),
							TextUtils2.smallBoldFont, 0xBC3C4C);

					this.aboutBox.add(heading);

					Container permissionGroup = new Container(0, false);
					permissionGroup.setMargins(8, 5, 6, 5);
					permissionGroup.setDefaultCommand(this.permissionCommand);
					permissionGroup.setAnchor(17);

					this.aboutBox.add(permissionGroup);

					LinkTextItem permissionText = new LinkTextItem(LangResources.getString(3),
							TextUtils2.smallBoldFont);
					permissionText.setAnchor(3);

					permissionGroup.add(permissionText);

					if (!Widget.hasGestures) {
						this.setFocus2(permissionGroup);
					}

					needAbout = true;
				} else {
					needAbout = true;
				}
			}
		}

		if (!needAbout && this.aboutBox != null) {
			this.root.remove(this.aboutBox);
			this.aboutBox = null;
		}

		// Every status shown restarts the bar at 0 with an empty percent label until the next
		// onEnd call.
		this.statusLabel.setMargins(0, 0, 27, 0);
		this.progressBar.setValue(0);
		this.percentLabel.setText("");
	}

	public final void onResult(SyncJob identity, boolean success, boolean inFlight, byte code, String detail) {
		if (success) {
			this.showStatus(4);
		} else {
			this.failureKind = 2;
			this.showStatus(0);

			String message = new StringBuffer()
					.append(LangResources.getString(188)).append('\n').toString();

			String localized;

			// describeError's text is preferred; without it, the raw code and detail are shown,
			// e.g. code 5 with "timeout" gives the second line "5: timeout".
			if ((localized = ChatSessionManager.describeError(code, detail)) != null) {
				message = new StringBuffer().append(message).append(localized)
						.toString();
			} else {
				message = new StringBuffer().append(message).append(code)
						.append(": ").append(detail).toString();
			}

			// The error line appears only in login stage 0 or when flag 1 is set, but retry is
			// offered either way.
			if ((ChatSessionManager.getInstance().getLoginStage() == 0 || LicenseStore
					.isFlag1Set())) {
				this.errorLabel.setText(message);
			}

			this.addItem(this.retryCommand);
		}

		this.requestLayout();
	}

	/**
	 * Values up to 100 update the bar and values of 100 or more start the screen flow, so exactly
	 * 100 does both.
	 */
	public final void handleProgress(int progress) {
		if (progress <= 100) {
			this.onEnd(progress);
		}

		if (progress >= 100) {
			ContactListMidlet.getInstance().startupScreenflow();
		}
	}

	public final boolean handleCommand(MenuCommand command, Widget widget) {
		// super runs first; its result is returned only for commands this screen does not handle,
		// while the two handled commands return true.
		boolean handled = super.handleCommand(command, widget);

		if (command == this.retryCommand) {
			AppUtils.logEntry(119417976597298332L, new Object[0]);

			if (LicenseStore.isFlag6()) {
				AppUtils.logEntry(-291416059762111429L, new Object[0]);
				ContactListMidlet.getInstance().startupScreenflow();
			} else {
				this.removeItem(this.retryCommand);

				// Failure kind 2, set by onResult, resends type 28; kind 1 from onMessage, or the
				// initial 0, resends type 14.
				if (this.failureKind == 2) {
					ChatSessionManager.getInstance().sendSimple((byte) 28);
				} else {
					ChatSessionManager.getInstance().sendSimple((byte) 14);
				}

				// Passing failureKind as the status shows the connecting text for 1, the offline
				// text for 2, and the fallback branch for 0.
				this.showStatus(this.failureKind);
				this.errorLabel.setText(null);

				this.requestLayout();
			}
		} else if (command == this.permissionCommand) {
			// A failed store write is logged, and the status is refreshed anyway.
			try {
				PrivacyStore.set(1, 1);
			} catch (Throwable err) {
				AppUtils.logEntry(-3098542174943218233L, new Object[] { err });
			}

			this.showStatus(ChatSessionManager.getInstance().getConnectionState());
			this.requestLayout();
		} else {
			return handled;
		}

		return true;
	}

	public final void onMessage(boolean fatal, byte code, String reason) {
		if (fatal) {
			this.showStatus(2);
		} else {
			this.failureKind = 1;
			this.showStatus(0);

			String message = new StringBuffer()
					.append(LangResources.getString(189)).append('\n').toString();

			// Code 1 appends the generic unknown-error text, code 4 replaces the whole message
			// with string 190 filled with reason, and any other code appends reason as is.
			if (code == 1) {
				message = new StringBuffer().append(message)
						.append(unknownErrorText).toString();
			} else if (code == 4) {
				message = LangResources.getStringWithArg(190, reason);
			} else {
				message = new StringBuffer().append(message).append(reason)
						.toString();
			}

			this.errorLabel.setText(message);
			this.addItem(this.retryCommand);
		}

		this.requestLayout();
	}

	public static void startApp() {
		AppUtils.logEntry(-291416059762111429L, new Object[0]);
		ContactListMidlet.getInstance().startupScreenflow();
	}

	/**
	 * E.g. 42 sets the bar to 42 and shows "42%"; the retry command is withdrawn on every progress
	 * update.
	 */
	public final void onEnd(int progress) {
		this.progressBar.setValue(progress);

		this.percentLabel.setText(new StringBuffer().append(
				Integer.toString(progress)).append('%').toString());

		this.removeItem(this.retryCommand);
		this.requestLayout();
	}

	public final void onStart(int status) {
		this.showStatus(status);
		this.requestLayout();
	}

	public final void onFailure(SyncJob identity, boolean a, boolean b, byte code, String reason) {
	}
}

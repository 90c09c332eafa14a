/*
 * Shows usage counters from a UsageStats object as labelled rows and lets the user go back or
 * reset them. The constructor builds one row per counter with addRow and keeps each row's value
 * label. refreshLabels fills those labels from the current stats object. onStatsChanged and the
 * reset confirmation both swap in a new stats object, refresh the labels and request a layout.
 */
package unnamed;

import com.lanvedor.client.test.ContactListMidlet;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class StatsForm extends Screen implements UsageListener {

	private Screen parent;

	private UsageStats stats;

	private MenuCommand backButton = new MenuCommand(
			LangResources.getString(219), MenuCommand.PRIORITY_14, 1);

	private MenuCommand resetButton = new MenuCommand(LangResources.getString(350),
			MenuCommand.PRIORITY_12, 1);

	private Font font;

	private final LinkTextItem totalSessionsLabel;

	private final LinkTextItem totalLaunchesLabel;

	private final LinkTextItem rxBytesALabel;

	private final LinkTextItem rxBytesBLabel;

	private final LinkTextItem txBytesALabel;

	private final LinkTextItem txBytesBLabel;

	private final LinkTextItem txBytesTotalLabel;

	private final LinkTextItem rxBytesTotalLabel;

	private final LinkTextItem txBytesSumLabel;

	private final LinkTextItem rxBytesSumLabel;

	private final LinkTextItem lastSaveLabel;



	/**
	 * refreshLabels runs last because it needs every label field to be assigned.
	 */
	public StatsForm(Screen parentScreen, UsageStats usageStats) {
		super(0xffffff);
		this.parent = parentScreen;
		this.stats = usageStats;
		this.addItem(backButton);
		this.addItem(resetButton);

		Container wrapper = new Container(0L, true);
		this.addComponent(wrapper);

		SectionHeader heading = new SectionHeader(LangResources.getString(382));
		wrapper.appendChild(heading);

		Container statsContainer = new Container(278L, true);
		wrapper.appendChild(statsContainer);

		this.font = TextUtils2.smallPlainFont;

		totalSessionsLabel = addRow(statsContainer, LangResources.getString(383));
		totalLaunchesLabel = addRow(statsContainer, LangResources.getString(384));
		rxBytesALabel = addRow(statsContainer, LangResources.getString(385));
		rxBytesBLabel = addRow(statsContainer, LangResources.getString(386));
		txBytesALabel = addRow(statsContainer, LangResources.getString(387));
		txBytesBLabel = addRow(statsContainer, LangResources.getString(388));
		txBytesTotalLabel = addRow(statsContainer, LangResources.getString(389));
		rxBytesTotalLabel = addRow(statsContainer, LangResources.getString(390));
		txBytesSumLabel = addRow(statsContainer, LangResources.getString(391));
		rxBytesSumLabel = addRow(statsContainer, LangResources.getString(392));
		lastSaveLabel = addRow(statsContainer, LangResources.getString(279));
		refreshLabels();
	}

	@Override
	public final boolean handleCommand(MenuCommand command,
			Widget widget) {
		boolean handled = super.handleCommand(command, widget);
		if (command == this.backButton) {
			ChatSessionManager.getInstance().setScreen(parent);
		} else if (command == this.resetButton) {
			// Reset asks for confirmation first; only the dialog's run callback acts.
			String title = "";
			String message = LangResources.getString(351);
			Dialogs.showAlertDialog(1, title,
					message, new Runnable() {
						public void run() {
							final ChatSessionManager chatSessionManager = ChatSessionManager.getInstance();
							// The callback sends message type 31 and shows a fresh, started
							// UsageStats; it replaces only this screen's stats reference.
							chatSessionManager.sendSimple((byte) 31);
							stats = new UsageStats(true);

							refreshLabels();
							requestLayout();
						}
					}, null, null, ContactListMidlet.getInstance()._display, this, false);
		} else {
			return handled;
		}
		return true;
	}

	/**
	 * Rows are filled in the order they were built: the 385 row shows txBytesA, 386 rxBytesA, 387
	 * txBytesB and 388 rxBytesB. The first two rows add ok and failed counts, so 7 ok plus 2
	 * failed sends shows 9.
	 */
	private void refreshLabels() {
		setValue(this.totalSessionsLabel, this.stats.okSends
				+ this.stats.failedSends, true);
		setValue(this.totalLaunchesLabel, this.stats.okLoads
				+ this.stats.failedLoads, true);
		setValue(this.rxBytesALabel, this.stats.txBytesA, false);
		setValue(this.rxBytesBLabel, this.stats.rxBytesA, false);
		setValue(this.txBytesALabel, this.stats.txBytesB, false);
		setValue(this.txBytesBLabel, this.stats.rxBytesB, false);
		setValue(this.txBytesTotalLabel, this.stats.txBytesTotal, false);
		setValue(this.rxBytesTotalLabel, this.stats.rxBytesTotal, false);
		// The sum rows add all three networks, including C, which has no row of its own.
		long totalTxBytes = this.stats.txBytesA + this.stats.txBytesB
				+ this.stats.txBytesC;
		setValue(this.txBytesSumLabel, totalTxBytes, false);
		long totalRxBytes = this.stats.rxBytesA + this.stats.rxBytesB
				+ this.stats.rxBytesC;
		setValue(this.rxBytesSumLabel, totalRxBytes, false);

		String lastSaveDate;
		// Long.MIN_VALUE marks stats that were never started, as from UsageStats() or a missing
		// file; string 299 is shown instead of a date.
		if (this.stats.startTime == Long.MIN_VALUE) {
			lastSaveDate = LangResources.getString(299);
		} else {
			lastSaveDate = TimeFormatter2.formatDate(
					this.stats.startTime, true)
					+ ' ' + TimeFormatter2.formatTime(this.stats.startTime);
		}
		this.lastSaveLabel.setText(lastSaveDate);
	}

	public final void onStatsChanged(UsageStats newStats) {
		this.stats = newStats;
		refreshLabels();
		requestLayout();
	}

	/**
	 * Adds a row holding the value and then the name to form, followed by a separator, and returns
	 * the value label for later updates. RTL languages get a different container flag and a
	 * right-anchored name.
	 */
	private LinkTextItem addRow(ScrollPane form, String name) {
		Container rowContainer = new Container(36L, false);
		if (DeviceInfo2.isRtlLanguage())
			rowContainer = new Container(4L, false);
		rowContainer.setMargins2(9, 12, 12, 17);
		form.appendChild(rowContainer);

		LinkTextItem valueLabel = new LinkTextItem(null, this.font, 0x638282);
		rowContainer.appendChild(valueLabel);

		LinkTextItem nameLabel = new LinkTextItem(name, this.font, 0x484948);
		nameLabel.setAnchor(Graphics.TOP | Graphics.LEFT);
		if (DeviceInfo2.isRtlLanguage())
			nameLabel.setAnchor(Graphics.TOP | Graphics.RIGHT);
		nameLabel.setMargins(0, 20, 0, 0);
		rowContainer.appendChild(nameLabel);

		Separator separator = new Separator(1, 0xf5f6f6);
		form.appendChild(separator);

		return valueLabel;
	}

	/**
	 * Counts are printed as plain numbers; byte amounts go through MediaUtils.formatSize2.
	 */
	private static void setValue(LinkTextItem l, long value,
			boolean isNumberOfSomething) {
		
		String formatedByteString = isNumberOfSomething ? Long.toString(value)
				: MediaUtils.formatSize2(value);
		l.setText(formatedByteString);
	}
}

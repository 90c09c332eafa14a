package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A progress popup shown over a screen: a turning spinner above a message. While it is shown
 * as a modal popup it takes all key and touch events.
 */
public final class Spinner extends WidgetHolder {
	private final Screen screen;
	private final ImageItem icon;

	/**
	 * @param modal true to take all events while shown
	 */
	public Spinner(Screen screen, String message, boolean modal) {
		super(new Container(0L, true), modal);
		this.screen = screen;
		Container body = (Container) widget;
		body.setScreen(screen);
		body.setAnchor(Graphics.HCENTER | Graphics.VCENTER);
		body.setBackgroundArgb(0xEEFFFFFF);
		body.setMargins2(12, 16, 12, 16);
		icon = new ImageItem(ImageAssets.mediumSpinner);
		icon.setAnchor(Graphics.HCENTER);
		body.add(icon);
		if (message != null) {
			LinkTextItem label = new LinkTextItem(message, TextUtils2.smallPlainFont, 0x505350);
			label.setAnchor(Graphics.HCENTER);
			label.setMargins(8, 0, 0, 0);
			body.add(label);
		}
	}

	/** Starts turning the spinner. */
	public final void start() {
		icon.setOwner(screen);
	}

	/** Stops turning the spinner. */
	public final void stop() {
		icon.setOwner(null);
	}
}

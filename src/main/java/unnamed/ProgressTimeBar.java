/*
 * Container that shows a note icon beside a gauge with elapsed and maximum time labels, all in
 * whole seconds. Each setter updates the gauge and reformats its label, converting seconds to
 * milliseconds for TimeFormatter2.
 */
package unnamed;

public final class ProgressTimeBar extends Container {
	private final ProgressGauge slider;
	private final LinkTextItem currentTimeLabel;
	private final LinkTextItem maxTimeLabel;
	private static ImageSprite noteIcon = new ImageSprite("/565-note.png");

	public ProgressTimeBar(int max, int a) {
		super(0, false);

		ImageItem noteImage;
		(noteImage = new ImageItem(noteIcon)).setMargins(0, 16, 0, 0);
		add(noteImage);

		Container contentContainer;
		(contentContainer = new Container(0, true)).setAnchor(6);
		add(contentContainer);

		Container sliderContainer;
		(sliderContainer = new Container(4, false)).setMargins(0, 1, 7, 1);
		contentContainer.add(sliderContainer);
		currentTimeLabel = new LinkTextItem(null, TextUtils2.smallPlainFont, 0x919292);
		sliderContainer.add(currentTimeLabel);

		maxTimeLabel = new LinkTextItem(null, TextUtils2.smallPlainFont, 0x919292);
		maxTimeLabel.setAnchor(24);
		sliderContainer.add(maxTimeLabel);

		slider = new ProgressGauge(max, 0);

		contentContainer.add(slider);
		// Both labels start with null text, so each setter runs once to fill them.
		setValue(0);
		setMaxValue(max);

	}

	/**
	 * value is in seconds: 75 is formatted from 75000.
	 */
	public final void setValue(int value) {
		slider.setValue(value);
		currentTimeLabel.setText(TimeFormatter2.formatDuration(value * 1000));
		revalidate();
	}

	public final void setMaxValue(int maxValue) {
		slider.setMaxValue(maxValue);
		maxTimeLabel.setText(TimeFormatter2.formatDuration(maxValue * 1000));
		revalidate();
	}
}

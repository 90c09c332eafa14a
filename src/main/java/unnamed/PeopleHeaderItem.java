/*
 * Builds a grey header row from an inner container that holds the people icon and a text item,
 * with the text anchored differently for right-to-left languages.
 */
package unnamed;

public final class PeopleHeaderItem extends Container
{
	private static ImageSprite peopleIcon = new ImageSprite("/565-icon-people.png");

	private Container container;

	private ImageItem iconView;

	private LinkTextItem textView;

	/**
	 * The text argument is not read; the label gets its text through setText.
	 */
	public PeopleHeaderItem(String text)
	{
		super(12L, true);
		setMargins(0, 16, 0, 16);
		setBackgroundColor(15724785);
		container = new Container(0L, true);
		container.setAnchor(3);
		add(container);
		iconView = new ImageItem(peopleIcon);
		iconView.setAnchor(17);
		iconView.setMargins(0, 0, 12, 0);
		container.add(iconView);
		textView = new LinkTextItem((String) null, TextUtils2.smallPlainFont,
				6317152);
		if (DeviceInfo2.isRtlLanguage())
			textView.setAnchor(24);
		container.add(textView);
	}

	public final void setText(String text)
	{
		textView.setText(text);
	}
}

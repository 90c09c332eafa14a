package unnamed;

/**
 * Scroll panel of the main screen. On devices with a one-key back, a tap on
 * anything other than the search field clears the pointer target.
 */
final class MainScreenTabListener extends ScrollPanel
{
	private final MainScreen owner;

	MainScreenTabListener(MainScreen outer)
	{
		super();
		owner = outer;
	}

	public final Object[] dispatchToChildren(int x, int y, int type, EventMask es)
	{
		Object[] result = super.dispatchToChildren
				(x, y, type, es);
		// Only event type 3 with a hit continues. result[1] holds the widget that was hit.
		if (type != 3 || result == null)
		{
			return result;
		}
		if (Widget.hasOneKeyBack
				&& (Widget)
						result[1] != owner.inputField)
		{
			setPointerTarget(null);
		}
		return result;
	}
}

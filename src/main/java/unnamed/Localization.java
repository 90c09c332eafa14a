package unnamed;

/**
 * Texts of the notifications enabler installer, by id. The installer runs before the
 * application's own resources may be loaded, so its few texts are kept here.
 */
public final class Localization {
	private static final String[] texts = {
		"Downloading: {0} / {1} kB",
		"Installing Nokia Notifications failed.",
		"Nokia Notifications must be installed to receive messages in the background.",
		"Downloading Nokia Notifications...",
		"Not enough memory to install Nokia Notifications. Free some memory and try again.",
		"Nokia Notifications is not available for this phone.",
		"Cancel"
	};

	private Localization() {
	}

	public static String get(int id) {
		return texts[id];
	}

	/** The text with id, with each {n} replaced by args[n]. */
	public static String format(int id, String[] args) {
		String text = texts[id];
		StringBuffer sb = new StringBuffer(text.length() + 16);
		int pos = 0;
		int open;
		while ((open = text.indexOf('{', pos)) != -1) {
			int close = text.indexOf('}', open);
			sb.append(text.substring(pos, open));
			sb.append(args[Integer.parseInt(text.substring(open + 1, close))]);
			pos = close + 1;
		}
		sb.append(text.substring(pos));
		return sb.toString();
	}
}

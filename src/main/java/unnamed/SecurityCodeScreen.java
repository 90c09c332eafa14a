/*
 * Shows a security code that the user compares with one contact's. On showing, it starts a spinner
 * and sends requests, and onFingerprintResult hashes each reply into ourFingerprint or
 * otherFingerprint. Once both are set, it either draws the code or, if either key was missing,
 * returns to the callback screen with an info dialog. In verifyMode it first sends type 124, and
 * onChange, when the contact's mask arrives, either shows an info dialog or sends the fingerprint
 * requests. The code joins both hashes in a fixed order in blocks of five, and copyCommand puts it
 * on the clipboard.
 */
package unnamed;

import com.nokia.mid.ui.Clipboard;
import com.nokia.mid.ui.s40.TextEditorUtils;
import com.lanvedor.client.test.ContactListMidlet;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.AlertType;

public final class SecurityCodeScreen extends Screen implements CapabilityListener {
	/**
	 * Holds the display name looked up for contactJid, which the texts on this screen insert.
	 */
	private final String ownDisplayName;
	/**
	 * Set from ownJid; replies for this jid fill ourFingerprint.
	 */
	private final String ownKey;
	private final String contactJid;

	private final MenuCommand backCommand = new MenuCommand(LangResources.getString(166), MenuCommand.PRIORITY_14, 0);
	private final MenuCommand learnMoreCommand = new MenuCommand(LangResources.getString(121), MenuCommand.PRIORITY_10, 0);
	private final MenuCommand copyCommand = new MenuCommand(LangResources.getString(793), MenuCommand.PRIORITY_10, 0);

	private String otherFingerprint;
	private String ourFingerprint;

	private LinkTextItem fingerprintLabel = null;
	private CapRecord keyFile = null;

	private Container content;
	private Spinner fetchThread;
	private final boolean verifyMode;
	private final Displayable2 callback;

	public SecurityCodeScreen(String contactJid, Displayable2 callback) {
		this(contactJid, callback, false);
	}
	
	public SecurityCodeScreen(String contactJid, Displayable2 callback, boolean verifyMode) {
		this.callback = callback;
		this.content = new Container(28L, true);
		this.addComponent(content);
		this.contactJid = contactJid;
		this.ownKey = ChatSessionManager.getInstance().ownJid;
		this.ownDisplayName = ChatSessionManager.getInstance().getDisplayName(this.contactJid);
		this.verifyMode = verifyMode;
		
		addItem(this.backCommand);
	}

	public final void showNotify() {
		super.showNotify();

		// Fingerprints kept from an earlier visit are drawn again without a new request.
		if (this.otherFingerprint != null && this.ourFingerprint != null) {
			this.showFingerprints();
		} else {
			this.fetchThread = new Spinner(this, LangResources.getString(778), true);
			this.fetchThread.start();
			this.addListener(this.fetchThread);

			// Before keyFile is set, verifyMode sends only type 124 and waits for onChange;
			// otherwise type 125 is sent, then the contact jid with type 123.
			if (verifyMode && keyFile == null) {
				ChatSessionManager.getInstance().sendBytes(
						this.contactJid.getBytes(),
						(byte) 124);
			} else {
				ChatSessionManager.getInstance().sendSimple(
						(byte) 125);

				ChatSessionManager.getInstance().sendBytes(this.contactJid.getBytes(),
						(byte) 123);
			}
		}
	}

	public final void hideNotify() {
		// The spinner is stopped and detached whenever the screen hides, so the next showNotify
		// starts a fresh one.
		if (this.fetchThread != null) {
			this.fetchThread.stop();
			this.removeListener(this.fetchThread);
			this.fetchThread = null;
		}

		super.hideNotify();
	}

	private synchronized void showFingerprints() {
		this.content.removeAll();

		String subtitle = LangResources.getStringWithArg(788, ownDisplayName);
		SubtitledTitleBar title = new SubtitledTitleBar(LangResources.getString(765), subtitle);

		this.content.add(title);

		String code;

		// The code group is added only when both fingerprints are set; the text and link below
		// always appear.
		if ((code = combineFingerprints(ourFingerprint, otherFingerprint)) != null) {
			code = formatCode(code);

			Container codeGroup = new Container(5L, false);

			fingerprintLabel = new LinkTextItem(code, TextUtils2.smallPlainFont, 0);
			
			fingerprintLabel.setAnchor(1);

			codeGroup.setDefaultCommand(this.copyCommand);
			codeGroup.setMargins(10, 3, 20, 3);
			codeGroup.setAnchor(2);

			codeGroup.add(fingerprintLabel);
			this.content.add(codeGroup);
		}

		LinkTextItem verifyText = new LinkTextItem(LangResources.getStringWithArg(766, ownDisplayName),
				TextUtils2.plainFont, 0);
		verifyText.setMargins(2, 4, 2, 4);
		verifyText.setAnchor(1);
		this.content.add(verifyText);
		
		LinkTextItem linkText = new LinkTextItem(LangResources.getString(121),
				TextUtils2.plainFont, 0);
		linkText.setMargins(2, 4, 2, 4);
		linkText.setAnchor(1);
		linkText.setDefaultCommand(this.learnMoreCommand);
		this.content.add(linkText);

		this.requestLayout();
	}

	public final boolean handleCommand(MenuCommand activeCommand, Widget touchedItem) {
		boolean res = super.handleCommand(activeCommand, touchedItem);

		if (activeCommand == this.backCommand) {
			ChatSessionManager.getInstance().setScreenInternal(this.callback, true);
		} else if (activeCommand == this.learnMoreCommand) {
			String locale = DeviceInfo2.getLanguage();
			String region = DeviceInfo2.getLocale();
			StringBuffer url = new StringBuffer("https://www.lanvedor.com/security/?lg=").append(locale).append("&lc=").append(region);
								
			try {
				ContactListMidlet.getInstance().platformRequest(url.toString());
			} catch (ConnectionNotFoundException e) {
				Dialogs.showAlert(LangResources.getString(578),
						0, AlertType.INFO, this);
			}
		} else if (this.copyCommand == activeCommand) {
			boolean newApi = PlatformDetector.isNotNokiaHighEnd();
			// Without a drawn code, an empty string is copied.
			String text = this.fingerprintLabel != null ? this.fingerprintLabel.getText() : "";
			
			// The Clipboard class is tried first and TextEditorUtils second, each only when newApi
			// holds and ChatScreen flags that API as available; with neither, nothing is copied.
			if (newApi && ChatScreen.clipboardApi) {
				try {
					Clipboard.copyToClipboard(text);
				} catch (Throwable e) {
					AppUtils.logEntry(5377898129731015047L, new Object[] {e});
				}
			} else if (newApi && ChatScreen.textEditorApi) {
				try {
					TextEditorUtils.copyToClipboard(text);
				} catch (Throwable e) {
					AppUtils.logEntry(-3617146014419286691L, new Object[] {e});
				}
			}
		} else {
			return res;
		}

		return true;
	}

	// Splits the code into blocks of five characters, four blocks per line.
	private static String formatCode(String code) {
		StringBuffer sb = new StringBuffer();
		int blocks = 0;

		// E.g. 25 characters give "AAAAA BBBBB CCCCC DDDDD\nEEEEE " with a trailing space; a tail
		// shorter than five characters starts on its own line.
		for (int i = 0; i < code.length(); i += 5) {
			if (i + 5 <= code.length()) {
				sb.append(code.substring(i, i + 5));
			} else {
				sb.append("\n").append(code.substring(i));
			}

			blocks++;
			if (blocks % 4 == 0) {
				sb.append("\n");
			} else {
				sb.append(" ");
			}
		}
	
		return sb.toString();
	}

	public final synchronized void onFingerprintResult(MediaBlob identity) {
		if (identity == null)
			return;
		
		AppUtils.logEntry(2503715746309796130L, new Object[] {
			new StringBuffer().append(identity.jid).toString(),
			new StringBuffer().append((identity.data == null ? "null" : new String(Base64Codec.encode(identity.data)))).toString()							
		});
			
		String jid = identity.jid != null ? identity.jid : "";
		
		if(jid.equals(this.contactJid)) {
			// A null key maps to the "not_found" marker; otherwise the jid and the key bytes are
			// hashed. Replies for any other jid change nothing.
			this.otherFingerprint = identity.data == null ? "not_found" : StableIdHasher.hashJid(jid, identity.data);
		} else if(jid.equals(this.ownKey)) {
			this.ourFingerprint = identity.data == null ? "not_found" : StableIdHasher.hashJid(jid, identity.data);
		}
		
		new StringBuffer()
			.append("fingerprints other: ")
			.append(this.otherFingerprint == null ? "null" : "not-null")
			.append(" our: ")
			.append(this.ourFingerprint == null ? "null" : "not-null");
		
		AppUtils.doNothing();
		
		// Only after both sides have answered does the spinner stop and the screen decide what to
		// show.
		if (this.otherFingerprint != null && this.ourFingerprint != null) {
			if (this.fetchThread != null) {
				this.fetchThread.stop();
				this.removeListener(this.fetchThread);
				this.fetchThread = null;
			}
			
			// If either side had no key, the screen returns to the callback and shows an info
			// dialog with string 782.
			if(this.otherFingerprint == "not_found" || this.ourFingerprint == "not_found") {
				ChatSessionManager.getInstance().setScreenInternal(this.callback, true);
				Dialogs.showInfoWithTitle("", LangResources.getStringWithArg(782, ownDisplayName), this.callback);
			} else {
				showFingerprints();
			}
			
		}
	}

	// Joins both fingerprints in lexical order so both sides get the same code.
	private static String combineFingerprints(String a, String b) {
		if (a == null || b == null)
			return null;

		// E.g. "b1" and "a2" give "a2b1" whichever is passed first.
		if (a.compareTo(b) < 0) {
			return new StringBuffer().append(a).append(b).toString();
		} else {
			return new StringBuffer().append(b).append(a).toString();
		}
	}

	public final void onChange(String user, long mask) {
		// Changes for any other user are ignored.
		if (user == null || !user.equals(this.contactJid)) {
			return;
		}

		// Only verifyMode reacts. A mask lacking flag 4096, or one that fails isValid, stops the
		// spinner and shows an info dialog; otherwise the fingerprint requests go out.
		if (verifyMode) {
			keyFile = new CapRecord(mask);
			if (!keyFile.hasFlag(4096L) || !keyFile.isValid()) {
				String text = LangResources.getStringWithArg(783, this.ownDisplayName);
				if (fetchThread != null) {
					fetchThread.stop();
					this.removeListener(this.fetchThread);
					fetchThread = null;
				}
				this.requestLayout();
				Dialogs.showInfo(text, this.callback);
				return;
			} else {
				ChatSessionManager.getInstance().sendSimple(
						(byte) 125);
				ChatSessionManager.getInstance().sendBytes(this.contactJid.getBytes(),
						(byte) 123);
			}
		}
	}
}

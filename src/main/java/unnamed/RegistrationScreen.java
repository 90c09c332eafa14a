/*
 * Drives phone-number registration against a web service. Subclasses start one request at a time
 * (exist, code or register) through startTask, and each reply arrives in onRequestDone, which
 * branches on the request tag and on the reply's status and reason. Most failures record a static
 * snapshot (country code, number, attempt kind) with rememberState and a diagnostic string in
 * lastMessage, then end in onRequestError, which picks a localized alert and shows it on this
 * screen or on the startup screen. A reply whose status is ok or expired goes to
 * handleLoginResponse, which saves the credentials through saveRegistration and switches to a
 * ResultCommand screen. The static helpers write or wipe registration keys in PrivacyStore.
 */
package unnamed;

import com.lanvedor.client.test.ContactListMidlet;

import java.io.IOException;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Font;
import javax.microedition.pki.CertificateException;
import javax.microedition.rms.RecordStoreException;

/**
 * Abstract base: subclasses start requests through the protected start methods and may override
 * onReset to release their own state before the app leaves this screen.
 */
public abstract class RegistrationScreen extends Screen implements RequestListener
{
	/**
	 * The midlet singleton, captured once; its startupScreenflow supplies the screen that restarts
	 * and update prompts are shown on.
	 */
	protected final ContactListMidlet client = ContactListMidlet.getInstance();
	
	/**
	 * Holds at most one in-flight request. Only the synchronized startTask sets it, while the
	 * cancel and query helpers read a local copy without locking.
	 */
	protected ServerRequest currentTask = null;
	/**
	 * Static, so it is shared by every registration screen; rememberState sets it and nothing in
	 * this class clears it.
	 */
	protected static boolean hasPendingState = false;
	/**
	 * Diagnostic text such as "register-fail-stale". setPendingMessage overwrites it,
	 * ensurePendingMessage fills it only when empty, and getReason2 consumes it.
	 */
	protected static String lastMessage;
	/**
	 * errorCode, pendingId and attemptCount are always written together by rememberState; attempt
	 * kinds used here are 2, 3, 4 and 5.
	 */
	protected static int errorCode;
	protected static String pendingId;
	protected static int attemptCount;
	
	/* Current registration profile fields */
	protected final int countryCode;
	/**
	 * Read from LicenseStore once, at construction. resumeFromStore treats a countryCode of -1 or
	 * an empty phoneNumber as "no number".
	 */
	protected final String phoneNumber;
	/**
	 * Derived from the two profile fields at construction and never recomputed, even if the store
	 * changes later.
	 */
	protected final String userKey;
	protected final boolean hasSavedAccount;

	/**
	 * Both flags get the same value from one LicenseStore.hasAccountId call.
	 */
	protected final boolean hasSavedAccountCopy;
	
	protected final SectionHeader titleView;
	protected final Container timer = new Container(30L, true);
	/**
	 * Holds the title first and then the timer, in the order the constructor adds them.
	 */
	private Container itemContainer = new Container(0L, true);
	/**
	 * MIDP font constants: system face (0), bold style (1), small size (8).
	 */
	public static final Font defaultFont = Font.getFont(0, 1, 8);
	
	/**
	 * countryCode and phoneNumber must be assigned before computeKey is called, because userKey is
	 * built from them.
	 */
	protected RegistrationScreen(String title) {
		this.countryCode = LicenseStore.getFallbackNumber();
		this.phoneNumber = LicenseStore.getSecondaryCredential();
		this.userKey = computeKey(countryCode, phoneNumber);
		this.hasSavedAccountCopy = (hasSavedAccount = LicenseStore.hasAccountId());
		
		// The container is attached to the screen first; the children added afterwards appear in
		// the order title, then timer.
		addComponent(itemContainer);
		
		this.titleView = new SectionHeader(title);
		itemContainer.add(titleView);
		
		timer.setMargins2(0, 11, 0, 16);
		itemContainer.add(timer);
	}

	/**
	 * The parameters shadow the static fields, but the this-qualified assignments still reach the
	 * statics, so every instance sees the snapshot after a screen change.
	 */
	protected void rememberState(int errorCode, String pendingId, int attempt) {
		this.errorCode = errorCode;
		this.pendingId = pendingId;
		this.attemptCount = attempt;
		RegistrationScreen.hasPendingState = true;
	}

	/**
	 * Hook called before control moves to another screen: from showAlert when the target differs,
	 * from showUpdateRequired, from the back-off path, and after a login is saved. It does nothing
	 * by default.
	 */
	protected void onReset() {}

	/**
	 * Wipes the registration keys, then shows the alert on the startup screen. If the wipe throws,
	 * the startup flow is never requested and the alert appears on this screen instead.
	 */
	protected final void restartWithMessage(String reason) {
		try {
			clearRegistrationKeys(false);
			Screen next = client.startupScreenflow();
			showMessageOn(reason, next);
		}
		catch (RecordStoreException rse) {
			AppUtils.log(7887870494022342310L, new Object[]{ new StringBuffer(String.valueOf(rse.toString())).toString() });
			showMessageOn(reason, null);
		}
	}
	
	protected final void showMessage(String reason) {
		showMessageOn(reason, null);
	}
	
	protected final void showMessageOn(String reason, Screen next) {
		showAlert(reason, next, null);
	}
	
	/**
	 * A null reason becomes string 92, and a null target becomes this screen. For example,
	 * showMessageOn(null, startScreen) calls onReset and then shows string 92 on startScreen. A
	 * non-null confirm adds an action to the alert.
	 */
	private void showAlert(String reason, Screen displayOn, Runnable confirm) {
		if (reason == null) {
			reason = LangResources.getString(92);
		}
		if (displayOn == null) {
			displayOn = this;
		} else if (displayOn != this) {
			onReset();
		}
		
		// An earlier diagnostic set by onRequestDone is kept; the alert text is recorded only when
		// nothing is pending.
		ensurePendingMessage(reason);
		AppUtils.log(4275747875657696939L, new Object[]{ new StringBuffer(String.valueOf(reason)).toString(), new StringBuffer(String.valueOf(displayOn)).toString()});
		if (confirm == null) {
			Dialogs.showAlert(reason, 0, AlertType.WARNING, displayOn);
		} else {
			Dialogs.showAlertWithAction(reason, confirm, 0, AlertType.WARNING, displayOn, true);
		}
	}
	
	/**
	 * Handles the old_version reply. It still calls onReset and shows the prompt even if wiping
	 * the keys fails. The confirm dialog's action, StartupRunnable, opens the store URL, and the
	 * dialog is shown with the startup screen.
	 */
	private void showUpdateRequired() {
		try {
			clearRegistrationKeys(false);
		}
		catch (RecordStoreException rse) {
			AppUtils.log(7887870494022342310L, new Object[]{ rse });
		}

		onReset();
		StartupRunnable confirm = new StartupRunnable(this);
		Screen next = client.startupScreenflow();
		Dialogs.showConfirm(LangResources.getString(93), confirm, next, true);
	}
	
	/**
	 * Resends a register request with the code cached under key 27. It returns quietly when no
	 * code is cached or the number is missing, so calling it on a fresh install is harmless.
	 */
	public final void resumeFromStore() {
		try {
			String cachedCode = PrivacyStore.getString(27);
			if (cachedCode == null || cachedCode.length() == 0) {
				AppUtils.log(-2661716922533489675L, new Object[0]);
				return;
			}
			if (countryCode == -1 || phoneNumber == null || phoneNumber.length() == 0) {
				AppUtils.log(-847622279801533887L, new Object[0]);
				return;
			}
			
			startCodeRequest(cachedCode);
		}
		catch (RecordStoreException rse) {
			AppUtils.log(-5906668486943553713L, new Object[]{ rse });
		}
	}

	/**
	 * Consume-once read: a second call returns null until a new message is recorded.
	 */
	public final String getReason2() {
		String reason = lastMessage;
		lastMessage = null;
		return reason;
	}
	
	/**
	 * Returns its argument, not the stored value, so callers can use it inline.
	 */
	protected static String ensurePendingMessage(String message) {
		if (lastMessage == null) {
			lastMessage = message;
		}
		return message;
	}

	protected static String setPendingMessage(String message) {
		lastMessage = message;
		return lastMessage;
	}
	
	/*
	 * Web Service response handling
	 */
	
	public void onRequestDone(ServerRequest e) {
		// Any protocol version other than 2 is reported as a generic error; the alert uses the
		// default text because the message is null.
		if (e.protocolVersion != 2) {
			AppUtils.log(-1605419302888272800L, new Object[]{ new StringBuffer(String.valueOf(e.tag)).toString(), new StringBuffer(String.valueOf(e.protocolVersion)).toString() });
			onRequestError(e, null, null);
			return;
		}
		
		// mcc and inputValue are the number this request was sent for. They can differ from this
		// screen's profile fields and are what rememberState records.
		int returnCode = e.mcc;
		String returnValue = e.inputValue;
		String token = e.tag;
		String status = e.getValue("status", "");
		String reason = e.getValue("reason", "");
		// Becomes -1 when retry_after is absent or not a number; every later branch tests for that
		// sentinel.
		int retryAfter = AppUtils.parseIntSafe(e.getValue("retry_after", ""), -1);
		String displayMessage = null;
		// Default diagnostic, e.g. "code-fail-too_recent"; branches below may replace it with a
		// more specific one.
		setPendingMessage(new StringBuffer().append(token).append('-').append(status).append('-').append(reason).toString());
		// Only statuses other than ok and expired are handled here; those two go to
		// handleLoginResponse at the end.
		if ((!status.equals("ok")) && (!status.equals("expired"))) {
			// A blocked reply is handled this way for any tag: attempt kind 4, with the number's
			// key placed in message 96.
			if (reason.equals("blocked")) {
				AppUtils.log(624586003538136734L, new Object[0]);
				rememberState(returnCode, returnValue, 4);
				displayMessage = LangResources.getStringWithArg(96, AppUtils.computeKey(returnCode, returnValue));
			} else if (reason.equals("old_version")) {
				AppUtils.log(-2755810563359938468L, new Object[0]);
				showUpdateRequired();
				return;
			} else if ((status.equals("fail")) && ((reason.equals("bad_param")) || (reason.equals("missing_param")))) {
				String offendingParam = e.getValue("param", "");
				AppUtils.log(-4884218961937089335L, new Object[]{ new StringBuffer(String.valueOf(token)).toString(), new StringBuffer(String.valueOf(offendingParam)).toString() });
				if ((offendingParam.equals("cc")) || (offendingParam.equals("in"))) {
					displayMessage = LangResources.getString(97);
				} else if (offendingParam.equals("id")) {
					try {
						if (!CodeVerifier.writeId(-1, null, null)) {
							AppUtils.log(2918679244876302127L, new Object[]{ new StringBuffer(String.valueOf(token)).toString() });
						}
					}
					catch (IOException ioe) {
						AppUtils.log(1662289674439939996L, new Object[]{ new StringBuffer(String.valueOf(token)).toString(), ioe });
					}
				} else if (offendingParam.equals("code")) {
					try {
						saveStoredCode(false);
					}
					catch (RecordStoreException rse) {
						AppUtils.log(-8736390371473876358L, new Object[]{ new StringBuffer(String.valueOf(token)).toString(), rse });
					}
				}
				rememberState(returnCode, returnValue, 5);
			} else if ((status.equals("fail")) && ((reason.equals("too_many_all_methods")) || (reason.equals("too_many_guesses")))) {
				AppUtils.log(-8291354771181472265L, new Object[]{ new StringBuffer(String.valueOf(token)).toString() });
				if (retryAfter != -1) {
					// The current time is cut down to whole seconds before adding the wait. For
					// example, now = 1000500 ms and retryAfter = 60 gives (1000 + 60) * 1000 =
					// 1060000, then +1 for too_many_all_methods, giving 1060001. The last digit
					// records which reason applied.
					long backoffTime = (System.currentTimeMillis() / 1000L + retryAfter) * 1000L;
					if (reason.equals("too_many_all_methods")) {
						backoffTime += 1L;
					} else if (reason.equals("too_many_guesses")) {
						backoffTime += 2L;
					}
					// The back-off deadline goes under key 36 and the value 2 under key 4, and the
					// flow restarts without an alert. If the store fails, the code falls through
					// to message 98.
					try {
						SettingEntry[] updates = new SettingEntry[2];
						updates[0] = new SettingEntry(36, new Long(backoffTime));
						updates[1] = new SettingEntry(4, new Integer(2));
						PrivacyStore.setAll(updates);
						ChatSessionManager.getInstance().sendBytes(new byte[1], (byte)88);
						onReset();
						client.startupScreenflow();
						return;
					}
					catch (RecordStoreException rse) {
						AppUtils.log(-1409315886238529776L, new Object[]{ new StringBuffer(String.valueOf(token)).toString(), rse });
						displayMessage = LangResources.getString(98);
					}
				} else {
					displayMessage = LangResources.getString(99);
				}
				// Kind 3 for too_many_guesses and kind 2 for too_many_all_methods. This is reached
				// only when the back-off could not be stored or no wait was given.
				rememberState(returnCode, returnValue, reason.equals("too_many_guesses") ? 3 : 2);
			} else if (!token.equals("exist")) {
				if (!token.equals("code")) {
					if (token.equals("register")) {
						boolean backToStart = false;
						if (status.equals("fail")) {
							// A mismatch with a wait just records kind 5. A mismatch with no wait,
							// or too_many_guesses, wipes the keys and restarts (below).
							if ((reason.equals("mismatch")) && (retryAfter != -1)) {
								AppUtils.log(382913529795520613L, new Object[0]);
								rememberState(returnCode, returnValue, 5);
							} else if ((reason.equals("too_many_guesses")) || ((reason.equals("mismatch")) && (retryAfter == -1))) {
								AppUtils.log(-8161923455385603798L, new Object[0]);
								rememberState(returnCode, returnValue, 3);
								restartWithMessage(LangResources.getString(99));
								return;
							} else if ((reason.equals("temporarily_unavailable")) || (reason.equals("guessed_too_fast"))) {
								AppUtils.log(-6138397731803306749L, new Object[]{ new StringBuffer(String.valueOf(reason)).toString() });
								backToStart = true;
								if (retryAfter != -1) {
									displayMessage = LangResources.getStringWithArg(100, TimeFormatter2.formatSeconds(retryAfter * 1000L));
								} else {
									displayMessage = LangResources.getString(101);
								}
							} else if (reason.equals("missing")) {
								AppUtils.log(803345401592475353L, new Object[0]);
								rememberState(returnCode, returnValue, 5);
							} else if (reason.equals("stale")) {
								AppUtils.log(6284888369630825951L, new Object[0]);
								rememberState(returnCode, returnValue, 5);
							} else {
								AppUtils.log(-2625122518533754096L, new Object[]{ new StringBuffer(String.valueOf(reason)).toString() });
								setPendingMessage(new StringBuffer().append(token).append('-').append(status).append("-unknown-reason-").append(reason).toString());
								rememberState(returnCode, returnValue, 5);
							}
						} else {
							AppUtils.log(3951985723931997249L, new Object[]{ new StringBuffer(String.valueOf(status)).toString() });
							setPendingMessage(new StringBuffer().append(token).append("-unknown-status-").append(status).toString());
							rememberState(returnCode, returnValue, 5);
						}
						// If LicenseStore holds nothing here, the error is reported at once and
						// the cached code is kept.
						String storedCode = LicenseStore.getServerUrl();
						if ((storedCode == null) || (storedCode.length() == 0)) {
							onRequestError(e, displayMessage, null);
							return;
						}
						// Temporary failures show the wait message on the startup screen and leave
						// the cached code in place.
						if (backToStart) {
							Screen next = client.startupScreenflow();
							showMessageOn(displayMessage, next);
							return;
						}
						// Drops the cached code under key 27, so resumeFromStore will not send it
						// again, then falls through to onRequestError.
						try {
							saveStoredCode(false);
						}
						catch (RecordStoreException rse) {
							AppUtils.log(-4827253508921052026L, new Object[]{ rse });
						}
					}
				} else {
					// e.code is the method the code request was made with; the reply's method
					// field overrides it when present.
					String attemptUuid = e.code;
					String type = e.getValue("method", attemptUuid);
					// A "sent" reply for sms or voice is success and ends quietly. A "sent" reply
					// for any other method is recorded as unexpected and falls through to
					// onRequestError.
					if (status.equals("sent")) {
						if ((type.equals("sms")) || (type.equals("voice"))) {
							AppUtils.log(1160692560467206071L, new Object[]{ new StringBuffer(String.valueOf(type)).toString() });
							return;
						}
						AppUtils.log(3227463424357095315L, new Object[]{ new StringBuffer(String.valueOf(type)).toString() });
						setPendingMessage(new StringBuffer().append(token).append('-').append(attemptUuid).append("-unexpected-status-").append(status).toString());
						rememberState(returnCode, returnValue, 5);
					} else {
						if (status.equals("fail")) {
							// Reasons not on this list are recorded as unknown. They end quietly
							// unless the method was voice, in which case onRequestError below
							// shows the default text.
							if ((!reason.equals("too_recent")) && (!reason.equals("temporarily_unavailable")) && (!reason.equals("provider_timeout")) && (!reason.equals("provider_unroutable")) && (!reason.equals("too_many")) && (!reason.equals("next_method")) && (!reason.equals("no_routes"))) {
								AppUtils.log(1867167606675328188L, new Object[]{ new StringBuffer(String.valueOf(attemptUuid)).toString(), new StringBuffer(String.valueOf(reason)).toString() });
								setPendingMessage(new StringBuffer().append(token).append('-').append(attemptUuid).append('-').append(status).append("-unknown-reason-").append(reason).toString());
								rememberState(returnCode, returnValue, 5);
								if (!attemptUuid.equals("voice")) {
									return;
								}
								
							} else {
								// Only voice failures produce an alert (message 104 with the wait,
								// or 105). Known failures for other methods are logged and end
								// silently.
								if (attemptUuid.equals("voice")) {
									if (retryAfter != -1) {
										AppUtils.log(2282427626381728167L, new Object[]{ new StringBuffer(String.valueOf(reason)).toString(), new StringBuffer(String.valueOf(retryAfter)).toString() });
										displayMessage = LangResources.getStringWithArg(104, TimeFormatter2.formatSeconds(retryAfter * 1000L));
									} else {
										AppUtils.log(8958565218597658001L, new Object[]{ new StringBuffer(String.valueOf(reason)).toString() });
										displayMessage = LangResources.getString(105);
									}
								} else {
									if (retryAfter != -1) {
										AppUtils.log(-7009819607983667572L, new Object[]{ new StringBuffer(String.valueOf(attemptUuid)).toString(), new StringBuffer(String.valueOf(reason)).toString(), new StringBuffer(String.valueOf(retryAfter)).toString() });
									} else {
										AppUtils.log(7246956883402864349L, new Object[]{ new StringBuffer(String.valueOf(attemptUuid)).toString(), new StringBuffer(String.valueOf(reason)).toString() });
									}
									return;
								}
							}
						} else {
							AppUtils.log(-3818882220482054615L, new Object[]{ new StringBuffer(String.valueOf(attemptUuid)).toString(), new StringBuffer(String.valueOf(status)).toString() });
							setPendingMessage(new StringBuffer().append(token).append('-').append(attemptUuid).append("-unknown-status-").append(status).toString());
							rememberState(returnCode, returnValue, 5);
						}
						onRequestError(e, displayMessage, null);
						return;
					}
				}
			} else if (status.equals("fail")) {
				// An incorrect reply ends without an alert or any recorded state.
				if (reason.equals("incorrect")) {
					AppUtils.log(-7603705414994016383L, new Object[0]);
					return;
				}
				if (reason.equals("temporarily_unavailable")) {
					// This local variable hides the static errorCode. Integer.parseInt cannot
					// throw here, because only the listed literals reach it.
					String errorCode = e.getValue("code", "");
					if ((errorCode.equals("429")) || 
							(errorCode.equals("101")) || (errorCode.equals("102")) || (errorCode.equals("103")) || (errorCode.equals("104"))) {
						// Stores the wait under key 65, the numeric code under 66 and the current
						// time under 67 before switching to CodeCountdownScreen. A store failure
						// is logged and the switch still happens.
						try {
							PrivacyStore.set(65, retryAfter);
							PrivacyStore.set(66, Integer.parseInt(errorCode));
							PrivacyStore.setLong(67, System.currentTimeMillis());
						}
						catch (RecordStoreException rse) {
							AppUtils.log(-4468970169119277715L, new Object[0]);
						}
						ChatSessionManager.getInstance().setScreen(new CodeCountdownScreen());
						AppUtils.log(575060971102761820L, new Object[0]);
						return;
					} else {
						AppUtils.log(1497137152047007097L, new Object[0]);
						if (retryAfter != -1) {
							displayMessage = LangResources.getStringWithArg(100, TimeFormatter2.formatSeconds(retryAfter * 1000L));
						} else {
							displayMessage = LangResources.getString(101);
						}
					}
				} else if (reason.equals("length_long")) {
					AppUtils.log(4201998927692109468L, new Object[0]);
					displayMessage = LangResources.getString(102);
				} else if (reason.equals("length_short")) {
					AppUtils.log(-8553920549113117274L, new Object[0]);
					displayMessage = LangResources.getString(103);
				} else if (reason.equals("format_wrong")) {
					AppUtils.log(-1446729215690687339L, new Object[0]);
					displayMessage = LangResources.getString(97);
				} else {
					AppUtils.log(413850328457818971L, new Object[]{ new StringBuffer(String.valueOf(reason)).toString() });
					setPendingMessage(new StringBuffer().append(token).append('-').append(status).append("-unknown-reason-").append(reason).toString());
					rememberState(returnCode, returnValue, 5);
				}
			} else if (status.equals("created")) {
				String rawId = e.getValue("id", "");
				// A completed request records kind 5 and ends without an alert. An empty id
				// records kind 5 and falls through to onRequestError.
				if ((rawId.length() == 0) || (e.isCompleted())) {
					if (e.isCompleted()) {
						AppUtils.log(-7138552199024998134L, new Object[0]);
						setPendingMessage(new StringBuffer().append(token).append('-').append(status).append('-').append("id-").append("unexpected").toString());
						rememberState(returnCode, returnValue, 5);
						return;
					}
					AppUtils.log(6979572742653579825L, new Object[0]);
					setPendingMessage(new StringBuffer().append(token).append('-').append(status).append('-').append("id-").append((Object) null).toString());
					rememberState(returnCode, returnValue, 5);
				} else {
					try {
						AppUtils.log(-7464025540663381860L, new Object[0]);
						// A successful writeId ends quietly. If it fails, the id bytes are
						// URL-encoded, normalized and saved under key 35 as a fallback, which also
						// ends quietly.
						byte[] codeBytes = Base64Codec.decode(rawId);
						if ((codeBytes != null) && (codeBytes.length != 0)) {
							if (CodeVerifier.writeId(returnCode, returnValue, codeBytes)) {
								return;
							}
							AppUtils.log(-3278931486421430763L, new Object[0]);
							setPendingMessage(new StringBuffer().append(token).append('-').append(status).append('-').append("id-write-error").toString());
							try {
								String codeStr = AppUtils.normalize(UrlCodec.encodeBytes(codeBytes, true), false);
								if ((codeStr != null) && (codeStr.length() != 0)) {
									PrivacyStore.setString(35, codeStr);
									return;
								}
							}
							catch (RecordStoreException rse) {
								// Only a store failure sets message 86. Other throwables keep the
								// default text; both cases then record kind 5.
								AppUtils.log(-4411758442663021821L, new Object[]{ rse });
								displayMessage = LangResources.getString(86);
							}
							catch (Throwable t) {
								AppUtils.log(166185976128568265L, new Object[]{ t });
							}
							rememberState(returnCode, returnValue, 5);
						} else {
							// An id that decodes to nothing leaves only a diagnostic; no attempt
							// state is recorded before the alert.
							AppUtils.log(3183886501438722635L, new Object[0]);
							setPendingMessage(new StringBuffer().append(token).append('-').append(status).append('-').append("id-").toString());
						}
					} catch (Throwable t) {
						AppUtils.log(-6648609965507785153L, new Object[]{ t });
						setPendingMessage(new StringBuffer().append(token).append('-').append(status).append('-').append("id-").append(t).toString());
						rememberState(returnCode, returnValue, 5);
					}
				}
			} else {
				AppUtils.log(-2029510140507181920L, new Object[]{ new StringBuffer(String.valueOf(status)).toString() });
				setPendingMessage(new StringBuffer().append(token).append("-unknown-status-").append(status).toString());
				rememberState(returnCode, returnValue, 5);
			}
			// Common exit for every branch that did not return; a null displayMessage becomes
			// string 92 in showAlert.
			onRequestError(e, displayMessage, null);
		} else {
			AppUtils.log(2415532057391433793L, new Object[]{ new StringBuffer(String.valueOf(token)).toString() });
			handleLoginResponse(e);
		}
	}
	
	/**
	 * Records kind 5 using this screen's own number for any non-IO throwable or a pin exception.
	 * Certificate reason 3 or 12 selects message 106 and reason 6 selects 107. Any other reason
	 * shows an alert whose action comes from createCertInstaller, and a pin exception shows the
	 * default alert.
	 */
	public void onRequestError(ServerRequest request, String errorMessage, Throwable t) {
		AppUtils.log(-2854072703587428450L, new Object[]{ new StringBuffer(String.valueOf(request.tag)).toString(), t });
		if (((t != null) && (!(t instanceof IOException))) || ((t instanceof PinCertificateException))) {
			rememberState(countryCode, phoneNumber, 5);
		}
		if ((t instanceof CertificateException)) {
			CertificateException ce = (CertificateException)t;
			byte reason = ce.getReason();
			if ((t instanceof PinCertificateException)) {
				ChatSessionManager.getInstance().sendCertStat(new StringBuffer("pin=").append(reason).toString());
				showAlert(null, null, null);
				return;
			}
			if ((reason == 3) || (reason == 12)) {
				errorMessage = LangResources.getString(106);
			} else if (reason != 6) {
				showAlert(errorMessage, null, ChatSessionManager.getInstance().createCertInstaller(null, String.valueOf(reason)));
				return;
			} else {
				errorMessage = LangResources.getString(107);
			}
		}
		showAlert(errorMessage, null, null);
	}
	
	/**
	 * Requires both login and pw; if either is empty, the reply is reported as a bad response. The
	 * status is only logged, so an expired reply is saved just like an ok one.
	 */
	public void handleLoginResponse(ServerRequest e) {
		String status = e.getValue("status", "");
		String accountId = e.getValue("login", "");
		String password = e.getValue("pw", "");
		String type = e.getValue("type", "");
		String price = e.getValue("price", "");
		String kind = e.getValue("kind", "");
		String expiration = e.getValue("expiration", "");
		if ((accountId.length() == 0) || (password.length() == 0)) {
			AppUtils.log(-1580639681535360976L, new Object[]{ new StringBuffer(String.valueOf(e.tag)).toString(), new StringBuffer(String.valueOf(status)).toString() });
			setPendingMessage(new StringBuffer().append(e.tag).append('-').append(status).append('-').append("bad-response").toString());
			onRequestError(e, null, null);
			return;
		}
		if (status.equals("ok")) {
			AppUtils.log(-5085933424583826647L, new Object[]{ new StringBuffer(String.valueOf(e.tag)).toString() });
		} else {
			AppUtils.log(7186165751817487334L, new Object[]{ new StringBuffer(String.valueOf(e.tag)).toString() });
		}
		try {
			// Resets key 65, the wait value stored by the 429 branch of the exist handling.
			PrivacyStore.set(65, 0);
		} catch (RecordStoreException rse) {
			AppUtils.log(-6874159094377018839L, new Object[0]);
		}
		String licenseContent = null;
		try {
			// kind is optional, but status, type, expiration and price must all be present.
			if ((status.length() != 0) && (type.length() != 0) && (expiration.length() != 0) && (price.length() != 0)) {
				MessageParser content = new MessageParser();
				content.put("status", status);
				content.put("type", type);
				content.put("kind", kind);
				content.put("expiration", expiration);
				content.put("price", price);
				// getLong falls back to 0, so a non-numeric or non-positive expiration leaves
				// licenseContent null, and null is what gets saved.
				if (content.getLong("expiration", 0L) > 0L) {
					licenseContent = content.toString();
				}
			}
		}
		catch (XmlException xe) {
			AppUtils.log(3086388948012561810L, new Object[]{ xe });
		}
		try {
			// Saves the number from the request, not this screen's profile fields.
			saveRegistration(e.mcc, e.inputValue, accountId, password, licenseContent);

			onReset();
			// A type of "new" passes 1 to ResultCommand; any other type passes 0.
			int isNew = AppUtils.textEquals(type, "new") ? 1 : 0;
			ResultCommand cmd = new ResultCommand(null, isNew);
			ChatSessionManager.getInstance().setScreen(cmd);
		}
		catch (RecordStoreException rse) {
			AppUtils.log(8518259664319193464L, new Object[]{ new StringBuffer(String.valueOf(e.tag)).toString(), rse });
			setPendingMessage(new StringBuffer().append(e.tag).append('-').append(status).append(':').append(' ').append(rse).toString());
			onRequestError(e, LangResources.getString(86), rse);
		}
	}
	
	/*
	 * Task management
	 */
	
	protected boolean startRequest(int mcc, String value) {
		// Unlike the other two start methods, this one takes the number as arguments rather than
		// using the stored profile.
		AppUtils.log(7555570722465777891L, new Object[0]);
		return startTask(ServerRequest.createExistRequest(mcc, value, this));
	}
	
	protected final boolean startRequestWith(String method) {
		AppUtils.log(874092206011521165L, new Object[]{ new StringBuffer(String.valueOf(method)).toString() });
		return startTask(ServerRequest.createCodeRequest(countryCode, phoneNumber, method, this));
	}
	
	protected boolean startCodeRequest(String code) {
		AppUtils.log(-5304312378765956549L, new Object[0]);
		return startTask(ServerRequest.createRegisterRequest(countryCode, phoneNumber, code, this));
	}
	
	/**
	 * Synchronized, so two callers cannot both pass the busy check. currentTask is set before
	 * writeParams and cleared if that fails, so a failed setup does not leave the screen looking
	 * busy.
	 */
	private synchronized boolean startTask(ServerRequest task) {
		if (isTaskRunning()) {
			AppUtils.log(7893574003802353581L, new Object[]{ new StringBuffer(String.valueOf(task.tag)).toString() });
			return false;
		}

		currentTask = task;
		if (!task.writeParams()) {
			currentTask = null;
			return false;
		}

		task.start();
		return true;
	}
	
	/**
	 * Cancels only when the current task is a code request for the same method; otherwise it does
	 * nothing.
	 */
	protected final void cancelCodeRequest(String method) {
		ServerRequest task = currentTask;
		if ((task != null) && (task.tag.equals("code")) && (task.code.equals(method))) {
			task.cancel();
		}
	}
	
	protected void cancelTask() {
		ServerRequest task = currentTask;
		if (task != null) {
			task.cancel();
		}
	}
	
	/**
	 * Also returns false once the task has finished, even if it was a code request for this
	 * method.
	 */
	protected final boolean isCodePending(String method) {
		ServerRequest task = currentTask;
		if ((task != null) && (!task.isFinished())) {
			return (task.tag.equals("code")) && (task.code.equals(method));
		}
		return false;
	}
	
	protected boolean isTaskRunning() {
		ServerRequest task = currentTask;
		return (task != null) && (!task.isFinished());
	}
	
	/*
	 * Persistence helpers
	 */
	
	public static void saveStoredCode(boolean save) throws RecordStoreException {
		// With true, key 27 is set to null and the mapped network type is written to key 4 in one
		// call. With false, key 27 is simply removed.
		if (save) {
			SettingEntry[] updates = new SettingEntry[2];
			updates[0] = new SettingEntry(27, null);
			updates[1] = new SettingEntry(4, new Integer(mapNetworkType()));
			PrivacyStore.setAll(updates);
		} else {
			PrivacyStore.remove(27);
		}
	}
	
	/**
	 * -1 and 0 map to 2; 1, 2 and 4 map to 3; any other code is returned unchanged (e.g. 5 stays
	 * 5).
	 */
	private static int mapNetworkType() {
		int platformCode = LicenseStore.getPlatformCode();
		switch (platformCode) {
		case -1:
		case 0:
			return 2;
		case 1:
		case 2:
		case 4:
			return 3;
		}
		return platformCode;
	}
	
	public static void saveNetworkType() throws RecordStoreException {
		PrivacyStore.set(4, mapNetworkType());
	}
	
	/**
	 * Writes all thirteen keys in one setAll. This includes clearing the cached code (27), setting
	 * key 4 to -1 and setting keys 60 to 62 to "all". It then sends message 73 on a first
	 * registration and 15 otherwise.
	 */
	private static void saveRegistration(int countryCode, String phoneNumber, String accountId, String password, String licenseValue) throws RecordStoreException {
		// Must be read before setAll, which writes the account id into key 5.
		boolean firstRegistration = LicenseStore.isAccountIdEmpty();

		SettingEntry[] updates = new SettingEntry[13];
		updates[0] = new SettingEntry(5, accountId);
		updates[1] = new SettingEntry(34, password);
		updates[2] = new SettingEntry(45, new Integer(countryCode));
		updates[3] = new SettingEntry(46, phoneNumber);
		updates[4] = new SettingEntry(27, null);
		updates[5] = new SettingEntry(4, new Integer(-1));
		updates[6] = new SettingEntry(37, licenseValue);
		updates[7] = new SettingEntry(12, DeviceInfo2.getImsi());
		updates[8] = new SettingEntry(6, null);
		updates[9] = new SettingEntry(32, null);
		updates[10] = new SettingEntry(60, "all");
		updates[11] = new SettingEntry(61, "all");
		updates[12] = new SettingEntry(62, "all");
		PrivacyStore.setAll(updates);
		ChatSessionManager.getInstance().refreshOwnJid();

		if (firstRegistration) {
			ChatSessionManager.getInstance().sendSimple((byte)73);
		} else {
			if (ChatSessionManager.getInstance().hidden) {
				ChatSessionManager.getInstance().sendCertStat("reg=httpscert");
			}
			ChatSessionManager.getInstance().sendSimple((byte)15);
		}
	}

	public static void resetStoredState() throws RecordStoreException {
		clearRegistrationKeys(false);
	}

	/**
	 * Clears keys 2, 4, 27, 36 and 44, plus key 5 when the flag is true. The array is sized to
	 * match, 5 or 6 entries. It then sends a receipt with 0 and false.
	 */
	public static void clearRegistrationKeys(boolean preserveNetworkType) throws RecordStoreException {
		SettingEntry[] resets = new SettingEntry[5 + (preserveNetworkType ? 1 : 0)];
		resets[0] = new SettingEntry(2, null);
		resets[1] = new SettingEntry(4, null);
		resets[2] = new SettingEntry(27, null);
		resets[3] = new SettingEntry(36, null);
		resets[4] = new SettingEntry(44, null);
		if (preserveNetworkType) {
			resets[5] = new SettingEntry(5, null);
		}
		PrivacyStore.setAll(resets);
		ChatSessionManager.getInstance();
		ChatSessionManager.sendReceipt(0L, false);
	}

	/**
	 * Writes the integer under key 3 and the string under key 2; clearRegistrationKeys clears key
	 * 2 but not key 3.
	 */
	public static void storeKeyValue(int key, String value) throws RecordStoreException {
		SettingEntry[] updates = new SettingEntry[2];
		updates[0] = new SettingEntry(3, new Integer(key));
		updates[1] = new SettingEntry(2, value);
		PrivacyStore.setAll(updates);
	}

	public static String computeKey(int countryCode, String phoneNumber) {
		return AppUtils.computeKey(countryCode, phoneNumber);
	}
}

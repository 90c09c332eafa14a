package com.lanvedor.client.test;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.AppConstants;
import unnamed.AppState;
import unnamed.AppUtils;
import unnamed.ChatSessionManager;
import unnamed.CodeEntryScreen;
import unnamed.DisplayManager;
import unnamed.LicenseStore;
import unnamed.Markers;
import unnamed.PlatformDetector;
import unnamed.RegistrationRetryScreen;
import unnamed.ReplyHandler;
import unnamed.Screen;
import unnamed.SmsVerifyScreen;
import unnamed.UpgradeChecker;
import unnamed.WelcomeScreen;

/**
 * The main MIDlet: the screens. The background MIDlet (WhatsAppBG) keeps the
 * connection; ChatSessionManager links the two and runs the screens.
 */
public class ContactListMidlet extends MIDlet {
		private static ContactListMidlet instance;

		public DisplayManager _display;

		private Display display;

		// set by hide() until the MIDlet is shown again
		private boolean hidden;

		public static ContactListMidlet getInstance() {
			return instance;
		}

		public String getMidletVersion() {
			return getAppProperty(AppConstants.midletVersionHeader);
		}

		public void startApp() {
			if (instance != null) {
				// back from the background
				hidden = false;
				Screen current = ChatSessionManager.getInstance().getCurrentScreen();
				if (current != null) {
					_display.showScreen(current);
				} else {
					startupScreenflow();
				}
				return;
			}
			if (PlatformDetector.ashaPlatform && AppUtils.isNokiaLegacyPlatform()) {
				notifyDestroyed();
				return;
			}
			long startTime = System.currentTimeMillis();
			instance = this;
			display = Display.getDisplay(this);
			_display = new DisplayManager(display);
			AppState.init(2);

			// Initialize our logger (with our versioning information)
			String ver = getMidletVersion();
			AppUtils.startLogging(". version " + ver, false);

			Runtime r = Runtime.getRuntime();
			AppUtils.logEntry(-2343928318394735605L, new Object[] { ver + "", r.freeMemory() + "" });

			Markers.write();

			ChatSessionManager manager = ChatSessionManager.getInstance();
			manager.start2(null, startTime);
			LicenseStore.createTrialRecord(ver); // first start and version change: clears the update flag and the kept version
			UpgradeChecker.checkForUpgrade(ver); // once in 5 days: a newer version is kept for the main screen's banner

			startupScreenflow();

			AppUtils.logEntry(4511445034042861052L, new Object[] { r.freeMemory() + "" });
		}

		public void pauseApp() {
			AppUtils.logRecord(4865111809097686643L, new Object[0]);
		}

		public void destroyApp(boolean unconditional) {
			AppUtils.logRecord(-2386028495947534720L, new Object[] { unconditional + "" });
		}

		/**
		 * Shows the screen that the registration state calls for: the terms,
		 * the first sync or the chats once registered, the wait before a new
		 * code may be asked for, the code once one was asked for (stage 2 or
		 * 3), or else the phone number.
		 */
		public Screen startupScreenflow() {
			Screen next;
			int stage = LicenseStore.getPlatformCode();
			if (!LicenseStore.isFlag16()) {
				next = new WelcomeScreen();
			} else if (LicenseStore.hasAccountId() && stage == -1) {
				if (!LicenseStore.isFlag6() || LicenseStore.isMode0()) {
					next = new ReplyHandler();
				} else {
					next = ChatSessionManager.getInstance().ensureMainScreen();
				}
			} else if (LicenseStore.getTrialEnd() > System.currentTimeMillis()) {
				next = new RegistrationRetryScreen();
			} else if (stage == 2 || stage == 3) {
				next = new CodeEntryScreen();
			} else {
				next = new SmsVerifyScreen();
			}
			ChatSessionManager.getInstance().setScreen(next);
			return next;
		}

		/** Sends the MIDlet to the background; the background MIDlet stays. */
		public void hide() {
			hidden = true;
			ChatSessionManager.getInstance().sendPause();
			display.setCurrent(new BlankCanvas((byte) 0));
			display.setCurrent(null);
		}

		public boolean inHide() {
			return hidden;
		}

		public void onUncaughtException(String where, Throwable t) {
			AppUtils.logEntry(-6216346318047296347L, new Object[] { where + "", t });
			LicenseStore.reportException(false, where, t);
		}
	}

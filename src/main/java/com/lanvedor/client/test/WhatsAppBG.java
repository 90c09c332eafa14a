/*
 * Background resident MIDlet that sets up state, logging and the main controller on start, logs on
 * pause, and saves pending data on destroy. Start logs free memory once before and once after the
 * controller setup.
 */
package com.lanvedor.client.test;

import com.nokia.mid.s40.bg.BGUtils;

import javax.microedition.midlet.MIDlet;

import unnamed.AppConstants;
import unnamed.AppState;
import unnamed.AppUtils;
import unnamed.Markers;
import unnamed.MainController;
import unnamed.PlatformDetector;

public class WhatsAppBG extends MIDlet {
		private static WhatsAppBG instance;
		public static WhatsAppBG getInstance() {
			return instance;
		}
		public String getMidletVersion() {
			return getAppProperty(AppConstants.midletVersionHeader);
		}

		public void startApp() {
			// Leaves before instance is set, so getInstance stays null in this case.
			if (PlatformDetector.ashaPlatform && AppUtils.isNokiaLegacyPlatform()) {
				notifyDestroyed();
				return;
			}
			instance = this;
			BGUtils.setBGMIDletResident(true);
			AppState.init(1);

			// Initialize our logger (with our versioning information)
			String ver = getAppProperty(AppConstants.midletVersionHeader);
			AppUtils.startLogging( ". version " + ver, true);

			Runtime r = Runtime.getRuntime();
			AppUtils.logEntry( -2343928318394735605L, new Object[] {ver + "", r.freeMemory() + "" });

      Markers.write();

			MainController mctrl = MainController.getInstance();

			mctrl.initialize();

			// Asks for collection first so the next free memory figure shows what setup kept.
			r.gc();

			AppUtils.logEntry( 4511445034042861052L, new Object[] { r.freeMemory() + "" });

		}

		public void pauseApp() {
			AppUtils.logRecord( 4865111809097686643L, new Object[0] );
		}

		public void destroyApp( boolean unconditional ) {
			// The inner catch logs a failed save so the closing record is still written; the outer
			// catch makes sure destroy never throws.
			try {
				try {
					AppUtils.writeNoticeFile();
					MainController.getInstance().flushPending();
				} catch ( Throwable t ) {
					AppUtils.logRecord( -2106273303500825867L, new Object[] { t + "" } );
				}
				AppUtils.logRecord( -2386028495947534720L, new Object[] { unconditional + "" } );
			} catch ( Throwable e ) {
			}
		}
	}

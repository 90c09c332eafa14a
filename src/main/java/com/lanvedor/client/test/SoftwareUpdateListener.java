/*
 * Handles the update menu command by asking the platform to open its software update entry,
 * picking the request string by platform, then hiding the midlet.
 */
package com.lanvedor.client.test;

import javax.microedition.io.ConnectionNotFoundException;

import unnamed.CommandListener2;
import unnamed.MenuCommand;
import unnamed.PlatformDetector;
import unnamed.Widget;

final class SoftwareUpdateListener implements CommandListener2 {
		private final ContactListMidlet midlet;
		private final MenuCommand updateCommand;

		SoftwareUpdateListener(ContactListMidlet midlet, MenuCommand updateCommand) {
			this.midlet = midlet;
			this.updateCommand = updateCommand;
		}

		public boolean handleCommand(MenuCommand command, Widget source) {
			if (command == updateCommand) {
				try {
						// Asha devices take the update manager scheme; every other platform takes
						// the local app one.
						if(PlatformDetector.ashaPlatform)
							midlet.platformRequest("x-update-manager:menu");
						else
							midlet.platformRequest("localapp://software_update");

				} catch (ConnectionNotFoundException e) {
					// A failed platform request is reported to the midlet rather than thrown, so
					// the command still counts as handled.
					midlet.onUncaughtException("fw update", e);
				}
				finally {
					// Runs on success and on failure, so the midlet hides either way.
					midlet.hide();
				}
				return true;
			}
			return false;
		}
	}

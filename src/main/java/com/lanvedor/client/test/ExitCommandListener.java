/*
 * Handles the exit menu command by opening the store URL through the upgrade screen, with no
 * screen passed in; any other command is left unconsumed.
 */
package com.lanvedor.client.test;

import unnamed.CommandListener2;
import unnamed.MenuCommand;
import unnamed.Screen;
import unnamed.UpgradeScreen;
import unnamed.Widget;

final class ExitCommandListener implements CommandListener2 {
		private final ContactListMidlet midlet;
		private final MenuCommand exitCommand;

		ExitCommandListener( ContactListMidlet midlet, MenuCommand exitCommand) {
			this.midlet = midlet;
			this.exitCommand = exitCommand;
		}

		public boolean handleCommand(MenuCommand command, Widget source) {
			// Matching is by reference, so only the exact command object given to the constructor
			// triggers this.
			if (command == exitCommand) {
				UpgradeScreen.openStoreUrl((Screen)null, true);
				return true;
			}
			return false;
		}
	}

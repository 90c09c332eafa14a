/*
 * A safe task whose only work is hiding the midlet; the message goes to the base task.
 */
package com.lanvedor.client.test;

import unnamed.SafeTask;

final class HideOnDismissScreen extends SafeTask {
		private final ContactListMidlet midlet;

		HideOnDismissScreen(ContactListMidlet midlet, String p_message) {
			super(p_message);
			this.midlet = midlet;
		}

		protected  void execute() {
			midlet.hide();
		}
	}

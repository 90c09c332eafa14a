/*
 * Builds a screen with a vertical container holding an optional section header above a message,
 * plus an exit command that hides the midlet.
 */
package com.lanvedor.client.test;

import unnamed.LangResources;
import unnamed.SectionHeader;
import unnamed.MenuCommand;
import unnamed.LinkTextItem;
import unnamed.Container;
import unnamed.Widget;
import unnamed.Screen;

final class MessageForm extends Screen {
		private final MenuCommand exitCommand;

		public MessageForm(String title, String message) {
			exitCommand = new MenuCommand(LangResources.getString(142), MenuCommand.PRIORITY_15, 0);
			Container vbox = new Container(8L, true);
 			addComponent(vbox);

			// A null title simply leaves out the header, so the message sits at the top.
			if (title != null) {
				SectionHeader sectionHeader = new SectionHeader(title);
				vbox.add(sectionHeader);
			}
 			LinkTextItem linkTextItem = new LinkTextItem(message);
			linkTextItem.setMargins(0, 9,0, 16);
			vbox.add(linkTextItem);
 			addItem(exitCommand);
		}

		public boolean handleCommand(MenuCommand command, Widget source) {
			// The base screen always sees the command first; its result is returned only when the
			// command is not exit.
			boolean consumed = super.handleCommand(command, source);
			if (command == exitCommand) {
				// Exit is always reported as handled, whatever the base class returned.
				ContactListMidlet.getInstance().hide();
				return true;
			} else {
				return consumed;
			}
		}
	}

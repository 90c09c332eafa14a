package com.lanvedor.client.test;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/*
special canvas that never paints anything
*/
final class BlankCanvas extends Canvas {
		private BlankCanvas() {
		}

		/**
		 * Draws nothing at all.
		 */
		protected  void paint( Graphics g) {
		}

		/**
		 * Package-private entry point; the byte argument is ignored and only selects this
		 * overload.
		 */
		BlankCanvas(byte unused) {
			this();
		}
	}

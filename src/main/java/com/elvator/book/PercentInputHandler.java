/*
 * Turns a typed percentage into a text position and jumps the reader there.
 */
package com.elvator.book;

import com.elvator.support.app.InputDialog;

class PercentInputHandler implements InputDialog.IInputHandler {
	final ReadMenuHandler readMenu;
	final ListMenuDialog dialog;
	
	PercentInputHandler(ReadMenuHandler readMenu, ListMenuDialog dialog) {
		this.readMenu = readMenu;
		this.dialog = dialog;
	}

	@Override
	public void onInput(String input) {
		int percent = Integer.parseInt(input);
		// Multiplying before dividing keeps small percentages from rounding to zero: a length of
		// 50000 and 37 give 18500. ReadMenuHandler pairs this handler with PercentValidator, which
		// admits only 0 to 100.
		int position = ((int) this.readMenu.text.getLength()) * percent / 100;
		readMenu.menu.reader.jumpToPosition(position, true);
		this.dialog.dismiss();
	}
}

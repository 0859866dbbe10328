/*
 * Accepts only whole numbers from 0 to 100 for the position-jump prompt.
 */
package com.elvator.book;

import com.elvator.book.kc.R;
import com.elvator.support.app.Validator;

class PercentValidator implements Validator {
	final ReadMenuHandler readMenu;

	PercentValidator(ReadMenuHandler readMenu) {
		this.readMenu = readMenu;
	}

	@Override
	public String getLimitString() {
		return readMenu.menu.reader
				.getString(R.string.input_range_is_0_to);
	}

	@Override
	public int getMaxLength() {
		return -1;
	}

	@Override
	public boolean isMultiLine() {
		return false;
	}

	@Override
	public String isValid(String src) {
		try {
			int percent = Integer.parseInt(src);
			if (percent >= 0 && percent <= 100) {
				return null;
			}
			return readMenu.menu.reader
					.getString(R.string.invalid_input_plea);
		} catch (Exception e) {
			e.printStackTrace();
			return readMenu.menu.reader
					.getString(R.string.input_error_please);
		}
	}
}

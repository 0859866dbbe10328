/*
 * Builds and runs the top-level read menu. Its rows are the enabled ReadMenuItem values, each
 * given its enum ordinal as command id, plus a voice-settings row with id -1 for local books.
 * onCommand maps the id back through values(). Most actions push a submenu through BookMenu or
 * open an input dialog or async task. Those handlers read menu, navigator and text from this
 * object.
 */
package com.elvator.book;

import android.text.InputType;

import com.elvator.book.kc.R;
import com.elvator.common.ListItem;
import com.elvator.common.MenuEntry;
import com.elvator.common.VoiceOutput;
import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.InputDialog;

import java.util.List;

class ReadMenuHandler extends ListMenuDialog.PopupMenuItem {
	final BookMenu menu;
	final ReadNavigator navigator;
	final BookText text;

	ReadMenuHandler(BookMenu menu, ReadNavigator navigator, BookText text) {
		this.menu = menu;
		this.navigator = navigator;
		this.text = text;
	}

	@Override
	public String getTitle() {
		return menu.reader.getString(R.string.read_menu);
	}

	@Override
	public void onCommand(ListMenuDialog listMenuDialog, ListItem listItem) {
		int cmdId = listItem.cmdStrId;
		// -1 is the voice personalization entry
		if (-1 == cmdId) {
			VoiceSettingsActivity.open(listMenuDialog.getContext(),
					menu.getBookInSelf().bookid);
			listMenuDialog.dismiss();
			return;
		}
		// The lookup is valid because populateItems uses the ordinal as the row id.
		ReadMenuItem readMenuitem = ReadMenuItem.values()[cmdId];
		// While BookSpeaker.isEvaluated is true, only AddBookMark and JumpPage run. Every other
		// item speaks a notice and leaves the menu open.
		if (readMenuitem != ReadMenuItem.AddBookMark
				&& readMenuitem != ReadMenuItem.JumpPage
				&& BookSpeaker.isEvaluated(menu.reader)) {
			VoiceOutput.getInstance().speak(
					menu.reader
							.getString(R.string.this_function_is_no));
			return;
		}

		// Cases that return keep the dialog for a pushed submenu. Cases that break reach the
		// dismiss call at the end, so the JumpPos and Find prompts replace the menu.
		switch (readMenuitem) {
		case AddBookMark:
			menu.reader.addBookmark();
			break;
		case JumpPage:
			menu.reader.jumpByKey(null);
			break;
		case JumpPos:
			InputDialog.openInput(menu.reader,
					menu.reader
							.getString(R.string.please_enter_the_pe),
					null, null, InputType.TYPE_CLASS_PHONE, new PercentValidator(this),
					new PercentInputHandler(this, listMenuDialog));
			break;
		case Net_AddBookMark:
			menu.reader.addBookmark();
			break;
		case JumpMode:
		case Net_JumpMode:
			navigator.showUnitMenu(listMenuDialog);
			return;
		case Find:
			InputDialog
					.openInput(
							menu.reader,
							menu.reader
									.getString(R.string.please_enter_keywor),
							null, null, InputType.TYPE_CLASS_TEXT, InputDialog.DefaultValidator,
							new SearchInputHandler(this));
			break;
		case Chapter: {
			BookInSelf bookInSelf = menu.getBookInSelf();
			List<Chapter> chapters = bookInSelf.getBookChapters();
			// Stored chapters open at once. An empty list starts ChapterLoadTask under a progress
			// dialog, and the task opens the chapter menu itself if detection finds chapters.
			if (!chapters.isEmpty()) {
				menu.showChapterMenu(listMenuDialog, bookInSelf);
			} else {
				AsyncTaskDialog.open(menu.reader, null,
						menu.reader
								.getString(R.string.intelligent_section),
						new ChapterLoadTask(this, listMenuDialog,
								bookInSelf, chapters));
			}

		}
			return;
		case Note: {
			BookInSelf bookInSelf = menu.getBookInSelf();
			// Note and Sign share showNoteMenu. The boolean chooses notes (true) or tags (false),
			// and null makes it load them from the book.
			menu.showNoteMenu(listMenuDialog, bookInSelf, text, true,
					null);
			return;
		}
		case Sign: {
			BookInSelf bookInSelf = menu.getBookInSelf();
			menu.showNoteMenu(listMenuDialog, bookInSelf, text, false,
					null);
			return;
		}
		case Net_Chapter:
			Fusion.syncForceTTS(menu.reader
					.getString(R.string.section_skipping_is));
			break;
		case AutoSleep:
			menu.showAutoSleepMenu(listMenuDialog);
			return;
		default:
			break;
		}
		listMenuDialog.dismiss();
	}

	@Override
	public void populateItems(List<MenuEntry> results) {
		ReadMenuItem[] readMenuItems = ReadMenuItem.values();
		boolean isBookInSelf = this.menu.isBookInSelf();
		for (int i = 0; i < readMenuItems.length; ++i) {
			ReadMenuItem menuItem = readMenuItems[i];
			// The row id is the ordinal i, not the position in results, so hidden items leave gaps
			// in the ids. onCommand relies on this.
			if (menuItem.isEnabled(isBookInSelf)) {
				ListItem listItem;
				if (menuItem == ReadMenuItem.JumpMode) {
					listItem = new ListItem(i, menuItem.getLabel(),
							this.navigator.getUnitName());
				} else if (menuItem == ReadMenuItem.AutoSleep) {
					// The stored setting indexes autoSleepLabels, so it must stay within 0 to 9.
					// The label order matches BookMenu.showAutoSleepMenu, where the setting is
					// written.
					int autoSleep = BookApplication.getInstance().getAutoSleep();
					int[] autoSleepLabels = { R.string.no_auto_sleep,
							R.string.auto_sleep_5min,
							R.string.auto_sleep_10min,
							R.string.auto_sleep_15min,
							R.string.auto_sleep_20min,
							R.string.auto_sleep_30min,
							R.string.auto_sleep_45min,
							R.string.auto_sleep_60min,
							R.string.auto_sleep_90min,
							R.string.auto_sleep_120min };
					listItem = new ListItem(i, menuItem.getLabel(),
							this.menu.reader.getString(autoSleepLabels[autoSleep]));
				} else {
					listItem = new ListItem(i, menuItem.getLabel());
				}
				results.add(listItem);
			}
		}

		// Id -1 cannot clash with any ordinal.
		if (this.menu.isBookInSelf()) {
			results.add(new ListItem(-1,
					this.menu.reader.getString(R.string.voice_personalizati_1)));
		}
	}
}

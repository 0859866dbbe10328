/*
 * Runs a voice-driven, multi-level list menu for a book reader. The menu covers the home menu,
 * bookshelf browsing and search, per-book actions, bookmarks, background music, and reading and
 * voice settings. Each level is pushed with notifyNewLevelEnter, carrying either fixed label ids
 * or a refresher that refills the shared mItemList, plus a click listener that reads mItemList by
 * position; notifyBackToPreviousLevel pops one or more levels. Click handlers store the current
 * choice in fields such as the selected set id, book index, book, bookmark and music entry, and
 * later handlers and onActivityResult read those fields, so a selection must come before the
 * action that uses it. Destructive actions first open DialogActivity and do their database and
 * file work only when the matching request code returns RESULT_OK.
 */
package com.elvator.book;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.elvator.book.kc.R;
import com.elvator.book.syncv1.Syncv1Activity;
import com.elvator.common.ActivityHelper;
import com.elvator.common.AppHelper;
import com.elvator.common.DialogActivity;
import com.elvator.common.ListItem;
import com.elvator.common.MenuEntry;
import com.elvator.common.Util_;
import com.elvator.common.VoiceOutput;
import com.elvator.dmbook.bean.BookInVoicePreference;
import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.InputDialog;
import com.elvator.support.auth.IDAuthTask;
import com.elvator.support.auth.NewDAuth;
import com.elvator.support.tts.InVoiceEngineSettingsFragment;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.umeng.analytics.MobclickAgent;

import lib.json.util.JsonHelper;
import permission.easy.PermissionCallback;
import permission.easy.PermissionHelper;
import permission.easy.PermissionRequest;
import permission.easy.PermissionResult;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * onCreate pushes the home menu as level 1, and onBackPressed finishes the activity from that
 * level instead of popping it.
 */
public class BookList extends CommonListActivity{
	
	/**
	 * Created and started in onCreate; its onConfirmed is called when request code 1000 comes back
	 * with RESULT_OK.
	 */
	private AppHelper appHelper;

	/**
	 * Request codes for the confirmation dialogs. Each value must differ from the other codes
	 * tested in onActivityResult (3, 8, 9, 1000), or a result would run the wrong branch.
	 */
	private static final int DEL_BOOKSHELF = 10, DEL_BOOKSHELFANDFILE = 11,
			DEL_BOOK = 12, DEL_BOOKANDFILE = 13, DEL_BOOKMARK = 14, CLEAR_BOOKMARKS = 15;
	
	/**
	 * SEL_FILE returns a picked background-music file, and ADD_TO_SHELF returns from the file
	 * explorer opened in add-to-shelf mode.
	 */
	private static final int SEL_FILE = 8,ADD_TO_SHELF=9;
	
	/**
	 * Set true when the settings level is entered and cleared by onBackPressed when backing out of
	 * level 2.
	 */
	private boolean settingsOpened = false;
	
	/**
	 * Integer setting whose stored value is the position of the chosen label (0 to 9), not a
	 * number of minutes. The default 0 maps to the no-auto-sleep label.
	 */
	SettingOption autoSleepSetting = new SettingOption(
			R.string.auto_sleep_time,
			1,
			0,
			"BookReadAutoSleepValue",
			new int[] { R.string.no_auto_sleep, R.string.auto_sleep_5min, R.string.auto_sleep_10min,
					R.string.auto_sleep_15min, R.string.auto_sleep_20min,
					R.string.auto_sleep_30min, R.string.auto_sleep_45min,
					R.string.auto_sleep_60min, R.string.auto_sleep_90min,
					R.string.auto_sleep_120min }, new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 }, null, R.string.auto_sleep_time_w, "");

	/**
	 * Boolean setting. boolValues pairs true with the first label and false with the second, and
	 * defaultValue 0 picks boolValues[0], so an unset key reads as true. The settings menu toggles
	 * it with toggleSetting using the same default.
	 */
	SettingOption autoReadNextSetting = new SettingOption(
			R.string.auto_read_next,
			0,
			0,
			"AutoReadNextValue",
			new int[] { R.string.open, R.string.close }, null, new boolean[] { true, false }, R.string.auto_read_next_w, "");

	/**
	 * The stored values are the font sizes themselves, and the default 24 matches an entry, so
	 * buildSettingItems can find a label for an unset key.
	 */
	SettingOption fontSizeSetting = new SettingOption(
			R.string.setfontsize,
			1,
			24,
			"bookfontsize",
			new int[] { R.string.fontsize_24, R.string.fontsize_48,
					R.string.fontsize_96 },
			new int[] { 24, 48, 96 },
			null, R.string.setfontsize_w, "");

	/**
	 * Seven labels map to stored values 0 to 6 by position, with 0 as the default.
	 */
	SettingOption backgroundModeSetting = new SettingOption(
			R.string.setbackgroundmode,
			1,
			0,
			"backgroundmode",
			new int[] { R.string.yangpizhi, R.string.shuimojiaonan,
					R.string.huyanmoshi, R.string.huadengchushang,R.string.fenhongjiyi, R.string.baisemosha, R.string.kafeishiguang },
			new int[] { 0, 1, 2, 3, 4, 5, 6 },
			null, R.string.setbackgroundmode_w, "");


	
	/**
	 * Splits a title of the form "name：textWhenOn；textWhenOff" using full-width colon and
	 * semicolon. Group 2 becomes the row's intro when the setting is on and group 3 when it is
	 * off.
	 */
	Pattern titlePattern = Pattern.compile("^(.+)：(.+)；(.+)$");
	
	

	/**
	 * Sets the row order of the settings level. bg_music_setting has no SettingOption, so
	 * buildSettingItems adds it as a plain row without a value.
	 */
	int[] settingsTitleIds = new int[] { R.string.bg_music_setting, R.string.auto_sleep_time, R.string.auto_read_next,
			R.string.setfontsize, R.string.setbackgroundmode };

	/**
	 * Returns true, so the flag check in SettingOption.showOptions never blocks a voice-role
	 * value.
	 */
	private boolean isMultiRoleAllowed() {
		return true;
	}

	/**
	 * Rebuilds the settings level in this order: the voice row showing the default engine's name,
	 * the five rows from buildSettingItems, and then the remember-last-reading switch.
	 */
	ItemListHandler settingsRefresher = new ItemListHandler() {
		@Override
		public void doSomethingWithItemList() {
			mItemList.clear();
			mItemList.add(new ListItem(R.string.voice_setting, getString(R.string.voice_setting),
					BookVoiceConfig.defaultPreference.getInVoiceEngine().getName(BookList.this)));
			buildSettingItems(settingsTitleIds, new SettingOption[] { autoSleepSetting, autoReadNextSetting, fontSizeSetting,
					backgroundModeSetting });
			// The default true here must match the default passed to toggleSetting for this key,
			// or the shown state and the first toggle would disagree.
			boolean rememberLast = BookApplication.getInstance().getBoolean("remember_last_reading", true);
			ListItem rememberItem = new ListItem(R.string.remember_last_reading, getString(R.string.remember_last_reading),
					getString(rememberLast ? R.string.switch_on : R.string.close)) {
				@Override
				protected String getSpeakString() {
					return BookList.this.getString(R.string.remember_last_read) + getDescription();
				}
			};
			// The intro text describes the behaviour of the current state, so it is re-chosen on
			// every rebuild.
			rememberItem.detailedIntro = getString(rememberLast ? R.string.after_closing_open : R.string.when_enabled_the_l);
			mItemList.add(rememberItem);
		}
	};

	/**
	 * Dispatches on the cmdStrId the clicked row was built with rather than on its position, so
	 * settingsTitleIds can be reordered without changing this switch.
	 */
	AdapterView.OnItemClickListener mainMenuClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			int commandId = ((ListItem) mItemList.get(position)).cmdStrId;
			SettingOption option;
			switch (commandId) {
			case R.string.bg_music_setting:
				// The same refresher is passed in both refresher slots of the level.
				LevelInfo bgmusic = new LevelInfo(null, bgMusicClickListener, bgMusicListRefresher, bgMusicListRefresher);
				bgmusic.setStrings(getString(R.string.play_bg_music_w), getString(R.string.play_bg_music_w));
				notifyNewLevelEnter(BookList.this, bgmusic);
				break;
			case R.string.auto_sleep_time:
				option = autoSleepSetting;
				option.showOptions();
				break;
			case R.string.auto_read_next:
				// The auto-read-next row is flipped in place rather than opening
				// autoReadNextSetting's option list.
				toggleSetting("AutoReadNextValue", true, settingsRefresher);
				break;
			case R.string.setfontsize:
				option = fontSizeSetting;
				option.showOptions();
				break;
			case R.string.setbackgroundmode:
				option = backgroundModeSetting;
				option.showOptions();
				break;
			case R.string.voice_setting:
				// Wraps the engine settings for the default voice and appends a row with id 100.
				// Clicks on that row open the multi-role settings, and every other click goes to
				// the base fragment.
				enter(new InVoiceEngineSettingsFragment(BookList.this, BookVoiceConfig.defaultPreference) {
					@Override
					public void fillListView(List<MenuEntry> itemList) {
						super.fillListView(itemList);
						itemList.add(new ListItem(100, BookList.this.getString(R.string.read_aloud_in_multi)));
					}

					@Override
					public void onCmdItemClicked(ListItem item) {
						if (item.cmdStrId == 100) {
							showMultiRoleSettings();
						} else {
							super.onCmdItemClicked(item);
						}
					}
				});
				break;
			case R.string.remember_last_reading:
				toggleSetting("remember_last_reading", true, settingsRefresher);
				break;
			}
		}
	};
	
	/**
	 * Flips the stored boolean and speaks the new state (closed if it was on). The list is then
	 * rebuilt and redrawn. defaultValue must equal the default the refresher uses for the same key.
	 */
	private void toggleSetting(String key, boolean defaultValue, ItemListHandler refresher) {
		BookApplication app = BookApplication.getInstance();
		boolean wasOn = app.getBoolean(key, defaultValue);
		app.setBoolean(key, !wasOn);
		VoiceOutput.getInstance().speak(getString(wasOn ? R.string.closed : R.string.opened));
		refresher.doSomethingWithItemList();
		mListAdapter.notifyDataSetChanged();
	}
	

	/**
	 * Tests bit 0x80 only. For example, 0x81 gives true and 0x01 gives false; the masked value is
	 * 0 or 128, so "> 0" is enough.
	 */
	private boolean hasFlag(int value) {
		return ((value & 0x80) > 0);
	}

	/**
	 * Pushes a two-row level, with ids 0 and 1 for role 1 and role 2. Each row shows the role's
	 * enabled state followed by its engine name. Clicking a row opens engine settings for that
	 * role's preference, with an extra enable/disable row on top.
	 */
	private void showMultiRoleSettings() {
		this.enter(new CommonListFragment(this) {

			@Override
			public void fillListView(List<MenuEntry> itemList) {
				itemList.add(new ListItem(0, BookList.this.getString(R.string.role_1),
						(BookVoiceConfig.sub0Enabled ? BookList.this.getString(R.string.enable_1)
								: BookList.this.getString(R.string.disable)) + BookVoiceConfig.sub0Preference.getInVoiceEngine().getName(mActivity)));
				itemList.add(new ListItem(1, BookList.this.getString(R.string.role_2),
						(BookVoiceConfig.sub1Enabled ? BookList.this.getString(R.string.enable_1)
								: BookList.this.getString(R.string.disable)) + BookVoiceConfig.sub1Preference.getInVoiceEngine().getName(mActivity)));
			}

			@Override
			public String getPromptText() {
				return BookList.this.getString(R.string.multi_role_reading);
			}

			@Override
			public void onCmdItemClicked(ListItem item) {
				// Any id other than 0 is treated as role 2.
				final boolean isRole1 = (item.cmdStrId == 0);
				final BookInVoicePreference pref = isRole1 ? BookVoiceConfig.sub0Preference : BookVoiceConfig.sub1Preference;
				BookList.this.enter(new InVoiceEngineSettingsFragment(BookList.this, pref) {
					// Copied from BookVoiceConfig when the fragment is created. The toggle below
					// updates this copy and the stored flag together so the label and the setting
					// stay in step.
					boolean enabled = isRole1 ? BookVoiceConfig.sub0Enabled : BookVoiceConfig.sub1Enabled;

					@Override
					public void fillListView(List<MenuEntry> itemList) {
						// Added before the base entries so the toggle is the first row.
						itemList.add(new ListItem(100, enabled ? BookList.this.getString(R.string.disable_1) : BookList.this.getString(R.string.enable)));
						super.fillListView(itemList);
					}
					
					@Override
					public void onCmdItemClicked(ListItem item) {
						if (item.cmdStrId == 100) {
							enabled = ! enabled;
							if (isRole1) {
								BookVoiceConfig.setSub0Enabled(enabled);
							} else {
								BookVoiceConfig.setSub1Enabled(enabled);
							}
							// Speaks the new state at once, then redraws the fragment so the
							// toggle row's label flips.
							Fusion.syncForceTTS(BookList.this.getString(enabled ? R.string.enabled : R.string.disabled));
							refreshFragment();
						} else {
							super.onCmdItemClicked(item);
						}
					}
					
				});
			}
			
		});
	}

	/**
	 * For each title, finds the SettingOption with the same titleId and appends one row. With no
	 * int or boolean values and type 1, the row shows the raw stored int. With type 0, it shows
	 * the label of the stored boolean. Otherwise it shows the label whose value equals the stored
	 * int. A title with no matching option gets a plain row. Example: a stored font size of 48
	 * matches values[1] and shows the fontsize_48 label.
	 */
	void buildSettingItems(int[] titleIds, SettingOption[] settingsOptions) {
		for (int i = 0; i < titleIds.length; i++) {
			int j = 0;
			for (; j < settingsOptions.length; j++) {
				if (titleIds[i] == settingsOptions[j].titleId) {
					// If both arrays are null and type is not 1, nothing is added for this title,
					// because the break below still skips the plain-row fallback.
					if (settingsOptions[j].boolValues == null && settingsOptions[j].values == null) {
						if (settingsOptions[j].type == 1) {
							int value = BookApplication.getInstance().getInt(
									settingsOptions[j].prefKey, settingsOptions[j].defaultValue);
							mItemList.add(new ListItem(titleIds[i], getString(titleIds[i]), String.valueOf(value)));
						}
					} else if (settingsOptions[j].type == 0) {
						// The default is looked up through boolValues, so defaultValue is an index
						// here rather than the value itself.
						boolean value = BookApplication.getInstance().getBoolean(
								settingsOptions[j].prefKey,
								settingsOptions[j].boolValues[settingsOptions[j].defaultValue]);
						int valueIndex = 0;
						if (value) {
							valueIndex = 1;
						}
						String title = getString(titleIds[i]);
						// labelIds[1 - valueIndex] maps true to labelIds[0] and false to
						// labelIds[1], which requires labels listed in the same true-then-false
						// order as boolValues.
						String valueStr = getString(settingsOptions[j].labelIds[1 - valueIndex]);
						ListItem item = new ListItem(titleIds[i], title, valueStr);
						Matcher matcher = titlePattern.matcher(title);
						if (matcher.find()) {
							// A title without the colon and semicolon form leaves detailedIntro
							// unset.
							item.detailedIntro = matcher.group(valueIndex == 1 ? 2 : 3);
						}
						mItemList.add(item);
					} else {
						int value = BookApplication.getInstance().getInt(settingsOptions[j].prefKey, settingsOptions[j].defaultValue);
						// If the stored int matches no entry, for example a font size of 50,
						// labelId stays -1 and the row is added with a null value string.
						int labelId = -1;
						for (int k = 0; k < settingsOptions[j].values.length; k++) {
							if (settingsOptions[j].values[k] == value) {
								labelId = settingsOptions[j].labelIds[k];
								break;
							}
						}
						
						String valueStr = null;
						if(labelId != -1){
							valueStr = getString(labelId);
						}
						mItemList.add(new ListItem(titleIds[i], getString(titleIds[i]), valueStr));
					}
					break;
				}
			}
			// j reaches the length only when no option matched, because a match leaves the loop
			// through the break.
			if (j == settingsOptions.length) {
				mItemList.add(new ListItem(titleIds[i], getString(titleIds[i])));
			}
		}
	}

	/**
	 * Describes one selectable setting. labelIds lines up by index with values (int settings) or
	 * boolValues (type 0), and promptId and promptSuffix build the prompt of its option level.
	 * showOptions replaces clickListener on every call.
	 */
	class SettingOption {
		AdapterView.OnItemClickListener clickListener;
		int titleId;
		int type;
		int[] labelIds;
		int defaultValue;
		String prefKey;
		int[] values;
		boolean[] boolValues;
		int promptId;
		String promptSuffix;

		SettingOption(int titleId, int type, int defaultValue, String prefKey, int[] labelIds, int[] values,
				boolean[] boolValues, int promptId, String promptSuffix) {
			this.titleId = titleId;
			this.type = type;
			this.labelIds = labelIds;
			this.defaultValue = defaultValue;
			this.prefKey = prefKey;
			this.values = values;
			this.boolValues = boolValues;
			this.promptId = promptId;
			this.promptSuffix = promptSuffix;
		}

		/**
		 * Pushes a level whose rows are labelIds. A click finds the index i whose label equals the
		 * row's id, stores values[i] or boolValues[i] under prefKey, says "back" and pops the
		 * level. If no label matches, nothing is stored but the level is still left.
		 */
		void showOptions() {
			clickListener = new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					int commandId = ((ListItem) mItemList.get(position)).cmdStrId;
					// Voice role items carry an index into the label ids instead of a string id
					if (titleId == R.string.voicerole) {
						commandId = labelIds[commandId];
					}
					for (int i = 0; i < labelIds.length; i++) {
						if (labelIds[i] != commandId) {
							continue;
						}
						if (type == 0) {
							BookApplication.getInstance().setBoolean(prefKey, boolValues[i]);
						} else {
							if (titleId == R.string.voicerole) {
								int value = values[i];
								if (hasFlag(value) && !isMultiRoleAllowed()) {
									// Returning here skips both the store and the pop, so the user
									// stays on the option list.
									return;
								}
							}
							BookApplication.getInstance().setInt(prefKey, values[i]);
						}
						break;
					}
					VoiceOutput.getInstance().speak(getString(R.string.back));
					notifyBackToPreviousLevel(BookList.this);
				}
			};
			// The level gets fixed label ids and no refreshers, since its rows never change while
			// it is shown.
			LevelInfo optionsLevel = new LevelInfo(labelIds, clickListener, null, null);
			// The second prompt is the first with promptSuffix appended; every option in this
			// class passes an empty suffix.
			optionsLevel.setStrings(getString(promptId), getString(promptId) + promptSuffix);
			notifyNewLevelEnter(BookList.this, optionsLevel);
		}
	}

	/**
	 * Serializable list entry for a background-music file. It is shown by file name with the music
	 * cover icon and has no description.
	 */
	static class BgMusicItem extends MenuEntry implements Serializable {

		@Override
		protected String getDescription() {
			return "";
		}

		@Override
		protected int getIconResourceId() {
			return R.drawable.music_cover;
		}
		@Override
		protected String getItem() {
			return fileName;
		}
		
		
		// Drops the four-character file extension
		@Override
		protected String getSpeakString() {
			// Needs a name of at least four characters: "tune.mp3" is spoken as "tune", while a
			// shorter name makes substring throw.
			return fileName.substring(0, fileName.length() - 4);
		}

		String path;
		String fileName;
		boolean local = false;

		
	}

	/**
	 * Serializable list entry for a book file, shown by name with the book icon and spoken without
	 * its last four characters.
	 */
	static class BookFileItem extends MenuEntry implements Serializable {
		String fileName;
		long fileSize;
		String path;
		int position;

		@Override
		protected String getDescription() {
			return "";
		}

		@Override
		protected int getIconResourceId() {
			return R.drawable.icon_book;
		}

		@Override
		protected String getItem() {
			return fileName;
		}

		// Drops the four-character file extension
		@Override
		protected String getSpeakString() {
			// For example, "novel.txt" is spoken as "novel"; a name shorter than four characters
			// makes substring throw.
			return fileName.substring(0, fileName.length() - 4);
		}
	}

	/**
	 * Reloaded from BookApplication by the selection refresher, the selection click handler and
	 * the SEL_FILE result. Deletion edits this loaded list and saves it back.
	 */
	List<BgMusicItemWrap> bgMusicList;
	
	/**
	 * Set when a non-local music entry is clicked, and read by bgMusicOperateClickListener for the
	 * set and delete actions.
	 */
	private BgMusicItemWrap selectedBgMusic;
	/**
	 * Builds three rows: the play switch with an intro for its current state, the current music
	 * name (or the default label when none is chosen), and the volume on a 0 to 10 scale.
	 */
	ItemListHandler bgMusicListRefresher = new ItemListHandler() {

		@Override
		public void doSomethingWithItemList() {
			mItemList.clear();
			boolean bgPlay = BookApplication.getInstance().getBoolean("BookPlayBGMusic", false);
			ListItem item = new ListItem(R.string.play_bg_music, getString(R.string.play_bg_music), getString(bgPlay ? R.string.switch_on : R.string.close));
			item.detailedIntro = getString(bgPlay ? R.string.when_off_no_backgr : R.string.when_enabled_play);
			mItemList.add(item);
			BgMusicItemWrap selBgMusic = BookApplication.getInstance().getCurrentBgMusic();
			mItemList.add(new ListItem(R.string.bg_muisic_sel, getString(R.string.bg_muisic_sel),
					(selBgMusic != null ? selBgMusic.BgMusicName : getString(R.string.default_background))));
			
			// The volume is multiplied by 10 and truncated, so 0.5 shows as "5".
			mItemList.add(new ListItem(R.string.setvolum, getString(R.string.setvolum), "" + (int)(BookApplication.getInstance().getVolume()*10)));

		}
	};

	AdapterView.OnItemClickListener bgMusicClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			int commandId = ((ListItem) mItemList.get(position)).cmdStrId;
			LevelInfo level;
			switch (commandId) {
			case R.string.play_bg_music:
				// The default false matches the one the refresher uses for "BookPlayBGMusic"
				// above.
				toggleSetting("BookPlayBGMusic", false, bgMusicListRefresher);
				break;
			case R.string.bg_muisic_sel:
				level = new LevelInfo(null, bgMusicSelectClickListener, bgMusicSelectRefresher, bgMusicSelectRefresher);
				level.setStrings(getString(R.string.bg_muisic_selview), getString(R.string.bg_muisic_selview));
				notifyNewLevelEnter(BookList.this, level);
				break;
			case R.string.setvolum:
				// The volume level takes its rows straight from volumeValueIds, which
				// volumeClickListener indexes by position.
				level = new LevelInfo(volumeValueIds, volumeClickListener, null, null);
				level.setStrings(getString(R.string.setvolumview), getString(R.string.setvolumview));
				notifyNewLevelEnter(BookList.this, level);
				break;
			}
		}
	};

	/**
	 * Ten labels that volumeClickListener maps to volumes 0.1 to 1.0 in the same order.
	 */
	private int[] volumeValueIds = {R.string.v1,R.string.v2, R.string.v3,R.string.v4,R.string.v5,
			R.string.v6,R.string.v7,R.string.v8,R.string.v9,R.string.v10};

	/**
	 * Indexes volumeValueIds by row position rather than reading mItemList, which relies on the
	 * rows being exactly this array. Example: position 4 gives v5, which sets 0.5, speaks success
	 * and goes back one level.
	 */
	AdapterView.OnItemClickListener volumeClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			int stringId = volumeValueIds[position];
			float vl = 0.0f;
			switch(stringId) {
			case R.string.v1:
				vl = 0.1f;
				break;
			case R.string.v2:
				vl = 0.2f;
				break;
			case R.string.v3:
				vl = 0.3f;
				break;
			
			case R.string.v4:
				vl = 0.4f;
				break;
			case R.string.v5:
				vl = 0.5f;
				break;
			case R.string.v6:
				vl = 0.6f;
				break;
			case R.string.v7:
				vl = 0.7f;
				break;
			case R.string.v8:
				vl = 0.8f;
				break;
			case R.string.v9:
				vl = 0.9f;
				break;
			case R.string.v10:
				vl = 1.0f;
				break;
				
				
			}
			BookApplication.getInstance().setVolume(vl);
			
			VoiceOutput.getInstance().speak(getString(R.string.set_successfully));
			notifyBackToPreviousLevel(BookList.this);
		}
	};

	/**
	 * Seeds and saves a list with one built-in entry when none is stored. Then it lists each entry
	 * and adds a final "add music" row whose id equals the list size, so any click at position ≥
	 * size means "pick a file".
	 */
	ItemListHandler bgMusicSelectRefresher = new ItemListHandler() {

		@Override
		public void doSomethingWithItemList() {
			mItemList.clear();
			bgMusicList = BookApplication.getInstance().getBgMusicList();
			if (bgMusicList == null) {
				bgMusicList = new ArrayList<BgMusicItemWrap>();
				// The built-in entry stores the raw resource id as its path string and is flagged
				// local.
				bgMusicList.add(new BgMusicItemWrap(getString(R.string.default_background), String.valueOf(R.raw.bgmusic), true));
				BookApplication.getInstance().saveBgMusicList(bgMusicList);
			}
			for (BgMusicItemWrap item : bgMusicList) {
				mItemList.add(item);
			}

			mItemList.add(new ListItem(bgMusicList.size(), getString(R.string.select_background_m)));
		}
	};
	int[] bgMusicOperateIds = { R.string.bg_music_seted, R.string.bg_music_delete };

	/**
	 * Reloads the list so positions match the rows the refresher built. A local entry is selected
	 * at once. Any other entry opens a set-or-delete menu. The trailing row opens the file
	 * explorer at the last music folder, and its result returns under SEL_FILE.
	 */
	AdapterView.OnItemClickListener bgMusicSelectClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			bgMusicList = BookApplication.getInstance().getBgMusicList();
			if (position < bgMusicList.size()) {
				selectedBgMusic = bgMusicList.get(position);
				if (selectedBgMusic.isLocal) {
					BookApplication.getInstance().setBgMusic(selectedBgMusic);
					VoiceOutput.getInstance().speak(getString(R.string.set_background_musi));
					notifyBackToPreviousLevel(BookList.this);
				} else {
					LevelInfo list = new LevelInfo(bgMusicOperateIds, bgMusicOperateClickListener, null, null);
					list.setStrings(getString(R.string.bg_music_operate), getString(R.string.bg_music_operate));
					notifyNewLevelEnter(BookList.this, list);
				}
			} else {
				Intent intent = new Intent(BookList.this, FileExplorer.class);
				String path = BookApplication.getInstance().getString("MusicFolder", null);
				if (path != null) {
					intent.putExtra("TargetPath", path);
				}
				intent.putExtra("InvokeType", 1);
				startActivityForResult(intent, SEL_FILE);
			}
		}
	};

	AdapterView.OnItemClickListener bgMusicOperateClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			// Maps the position straight onto bgMusicOperateIds, the fixed rows of this level.
			int commandId = bgMusicOperateIds[position];
			switch (commandId) {
			case R.string.bg_music_seted:
				BookApplication.getInstance().setBgMusic(selectedBgMusic);
				VoiceOutput.getInstance().speak(getString(R.string.set_background_musi));
				// Pops two levels, past this menu and the selection list, back to the
				// background-music level.
				notifyBackToPreviousLevel(BookList.this, 2);
				break;
			case R.string.bg_music_delete:
				BgMusicItemWrap item = BookApplication.getInstance().getCurrentBgMusic();
				// If the entry being deleted is the current selection (same path and name), the
				// stored "BgMusicPosition" key is removed as well.
				if (item != null && item.pathName.equals(selectedBgMusic.pathName) && item.BgMusicName.equals(selectedBgMusic.BgMusicName)) {
					BookApplication.getInstance().remove("BgMusicPosition");
				}
				bgMusicList.remove(selectedBgMusic);
				BookApplication.getInstance().saveBgMusicList(bgMusicList);
				VoiceOutput.getInstance().speak(getString(R.string.background_music_de));
				notifyBackToPreviousLevel(BookList.this);
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 3) {
			// Request code 3 announces the book-operation prompt whatever the result.
			VoiceOutput.getInstance().announce(getString(R.string.bookitem_op_w));
		} else if (requestCode == SEL_FILE) {
			if (resultCode == RESULT_OK) {
				String pathName = data.getStringExtra("FilePathName");
				if (pathName != null) {
					File f = new File(pathName);
					// The parent folder is saved so the next file pick starts there.
					String music_folder = f.getParent();
					String music_fileName = f.getName();
					if (music_folder != null) {
						BookApplication.getInstance().setMusicFolder(music_folder);
					}
					bgMusicList = BookApplication.getInstance().getBgMusicList();
					// Same seeding as bgMusicSelectRefresher, so the built-in entry stays first
					// even when the first pick happens before that list was ever shown.
					if (bgMusicList == null) {
						bgMusicList = new ArrayList<BgMusicItemWrap>();
						bgMusicList.add(new BgMusicItemWrap(getString(R.string.default_background), String.valueOf(R.raw.bgmusic), true));
						BookApplication.getInstance().saveBgMusicList(bgMusicList);
					}
					BgMusicItemWrap wrap = new BgMusicItemWrap(music_fileName, music_folder, false);
					// Removes an existing entry with the same name and folder before appending, so
					// picking the same file again moves it to the end instead of adding a
					// duplicate; the new entry is then made current.
					for(int i = 0 ;i <bgMusicList.size(); i++){
						if(bgMusicList.get(i).BgMusicName.equals(wrap.BgMusicName) && bgMusicList.get(i).pathName.equals(wrap.pathName)){
							bgMusicList.remove(i);
							break;
						}
					}
					bgMusicList.add(wrap);
					BookApplication.getInstance().saveBgMusicList(bgMusicList);
					BookApplication.getInstance().setBgMusic(wrap);
				}
				// Spoken and popped on any RESULT_OK, even when no file path came back.
				VoiceOutput.getInstance().speak(getString(R.string.set_background_musi));
				notifyBackToPreviousLevel(BookList.this);
			}
		} else if (requestCode == ADD_TO_SHELF) {
			// The shelf page is refreshed whatever the result, so books added in the explorer
			// appear.
			getCurrentLevel().getCurrentPage().refreshFragment();
		} else if (requestCode == 1000) {
			if (resultCode == RESULT_OK) {
				appHelper.onConfirmed();
			}
		} else if (requestCode == DEL_BOOKSHELF) {
			if (resultCode == RESULT_OK) {
				VoiceOutput.getInstance().speak(getString(R.string.removing));
				// Deletes each book's bookmarks (by path), notes and chapters first, then the
				// books and the set. The child rows go first because their book ids and paths are
				// read from table_books rows that are removed afterwards.
				Cursor c = BookDatabaseHelper.getWritableDb(this).query("table_books", null, "setid=" + selectedBookSetId, null, null,
						null, BaseColumns._ID + " DESC");
				while (c.moveToNext()) {
					int bookId = c.getInt(c.getColumnIndex(BaseColumns._ID));
					String bookPathName = c.getString(c.getColumnIndex("bookpath"));
					BookDatabaseHelper.getWritableDb(this).delete("table_bookmarks", "bookpath=?", new String[] { bookPathName });
					BookDatabaseHelper.getWritableDb(this).delete("table_notes", "bookid=" + bookId, null);
					BookDatabaseHelper.getWritableDb(this).delete("table_chapters", "bookid=" + bookId, null);
				}
				c.close();
				BookDatabaseHelper.getWritableDb(this).delete("table_books", "setid=" + selectedBookSetId, null);
				BookDatabaseHelper.getWritableDb(this).delete("table_bookset", BaseColumns._ID + "=" + selectedBookSetId, null);
				VoiceOutput.getInstance().speak(getString(R.string.deleted_successfull));
				notifyBackToPreviousLevel(BookList.this);
			}
		} else if (requestCode == DEL_BOOKSHELFANDFILE) {
			if (resultCode == RESULT_OK) {
				VoiceOutput.getInstance().speak(getString(R.string.removing));
				// Same sequence as above, but also deletes each book file that still exists on
				// storage.
				Cursor c = BookDatabaseHelper.getWritableDb(this).query("table_books", null, "setid=" + selectedBookSetId, null, null,
						null, BaseColumns._ID + " DESC");
				while (c.moveToNext()) {
					int bookId = c.getInt(c.getColumnIndex(BaseColumns._ID));
					String bookPathName = c.getString(c.getColumnIndex("bookpath"));
					File bookF = new File(bookPathName);
					if (bookF.exists()) {
						bookF.delete();
					}
					BookDatabaseHelper.getWritableDb(this).delete("table_bookmarks", "bookpath=?", new String[] { bookPathName });
					BookDatabaseHelper.getWritableDb(this).delete("table_notes", "bookid=" + bookId, null);
					BookDatabaseHelper.getWritableDb(this).delete("table_chapters", "bookid=" + bookId, null);
				}
				c.close();
				BookDatabaseHelper.getWritableDb(this).delete("table_books", "setid=" + selectedBookSetId, null);
				BookDatabaseHelper.getWritableDb(this).delete("table_bookset", BaseColumns._ID + "=" + selectedBookSetId, null);
				VoiceOutput.getInstance().speak(getString(R.string.deleted_successfull));
				notifyBackToPreviousLevel(BookList.this);
			}
		} else if (requestCode == DEL_BOOK) {
			if (resultCode == RESULT_OK) {
				VoiceOutput.getInstance().speak(getString(R.string.removing));
				// Removes the book row and then calls deleteBookData for the same id.
				BookDatabaseHelper.getWritableDb(this).delete("table_books", BaseColumns._ID + "=" + selectedBook.bookid, null);
				BookDatabaseHelper.deleteBookData(this, selectedBook.bookid);
				VoiceOutput.getInstance().speak(getString(R.string.deleted_successfull));
				// bookList.size() is the count before this deletion. With 3 books, 2 remain and we
				// go back one level to the book list. With 2 books, 1 remains, so we go back three
				// levels to the set list, because a one-book set is shown through the single-book menu.
				if (bookList.size() > 2) {
					notifyBackToPreviousLevel(BookList.this);
				} else {
					notifyBackToPreviousLevel(BookList.this, 3);
				}
			}
		} else if (requestCode == DEL_BOOKANDFILE) {
			if (resultCode == RESULT_OK) {
				VoiceOutput.getInstance().speak(getString(R.string.removing));
				// Removes the table_books row, its notes and chapters, and the file. Bookmarks are left
				// in place.
				BookDatabaseHelper.getWritableDb(this).delete("table_books", BaseColumns._ID + "=" + selectedBook.bookid, null);
				BookDatabaseHelper.deleteBookData(this, selectedBook.bookid);
				File bookF = new File(selectedBook.bookpath);
				if (bookF.exists()) {
					bookF.delete();
				}
				VoiceOutput.getInstance().speak(getString(R.string.deleted_successfull));
				if (bookList.size() > 2) {
					notifyBackToPreviousLevel(BookList.this);
				} else {
					notifyBackToPreviousLevel(BookList.this, 3);
				}
			}
		} else if (requestCode == DEL_BOOKMARK) {
			if (resultCode == RESULT_OK) {
				// The remaining bookmarks are counted after the delete. If any remain, the level
				// goes back to the bookmark list; otherwise it goes back two levels to the home
				// menu, skipping the now-empty list.
				BookDatabaseHelper.deleteBookmark(this, selectedBookmark.getId());
				VoiceOutput.getInstance().speak(getString(R.string.deleted_successfull));
				Cursor cursor = BookDatabaseHelper.listBookmarks(this);
				int count = cursor.getCount();
				cursor.close();
				if (count > 0) {
					notifyBackToPreviousLevel(BookList.this);
				} else {
					notifyBackToPreviousLevel(BookList.this, 2);
				}
			}
		} else if (requestCode == CLEAR_BOOKMARKS) {
			if (resultCode == RESULT_OK) {
				BookDatabaseHelper.clearBookmarks(this);
				VoiceOutput.getInstance().speak(getString(R.string.deleted_successfull));
				// Goes back two levels, past the operation menu and the emptied bookmark list, to
				// the home menu.
				notifyBackToPreviousLevel(BookList.this, 2);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Handles the home menu rows and dispatches on each row's string id.
	 */
	AdapterView.OnItemClickListener shelfMenuClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			int commandId = ((ListItem) mItemList.get(position)).cmdStrId;
			switch (commandId) {
			case R.string.local_bookshelf:
				showBookSets(null);
				break;
			case R.string.bookmarks:
				// The bookmark level is entered only when at least one bookmark exists, which
				// bookmarkRefresher relies on.
				Cursor cursor = BookDatabaseHelper.listBookmarks(BookList.this);
				int numbs = cursor.getCount();
				cursor.close();
				if (numbs > 0) {
					LevelInfo bookmarkList = new LevelInfo(null, bookmarkClickListener, bookmarkRefresher, bookmarkRefresher);
					bookmarkList.setStrings(BookList.this.getString(R.string.bookmarks_w), BookList.this.getString(R.string.bookmarks_w));
					notifyNewLevelEnter(BookList.this, bookmarkList);
				} else {
					VoiceOutput.getInstance().speak(BookList.this.getString(R.string.not_keeping_bookmark_w));
				}
				break;
			case R.string.booksettings:
				VoiceOutput.getInstance().speak(BookList.this.getString(R.string.enter));
				// Marks settings as open before pushing its level. The level uses
				// settingsRefresher to build its rows and mainMenuClickListener to handle them.
				settingsOpened = true;
				LevelInfo settings = new LevelInfo(null, mainMenuClickListener, settingsRefresher, settingsRefresher);
				settings.setStrings(BookList.this.getString(R.string.booksettings), BookList.this.getString(R.string.booksettings));
				notifyNewLevelEnter(BookList.this, settings);
				break;
			case R.string.item_sync:
				// runAfter reports 200 unconditionally. postTask opens the sync screen only when
				// ret is 200 and otherwise speaks any non-empty message.
				NewDAuth.getInstance().loginCloud(BookList.this, BookList.this.getPackageName(), new IDAuthTask() {

					@Override
					public int runAfter(Context context, AsyncTaskDialog dialog, String result) {
						return 200;
					}

					@Override
					public void postTask(Context context, int ret, String msg) {
						if (ret == 200) {
							context.startActivity(new Intent(context, Syncv1Activity.class));
						} else {
							if (!Fusion.isEmpty(msg)) {
								Fusion.syncForceTTS(msg);
							}
						}
					}

				});
				break;
			case R.string.openbookfolder:
				// Checks storage first. The explorer opens in mode 2 at the last searched folder
				// and is started without waiting for a result.
				boolean hasMedia = Util_.isStorageReady(BookList.this);
				if (hasMedia) {
					VoiceOutput.getInstance().speak(BookList.this.getString(R.string.enter));
					Intent intent = new Intent(getApplication(), FileExplorer.class);
					String lastSearchFolder = BookApplication.getInstance().getString("BookLastSearchFolder", null);
					if (lastSearchFolder != null) {
						intent.putExtra("TargetPath", lastSearchFolder);
					}
					intent.putExtra("InvokeType", 2);
					startActivity(intent);
				} else {
					VoiceOutput.getInstance().speak(BookList.this.getString(R.string.data_card_not_found));
				}
				break;
			}
		}
	};

	
	/**
	 * Holds one bookmark row: its id, book name, note, reading position and book path. It shows
	 * the name with the note as its description and speaks "name,note".
	 */
	class BookmarkItem extends MenuEntry {
		private int id;
		private String name = null;
		private String note = null;
		private int position = 0;
		private String path = null;

		public String getNote() {
			return note;
		}

		public void setPosition(int position) {
			this.position = position;
		}

		public void setNote(String note) {
			this.note = note;
		}

		public String getPath() {
			return path;
		}

		public void setPath(String path) {
			this.path = path;
		}

		public int getPosition() {
			return position;
		}

		@Override
		protected String getDescription() {
			return getNote();
		}

		public int getId() {
			return id;
		}

		@Override
		protected String getItem() {
			return getName();
		}

		public String getName() {
			return name;
		}
		
		@Override
		protected String getSpeakString() {
			return getName() + "," + getNote();
		}

		public void setId(int id) {
			this.id = id;
		}

		public void setName(String name) {
			this.name = name;
		}

		public BookmarkItem(int id, String name, String note, int position, String path) {
			super();
			setId(id);
			setName(name);
			setNote(note);
			setPosition(position);
			setPath(path);
		}

	}

	/**
	 * Reads the first row without checking the cursor, so the bookmark table must be non-empty
	 * when this runs. The shelf menu and the DEL_BOOKMARK branch both ensure that before this
	 * level is shown.
	 */
	ItemListHandler bookmarkRefresher = new ItemListHandler() {

		@Override
		public void doSomethingWithItemList() {
			mItemList.clear();
			Cursor c = BookDatabaseHelper.listBookmarks(BookList.this);
			c.moveToFirst();
			int idIndex = c.getColumnIndex(BaseColumns._ID);
			int nameIndex = c.getColumnIndex("bookname");
			int descripsionIndex = c.getColumnIndex("bookmarksdescripsion");
			int positionIndex = c.getColumnIndex("readprocess");
			int pathIndex = c.getColumnIndex("bookpath");

			do {
				int id = c.getInt(idIndex);
				String name = c.getString(nameIndex);
				String descripsion = c.getString(descripsionIndex);
				int position = c.getInt(positionIndex);
				String path = c.getString(pathIndex);

				mItemList.add(new BookmarkItem(id, name, descripsion, position, path));
				// Logs a second copy of each bookmark as JSON at error level under tag "st1".
				Log.e("st1",
						JsonHelper.toJson(new BookmarkItem(id, name, descripsion, position, path)));
			} while (c.moveToNext());
			c.close();
		}
	};

	private BookmarkItem selectedBookmark = null;

	/**
	 * Records the clicked bookmark and pushes a three-action menu. The inner listener reads the
	 * selectedBookmark field, and its position now refers to the operation rows in mItemList.
	 */
	AdapterView.OnItemClickListener bookmarkClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			selectedBookmark = (BookmarkItem) mItemList.get(position);
			Log.e("st1", JsonHelper.toJson(selectedBookmark));
			int operateIds[] = new int[] { R.string.openbookmark, R.string.delete, R.string.deleteallbookmarks };

			AdapterView.OnItemClickListener operateBookmarkClickListener = new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					int commandId = ((ListItem) mItemList.get(position)).cmdStrId;
					Intent intent;
					switch (commandId) {
					case R.string.openbookmark:
						File file = new File(selectedBookmark.getPath());
						// Opens only an existing, non-empty file, and starts the reader at the
						// bookmark's stored position.
						if (file.exists() && file.length() > 0) {
							Util_.log("Util_", "--------------Start read bookmark--");
							BookInSelf book = BookInSelf.checkBookInSelf(BookList.this, selectedBookmark.getPath());
							book.setStartPos(selectedBookmark.getPosition());
							BookContentRead.open(BookList.this, book.bookpath, book);
						} else {
							VoiceOutput.getInstance().speak(BookList.this.getString(R.string.file_does_not_exist));
						}
						break;
					case R.string.delete:
						// The delete happens later in the DEL_BOOKMARK branch of onActivityResult,
						// which reads selectedBookmark.
						intent = new Intent(BookList.this, DialogActivity.class);
						intent.putExtra("PromptString", BookList.this.getString(R.string.del_bookmark_w));
						startActivityForResult(intent, DEL_BOOKMARK);
						break;
					case R.string.deleteallbookmarks:
						intent = new Intent(BookList.this, DialogActivity.class);
						intent.putExtra("PromptString", BookList.this.getString(R.string.clear_bookmark_w));
						startActivityForResult(intent, CLEAR_BOOKMARKS);
						break;
					}
				}
			};

			LevelInfo operateBookMark = new LevelInfo(operateIds, operateBookmarkClickListener, null, null);
			operateBookMark.setStrings(BookList.this.getString(R.string.bookmarkoperate_w), BookList.this.getString(R.string.bookmarkoperate_w));
			notifyNewLevelEnter(BookList.this, operateBookMark);
		}
	};

	/**
	 * Sets the row order of the home menu.
	 */
	private int[] homeMenuIds = { R.string.openbookfolder, R.string.local_bookshelf, R.string.bookmarks, R.string.item_sync, R.string.booksettings};
	/**
	 * Set when a set row is clicked in showBookSets. It is concatenated into the "setid=" where
	 * clauses as an int.
	 */
	private int selectedBookSetId = 0;
	/**
	 * Stays -1 until one of the encoding paths sets it. encodeClickListener updates and reads the
	 * book with this id.
	 */
	private int selectedBookId = -1;
	
	/**
	 * Acts on the set in selectedBookSetId. A one-book set offers read, encoding and delete
	 * directly; a larger set offers open, delete and delete-with-files.
	 */
	AdapterView.OnItemClickListener bookSetClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			int commandId = ((ListItem) mItemList.get(position)).cmdStrId;
			LevelInfo bookset;
			Intent intent;
			switch (commandId) {
			case R.string.delete:
				intent = new Intent(BookList.this, DialogActivity.class);
				intent.putExtra("PromptString", BookList.this.getString(R.string.del_bookshelf_w));
				startActivityForResult(intent, DEL_BOOKSHELF);
				break;
			case R.string.delete_includefile:
				intent = new Intent(BookList.this, DialogActivity.class);
				intent.putExtra("PromptString", BookList.this.getString(R.string.del_bookandfile_w));
				startActivityForResult(intent, DEL_BOOKSHELFANDFILE);
				break;
			case R.string.readcontent:
				// Reads the newest book of the set, which for a one-book set is its only book. It
				// passes set id, book id and path to the reader only if the file exists and is
				// non-empty.
				Cursor c = BookDatabaseHelper.getWritableDb(BookList.this).query("table_books", null,
						"setid=" + selectedBookSetId, null, null, null, BaseColumns._ID + " DESC");
				c.moveToFirst();
				Intent intent1 = new Intent(getApplication(), BookContentRead.class);
				int bookId = c.getInt(c.getColumnIndex(BaseColumns._ID));
				String bookPath = c.getString(c.getColumnIndex("bookpath"));
				intent1.putExtra("BooksetID", selectedBookSetId);
				intent1.putExtra("BookID", bookId);
				intent1.putExtra("BookPathName", bookPath);
				File file = new File(bookPath);
				if (file.exists() && file.length() > 0) {
					startActivity(intent1);
				} else {
					VoiceOutput.getInstance().speak(BookList.this.getString(R.string.file_does_not_exist));
				}
				c.close();
				break;
			case R.string.open_bookset:
				// Rebuilds bookList in ascending id order and adds the same objects to mItemList,
				// so a row's position equals its index in bookList and the id order is the display
				// order that move up and move down change.
				ItemListHandler booksetRefresher = new ItemListHandler() {
					@Override
					public void doSomethingWithItemList() {
						mItemList.clear();
						bookList.clear();
						Cursor c = BookDatabaseHelper.getWritableDb(BookList.this).query("table_books", null,
								"setid=" + selectedBookSetId, null, null, null, BaseColumns._ID + " ASC");
						// The do/while reads the first row unchecked. This level is reached only
						// from the multi-book menu, which requires at least two books when it is
						// built.
						c.moveToFirst();
						int bsid = selectedBookSetId;
						do {
							int bookId = c.getInt(c.getColumnIndex(BaseColumns._ID));
							String bookName = c.getString(c.getColumnIndex("bookname"));
							String bookPath = c.getString(c.getColumnIndex("bookpath"));
							int readProcess = c.getInt(c.getColumnIndex("readprocess"));
							int currentPageNumber = c.getInt(c.getColumnIndex("currentpagenumber"));
							String encode = c.getString(c.getColumnIndex("encode"));
							int fontsize = c.getInt(c.getColumnIndex("textsize"));
							bookList.add(new BookInSelf(bsid, bookId, bookName, bookPath, readProcess, currentPageNumber, encode, fontsize));
						} while (c.moveToNext());
						mItemList.addAll(bookList);
						c.close();
					}
				};
				bookset = new LevelInfo(null, bookSetItemClickListener, booksetRefresher, booksetRefresher);
				bookset.setStrings(BookList.this.getString(R.string.booksetslist), BookList.this.getString(R.string.booksetslist));
				notifyNewLevelEnter(BookList.this, bookset);
				break;
			case R.string.encode_sel:
				// For a one-book set, takes that book's id as the target of the encoding menu.
				Cursor c1 = BookDatabaseHelper.getWritableDb(BookList.this).query("table_books", null,
						"setid=" + selectedBookSetId, null, null, null, BaseColumns._ID + " DESC");
				c1.moveToFirst();
				selectedBookId = c1.getInt(c1.getColumnIndex(BaseColumns._ID));
				c1.close();
				int ids[] = new int[] { R.string.encode_gb2312, R.string.encode_big5, R.string.encode_utf8,
						R.string.encode_utf8_bom, R.string.encode_utf16 };
				LevelInfo encodeMenu = new LevelInfo(ids, encodeClickListener, null, null);
				encodeMenu.setStrings(BookList.this.getString(R.string.bookencodesel), BookList.this.getString(R.string.bookencodesel));
				notifyNewLevelEnter(BookList.this, encodeMenu);
				break;
			}
		}
	};

	/**
	 * Maps the chosen label to a charset name, stores it in the book's "encode" column, re-reads
	 * the row and opens the reader if the file exists and is non-empty. The two UTF-8 choices
	 * store "utf-8" and "UTF-8", which differ only in case.
	 */
	AdapterView.OnItemClickListener encodeClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			int commandId = ((ListItem) mItemList.get(position)).cmdStrId;
			String encoding;
			switch (commandId) {
			case R.string.encode_gb2312:
				encoding = "gb2312";
				break;
			case R.string.encode_big5:
				encoding = "big5";
				break;
			case R.string.encode_utf8:
				encoding = "utf-8";
				break;
			case R.string.encode_utf16:
				encoding = "utf-16";
				break;
			case R.string.encode_utf8_bom:
				encoding = "UTF-8";
				break;
			default:
				// An unknown id leaves the database untouched and opens nothing.
				return;
			}
			ContentValues newencode = new ContentValues();
			newencode.put("encode", encoding);
			BookDatabaseHelper.getWritableDb(BookList.this).update("table_books", newencode,
					BaseColumns._ID + "=" + selectedBookId, null);
			Cursor c = BookDatabaseHelper.getWritableDb(BookList.this).query("table_books", null,
					BaseColumns._ID + "=" + selectedBookId, null, null, null, BaseColumns._ID + " DESC");
			c.moveToFirst();
			Intent intent = new Intent(getApplication(), BookContentRead.class);
			int bookId = c.getInt(c.getColumnIndex(BaseColumns._ID));
			String bookPath = c.getString(c.getColumnIndex("bookpath"));
			intent.putExtra("BooksetID", selectedBookSetId);
			intent.putExtra("BookID", bookId);
			intent.putExtra("BookPathName", bookPath);
			File file = new File(bookPath);
			if (file.exists() && file.length() > 0) {
				startActivity(intent);
			} else {
				VoiceOutput.getInstance().speak(BookList.this.getString(R.string.file_does_not_exist));
			}
			c.close();
		}
	};

	/**
	 * Filled by booksetRefresher in display order. The DEL_BOOK branches read its size from before
	 * the delete to decide how far to go back.
	 */
	private ArrayList<BookInSelf> bookList = new ArrayList<BookInSelf>();
	/**
	 * The row index of the last clicked book, used to index bookList and to find its neighbours
	 * for moving.
	 */
	private int selectedBookIndex = 0;
	AdapterView.OnItemClickListener bookSetItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			selectedBookIndex = position;
			// The last-row test comes first, so the last row lacks move-down, the first row lacks
			// move-up, and middle rows get both; a one-row list would be treated as last.
			int ids[] = (position == mItemList.size() - 1) ? new int[] { R.string.readcontent, R.string.encode_sel,
					R.string.delete, R.string.delete_includefile, R.string.moveup } :
					((position == 0) ? new int[] { R.string.readcontent, R.string.encode_sel, R.string.delete,
					R.string.delete_includefile, R.string.movedown } : new int[] { R.string.readcontent, R.string.encode_sel,
					R.string.delete, R.string.delete_includefile, R.string.moveup, R.string.movedown });
			LevelInfo bookOperate = new LevelInfo(ids, bookOperateClickListener, null, null);
			bookOperate.setStrings(BookList.this.getString(R.string.bookoperate_w), BookList.this.getString(R.string.bookoperate_w));
			notifyNewLevelEnter(BookList.this, bookOperate);
		}
	};

	BookInSelf selectedBook = null;
	AdapterView.OnItemClickListener bookOperateClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			int commandId = ((ListItem) mItemList.get(position)).cmdStrId;
			// Re-read on every click so each action and the delete branches in onActivityResult
			// work on the current row.
			selectedBook = bookList.get(selectedBookIndex);
			Intent intent;
			switch (commandId) {
			case R.string.readcontent:
				BookContentRead.open(BookList.this, selectedBook.getBookpath(), selectedBook);
				break;
			case R.string.encode_sel:
				selectedBookId = selectedBook.bookid;
				int ids[] = new int[] { R.string.encode_gb2312, R.string.encode_big5, R.string.encode_utf8,
						R.string.encode_utf8_bom, R.string.encode_utf16 };
				LevelInfo encodeMenu = new LevelInfo(ids, encodeClickListener, null, null);
				encodeMenu.setStrings(BookList.this.getString(R.string.bookencodesel), BookList.this.getString(R.string.bookencodesel));
				notifyNewLevelEnter(BookList.this, encodeMenu);
				break;
			case R.string.delete:
				intent = new Intent(BookList.this, DialogActivity.class);
				intent.putExtra("PromptString", BookList.this.getString(R.string.del_book_w));
				startActivityForResult(intent, DEL_BOOK);
				break;
			case R.string.delete_includefile:
				intent = new Intent(BookList.this, DialogActivity.class);
				intent.putExtra("PromptString", BookList.this.getString(R.string.del_subbookandfile_w));
				startActivityForResult(intent, DEL_BOOKANDFILE);
				break;
			case R.string.moveup:
				// Swap the ids of the selected book and the one above it
				BookInSelf upBookInSelf = bookList.get(selectedBookIndex - 1);
				ContentValues upContentValue1 = new ContentValues();
				upContentValue1.put(BaseColumns._ID, upBookInSelf.bookid);
				BookDatabaseHelper.getWritableDb(BookList.this).update("table_books", upContentValue1,
						BaseColumns._ID + "=? and bookpath=?", new String[] { String.valueOf(selectedBook.bookid),
								selectedBook.bookpath });
				ContentValues upContentValue2 = new ContentValues();
				upContentValue2.put(BaseColumns._ID, selectedBook.bookid);
				BookDatabaseHelper.getWritableDb(BookList.this).update("table_books", upContentValue2,
						BaseColumns._ID + "=? and bookpath=?", new String[] { String.valueOf(upBookInSelf.bookid),
								upBookInSelf.bookpath });
				BookDatabaseHelper.swapBookData(BookList.this, selectedBook.bookid, upBookInSelf.bookid);
				// Pops back to the book list, whose refresher orders by id, so the swapped order
				// shows there.
				notifyBackToPreviousLevel(BookList.this);
				VoiceOutput.getInstance().speak(BookList.this.getString(R.string.move_up_successfull));
				break;
			case R.string.movedown:
				// Swap the ids of the selected book and the one below it
				BookInSelf downBookInSelf = bookList.get(selectedBookIndex + 1);
				ContentValues downContentValue1 = new ContentValues();
				downContentValue1.put(BaseColumns._ID, downBookInSelf.bookid);
				BookDatabaseHelper.getWritableDb(BookList.this).update("table_books", downContentValue1,
						BaseColumns._ID + "=? and bookpath=?", new String[] { String.valueOf(selectedBook.bookid),
								selectedBook.bookpath });
				ContentValues downContentValue2 = new ContentValues();
				downContentValue2.put(BaseColumns._ID, selectedBook.bookid);
				BookDatabaseHelper.getWritableDb(BookList.this).update("table_books", downContentValue2,
						BaseColumns._ID + "=? and bookpath=?", new String[] { String.valueOf(downBookInSelf.bookid),
								downBookInSelf.bookpath });
				BookDatabaseHelper.swapBookData(BookList.this, selectedBook.bookid, downBookInSelf.bookid);
				notifyBackToPreviousLevel(BookList.this);
				VoiceOutput.getInstance().speak(BookList.this.getString(R.string.move_down_successfu));
				break;
			}
		}
	};

	/**
	 * With a null keyword, shows every set plus search and add-to-shelf rows. With a keyword,
	 * shows only sets whose name contains it, and speaks "no related books" and stays when none
	 * match. A doubled % acts as one wildcard in LIKE, and % or _ typed in the keyword also act as
	 * wildcards.
	 */
	private void showBookSets(final String keyword){
		String where = null;
		String[] whereArgs = null;
		if(keyword!=null){
			whereArgs = new String[]{"%%"+keyword+"%%"};
			where = "setname like ?";
			// The count is checked here so an empty search result never pushes a level.
			Cursor c = BookDatabaseHelper.getWritableDb(this).query("table_bookset", null, where, whereArgs, null, null, null);
			try{
				if(c.getCount()==0){
					Fusion.syncTTS(BookList.this.getString(R.string.no_related_books_fo));
					return;
				}
			}finally{
				c.close();
			}
		}
		final String selection = where;
		final String[] selectionArgs = whereArgs; 
		// Sets are listed by last_readed, newest first. The rows carry their set ids, while the
		// reserved ids -1 and -2 mark the search and add rows.
		enter(new CommonListFragment(BookList.this) {

			@Override
			public String getPromptText() {
				if(keyword==null){
					return BookList.this.getString(R.string.bookshelf_w);
				}else{
					return BookList.this.getString(R.string.search_results_inte);
				}
			}
			
			@Override
			public void fillListView(List<MenuEntry> itemList) {
				if(keyword==null){
					itemList.add(new ListItem(-1, BookList.this.getString(R.string.search)));
					itemList.add(new ListItem(-2, BookList.this.getString(R.string.booktoshelf)));
				}
				
				String[] bsnames = new String[2];
				bsnames[0] = BaseColumns._ID;
				bsnames[1] = "setname";
				Cursor c = BookDatabaseHelper.getWritableDb(BookList.this).query("table_bookset", bsnames, selection, selectionArgs,
						null, null, "last_readed DESC");
				// Guards the do/while, which reads a row before testing moveToNext.
				if (c.getCount() > 0) {
					c.moveToFirst();
					do {
						int setId = c.getInt(c.getColumnIndex(BaseColumns._ID));
						String bookSetName = c.getString(c.getColumnIndex("setname"));
						ListItem item = new ListItem(setId, bookSetName);
						item.cmdStr = bookSetName;
						itemList.add(item);
					} while (c.moveToNext());

				}
				c.close();
			}

			@Override
			public void onCmdItemClicked(ListItem item) {
				switch(item.cmdStrId){
				case -2:
					boolean hasMedia = Util_.isStorageReady(BookList.this);
					if (hasMedia) {
						VoiceOutput.getInstance().speak(BookList.this.getString(R.string.enter));
						Intent intent = new Intent(BookList.this.getApplication(), FileExplorer.class);
						String lastSearchFolder = BookApplication.getInstance().getString("BookLastSearchFolder", null);
						if (lastSearchFolder != null) {
							intent.putExtra("TargetPath", lastSearchFolder);
						}
						// Mode 5 with ADD_TO_SHELF makes onActivityResult refresh this page when
						// the explorer returns.
						intent.putExtra("InvokeType", 5);
						BookList.this.startActivityForResult(intent, ADD_TO_SHELF);
					}else{
						VoiceOutput.getInstance().speak(BookList.this.getString(R.string.data_card_not_found));
					}
					break;
				case -1:
					// The input callback calls showBookSets again with the entered text, which
					// pushes a results page without the search and add rows.
					InputDialog.setBackConfirm(false);
					InputDialog.openInput(BookList.this, BookList.this.getString(R.string.please_enter_search), null, null, InputType.TYPE_CLASS_TEXT,  InputDialog.DefaultValidator,
							newKeyword -> showBookSets(newKeyword));
					break;
				default:
					// Remembers the set, then picks its menu by book count: one book gets direct
					// actions, more get "open set", and an empty set is only announced.
					selectedBookSetId = item.cmdStrId;
					
					Cursor c = BookDatabaseHelper.getWritableDb(BookList.this).query("table_books", null,
							"setid=" + selectedBookSetId, null, null, null, BaseColumns._ID + " DESC");
					if (c.getCount() != 0) {
						int ids[] = c.getCount() == 1 ? new int[] { R.string.readcontent, R.string.encode_sel,
								R.string.delete, R.string.delete_includefile } : new int[] { R.string.open_bookset,
								R.string.delete, R.string.delete_includefile };
						LevelInfo bookset = new LevelInfo(ids, bookSetClickListener, null,
								null);
						bookset.setStrings(BookList.this.getString(R.string.bookoperate_w), BookList.this.getString(R.string.bookoperate_w));
						BookList.this.notifyNewLevelEnter(BookList.this, bookset);
					} else {
						VoiceOutput.getInstance().announce(BookList.this.getString(R.string.no_books_in_book_se));
					}
					c.close();
					break;
				}
			}
			
		});
	
	}
	
	/**
	 * Cleared by the first onPause, so onResume can reopen the last book only on this instance's
	 * first resume.
	 */
	private boolean canResumeReading = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		InputDialog.setBackConfirm(false);
		ActivityHelper.setup(this);
		int menuIds[] = homeMenuIds;
		
		// BookSpeaker.bound is set right after the one-time init, so a later instance skips it
		// while still binding the remote service below.
		if(!BookSpeaker.bound){
			ActivityHelper.initContext(this);
			ActivityHelper.initActivity(this);
			VoiceOutput.getInstance().init(this);
			BookSpeaker.bound = true;
		}
		
		BookSpeaker.bindRemoteService(this);
		boolean silent = getIntent().getBooleanExtra("launch_silent", false);
		LevelInfo homeMenu = new LevelInfo(menuIds, shelfMenuClickListener, null, null);
		// A silent launch passes "." as the first prompt instead of the select-book text, while
		// the second string is unchanged.
		homeMenu.setStrings(silent ? "." : BookList.this.getString(R.string.selectbook_w), BookList.this.getString(R.string.selectbook_w));
		notifyNewLevelEnter(BookList.this, homeMenu);	
		
		appHelper = new AppHelper(getString(R.string.app_name), "book", this);
		appHelper.start();
		
		String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};
		PermissionRequest.Builder builder = PermissionHelper.with(this);
		builder.permissions(permissions);
		builder.request(110, new PermissionCallback() {
			@Override
			public void onDenied(PermissionResult result) {
				// Only a missing storage permission triggers the dialog; a denied phone-state
				// permission alone is ignored.
				if (!PermissionHelper.isGranted(BookList.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					ConfirmDialog.open(BookList.this, BookList.this.getString(R.string.detected_incorrectl), BookList.this.getString(R.string.deset), isSure -> {
						if (isSure) {
							try {
								// Opens this app's system details page if the user agrees. The
								// activity finishes after either answer, and a failure to start
								// the settings page is swallowed.
								Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
								intent.setData(Uri.fromParts("package", getPackageName(), null));
								startActivity(intent);
							} catch (Exception e) {
							}
						}
						finish();
					});
				}
			}

			@Override
			public void onGranted() {
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		try{
			unbindService(BookSpeaker.serviceConnection);
		}catch(Exception e){}
		BookDatabaseHelper.closeDatabase();
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		// ifPlayEnterStringOnResume is set ahead of super.onResume() so the value is in place when
		// the base class resumes.
		boolean playEnterAfterReading = BookVoiceConfig.checkContentRead(this);
		if (playEnterAfterReading) {
			ifPlayEnterStringOnResume=true;
		} else {
			ifPlayEnterStringOnResume = false;
		}
		
		super.onResume();
		MobclickAgent.onResume(this);

		// Reopens the last book only if content reading was detected, this is the first resume,
		// last-read data is available, and the stored path is non-empty.
		if (playEnterAfterReading && canResumeReading && BookApplication.getInstance().isLastReadAvailable()) {
			String path = BookApplication.getInstance().getLastReadPath();
			if (!TextUtils.isEmpty(path)) {
				BookContentRead.open(BookList.this, path, true);
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// From now on onResume no longer reopens the last book for this instance.
		canResumeReading = false;
		MobclickAgent.onPause(this);
	}

	@Override
	public void onBackPressed() {
		if (mCurrentLevel == 1) {
			finish();
		} else {
			if (mCurrentLevel == 2 && settingsOpened) {
				settingsOpened = false;
			}
			VoiceOutput.getInstance().speak(getString(R.string.back));
			notifyBackToPreviousLevel(BookList.this);
		}
		
	}
}

/*
 * Builds the shortcut menu for a PageNavigator's selection and runs the chosen action.
 * populateItems lists the MenuOption values allowed by the navigator's allowNotes flag and tags
 * each item with its ordinal. onCommand maps that ordinal back to an option and acts on the
 * navigator's joined text or byte range, and most actions then call syncSelection. When
 * BookSpeaker.isEvaluated reports true, no action runs, a message is spoken and the dialog stays
 * open.
 */
package com.elvator.book;

import android.text.InputType;

import com.elvator.book.interfaces.BookReader;
import com.elvator.book.kc.R;
import com.elvator.common.ClipboardUtil;
import com.elvator.common.ListItem;
import com.elvator.common.MenuEntry;
import com.elvator.common.VoiceOutput;
import com.elvator.support.Fusion;
import com.elvator.support.app.InputDialog;

import java.util.List;

/**
 * 快捷菜单处理器。
 * <p>
 * 继承 {@link ListMenuDialog.PopupMenuItem}，作为阅读器内弹出的快捷操作菜单项。
 * 提供重复阅读、复制、追加复制、添加批注、添加标记和取消选中等操作。
 * </p>
 */
class ShortcutMenuHandler extends ListMenuDialog.PopupMenuItem {
    /** 页面导航器，用于获取选中文本和执行选区操作 */
    final PageNavigator navigator;
    /** 书籍阅读器接口，批注添加等操作需要通过它传递 */
    final BookReader bookReader;
    /** 计算字节数所用的字符编码名称 */
    final String encoding;

    /**
     * 构造快捷菜单处理器。
     * @param pageNavigator 页面导航器
     * @param bookReader 内部阅读器，用于添加批注
     * @param encoding 计算字节数所用的字符编码名称
     */
    ShortcutMenuHandler(final PageNavigator pageNavigator, final BookReader bookReader, final String encoding) {
        navigator = pageNavigator;
        this.bookReader = bookReader;
        this.encoding = encoding;
    }

    /**
     * 获取快捷菜单的显示标签。
     * @return 快捷菜单标题文本
     */
    @Override
    public String getTitle() {
        return navigator.reader.getString(R.string.shortcut_menu);
    }

    /**
     * 处理快捷菜单项的选择事件。
     * <p>
     * 根据用户选择的操作类型，执行相应的书籍操作：
     * 重复阅读、复制到剪贴板、追加复制、添加批注、添加标记或取消选中。
     * </p>
     * @param dialog 列表菜单弹窗，用于关闭菜单
     * @param item 用户选择的菜单项
     */
    @Override
    public void onCommand(final ListMenuDialog dialog, final ListItem item) {
        if (!BookSpeaker.isEvaluated(navigator.reader)) {
            // cmdStrId carries the ordinal that populateItems stored, so the declaration order of
            // MenuOption decides which action runs.
            final PageNavigator.MenuOption menuOption = PageNavigator.MenuOption.values()[item.cmdStrId];
            switch (menuOption) {
                case RpeatReading: {
                    // Repeat reading does not call syncSelection, so the selection stays as it is
                    // after the menu closes.
                    navigator.reader.speakSelection();
                    break;
                }
                case Copy: {
                    ClipboardUtil.copyToClipboard(navigator.getSelectedText(), navigator.reader);
                    Fusion.syncTTS(navigator.reader.getString(R.string.copied));
                    navigator.syncSelection();
                    break;
                }
                case AppendCopy: {
                    ClipboardUtil.appendToClipboard(navigator.getSelectedText(), navigator.reader);
                    Fusion.syncTTS(navigator.reader.getString(R.string.replication_appende));
                    navigator.syncSelection();
                    break;
                }
                case Deselect: {
                    navigator.syncSelection();
                    break;
                }
                case AddNote: {
                    // This only opens the input dialog; saving, the spoken confirmation and
                    // syncSelection happen later in NoteInputHandler.onInput. bookReader must be a
                    // BookInSelf here, or the cast throws ClassCastException.
                    InputDialog.openInput(navigator.reader, navigator.reader.getString(R.string.please_enter_notes), null, null, InputType.TYPE_CLASS_TEXT, InputDialog.DefaultValidator, new NoteInputHandler(this, (BookInSelf)bookReader));
                    break;
                }
                // A sign is stored as a note with null text over the same start offset and byte
                // length a note uses, with no input step.
                case AddSign: {
                    ((BookInSelf)bookReader).addBookNote(navigator.reader, navigator.selectionStartOffset(encoding), navigator.totalByteCount(encoding), null);
                    Fusion.syncTTS(navigator.reader.getString(R.string.added_successfully));
                    navigator.syncSelection();
                    break;
                }
            }
        }
        else {
            VoiceOutput.getInstance().speak(navigator.reader.getString(R.string.this_function_is_no));
            return;
        }
        // Reached after every option, so the menu closes whichever action ran, including AddNote
        // before its text is entered.
        dialog.dismiss();
    }

    /**
     * 构建快捷菜单的可用项列表。
     * <p>
     * 根据当前是否允许批注（{@code allowNotes}）过滤可用菜单选项。
     * </p>
     * @param list 菜单项收集列表，构建后的菜单项将被添加至此列表
     */
    @Override
    public void populateItems(final List<MenuEntry> list) {
        // Each ListItem stores the array index, which onCommand reads back as the ordinal. Hidden
        // options leave gaps: without notes the ids are 0, 1, 2 and 5.
        final PageNavigator.MenuOption[] values = PageNavigator.MenuOption.values();
        for (int index = 0; index < values.length; ++index) {
            final PageNavigator.MenuOption menuOption = values[index];
            if (menuOption.isVisibleFor(navigator.allowNotes)) {
                list.add(new ListItem(index, menuOption.getLabel()));
            }
        }
    }
}

/*
 * Extends a text selection across the reader's pages one segment or one character at a time,
 * forward or backward, and opens the shortcut menu that acts on it. Each page the selection
 * touches is kept in pages in visit order. At a page edge, turnPage turns the reader and either
 * adds the new page or, when the selection shrinks back onto a page already listed, reuses that
 * page and drops the current one. getSelectedText, selectionStartOffset and totalByteCount read
 * the list in book order. syncSelection turns the reader back to the first page and places the
 * cursor there.
 */
package com.elvator.book;

import android.app.Activity;
import android.util.Log;

import com.elvator.book.interfaces.BookReader;
import com.elvator.book.kc.R;
import com.elvator.common.ClipboardUtil;
import com.elvator.common.VoiceOutput;

import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.List;

/**
 * 书籍页面导航器。
 * <p>
 * 负责在阅读器内按文本片段或字符进行正向/反向翻阅，
 * 并维护当前页面信息和历史页面列表。支持弹出快捷菜单，
 * 允许用户对选中文本进行重复朗读、复制、添加批注或取消选中等操作。
 * </p>
 */
public class PageNavigator {
    /** 当前选中文本所在页面的导航对象 */
    private TextNavigator currentPage;
    /** 历史已访问的页面列表，用于支持多选文本跨页操作 */
    private final List<TextNavigator> pages = new LinkedList<>();
    /** 绑定的阅读器，用于更新阅读位置与朗读 */
    final BookContentRead reader;
    /** 导航起始点，记录起始页面的偏移量 */
    private final int originOffset;
    /** 导航起始点，记录起始段落的片段索引 */
    private final int originSegment;
    /** 导航起始点，记录起始段落中的字符位置 */
    private final int originChar;
    /** 是否允许添加批注和书签 */
    final boolean allowNotes;

    /**
     * 构造一个页面导航器。
     * @param bookContentRead 书籍阅读器
     * @param base 起始页面的导航对象
     * @param allowNotes 是否允许添加批注和书签
     */
    public PageNavigator(final BookContentRead bookContentRead, final TextNavigator base, final boolean allowNotes) {
        reader = bookContentRead;
        // The start point is read once here and passed unchanged to every step call in turnPage,
        // and syncSelection compares page offsets against originOffset.
        originOffset = base.getOffset();
        originSegment = base.getStartSegmentIndex();
        originChar = base.getStartChar();
        currentPage = TextNavigator.copy(base);
        this.allowNotes = allowNotes;
        // The list starts with the origin page as its only element, so element 0 is the page the
        // selection began on.
        pages.add(currentPage);
    }

    /**
     * 在已访问的页面列表中根据偏移量查找页面。
     * @param offset 要查找的偏移量
     * @return 找到则返回对应页面，否则返回 {@code null}
     */
    private TextNavigator findPage(final int offset) {
        Log.e("Util_", "[getSelectedPage]------selectedPage:" + pages.size());
        // Pages are matched on offset only, and the first match in visit order wins. Null means
        // the reader has reached a page the selection has not touched yet.
        for (TextNavigator textNavigatorBase : pages) {
            if (textNavigatorBase.getOffset() == offset) {
                return textNavigatorBase;
            }
        }
        return null;
    }

    /**
     * 创建一个新页面，初始为阅读器当前页面的副本。
     * @return 新创建的页面导航对象
     */
    private TextNavigator createPage() {
        // The new page starts with whatever selection state the reader's navigator holds after the
        // turn. turnPage then sets the start or end it needs.
        return TextNavigator.copy(reader.getTextNavigator());
    }

    /**
     * 判断已访问的页面列表是否按偏移增序排列。
     * 通过比较首尾两页的偏移量来判定。
     * @return 是增序返回 {@code true}；降序返回 {@code false}；页面不足时默认返回 {@code true}
     */
    private boolean isAscending() {
        // With one page there is no direction, so the selection counts as forward. Example:
        // offsets 0 then 4000 give 0 < 4000, ascending; a selection grown backward lists 4000 then
        // 0 and gives false.
        if (pages.size() > 1) {
            final TextNavigator begin = pages.get(0);
            final TextNavigator end = pages.get(pages.size() - 1);
            return (begin.getOffset() < end.getOffset());
        }
        return true;
    }

    /**
     * 计算当前选中文本在指定编码下的总字节数。
     * @param codeName 字符编码名称（如 "GBK"、"UTF-8"）
     * @return 总字节数，编码不支持时返回 {@code -1}
     */
    public int totalByteCount(final String codeName) {
        final String text = getSelectedText();
        try {
            // The length depends on the encoding. Example: two CJK characters take 4 bytes in GBK
            // and 6 in UTF-8.
            return text.getBytes(codeName).length;
        }
        catch (final UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * 翻阅操作。支持按片段或按字符的正向与反向翻阅，
     * 到达文件首尾时给出提示，并维护选区状态和阅读位置。
     *
     * @param bySegment {@code true} 按片段翻阅；{@code false} 按字符翻阅
     * @param isDown {@code true} 向后翻阅；{@code false} 向前翻阅
     * @return 翻阅后当前页面的导航对象
     */
    public TextNavigator turnPage(final boolean bySegment, final boolean isDown) {
        // The switch sound plays on every call, even when the move stops at the start or end of
        // the file.
        ClipboardUtil.playEffect(ClipboardUtil.EffectType.EFFECT_TYPE_LINE_SWITCH);
        if (bySegment) {
            final TextNavigator textNavigatorBase = currentPage;
            if (isDown) {
                // The reader is turned only when the step returns false, meaning the selection
                // cannot move further on this page. The origin is passed unchanged into every step
                // call.
                if (!textNavigatorBase.stepForwardSegment(originOffset, originSegment, originChar)) {
                    if (!reader.turnPageForward()) {
                        BookContentRead.speakOnce(reader.getString(R.string.end_of_file_reached));
                    }
                    else {
                        final TextNavigator base = this.createPage();
                        // A page already in the list at the new offset means the selection is
                        // moving back over pages it covered. That page is reused and the page just
                        // left is removed, so no duplicate page is added.
                        final TextNavigator selectedBase = this.findPage(base.getOffset());
                        if (selectedBase != null) {
                            // The start is capped at the last index of the first segment. Example:
                            // start char 7 against a first segment of length 5 gives min(7, 4) =
                            // 4.
                            selectedBase.setStartChar(Math.min(currentPage.getStartChar(), base.getSegmentLength(0) - 1));
                            VoiceOutput.getInstance().speak(selectedBase.getStartSegmentText());
                            pages.remove(currentPage);
                        }
                        else {
                            // On a new page the selection ends in its first segment at the
                            // previous end char, capped at that segment's length.
                            base.setEndChar(Math.min(currentPage.getEndChar(), base.getSegmentLength(0)));
                            VoiceOutput.getInstance().speak(base.getEndSegmentText());
                            // The page left behind is selected to its end, so no text is skipped.
                            textNavigatorBase.setEndChar(textNavigatorBase.getSegmentLength(textNavigatorBase.getEndSegmentIndex()));
                            pages.add(base);
                        }
                        currentPage = ((selectedBase != null) ? selectedBase : base);
                    }
                }
            }
            else {
                if (!textNavigatorBase.stepBackwardSegment(originOffset, originSegment, originChar)) {
                    if (!reader.turnPageBackward()) {
                        BookContentRead.speakOnce(reader.getString(R.string.to_the_beginning_of));
                    }
                    else {
                        final TextNavigator base = this.createPage();
                        final TextNavigator selectedBase = this.findPage(base.getOffset());
                        if (selectedBase != null) {
                            // The reused page's end is capped at the length of the reached page's
                            // last segment.
                            selectedBase.setEndChar(Math.min(currentPage.getEndChar(), base.getSegmentLength(base.getSegmentCount() - 1)));
                            VoiceOutput.getInstance().speak(selectedBase.getEndSegmentText());
                            pages.remove(currentPage);
                        }
                        else {
                            // On a new page reached backward, only its last segment is selected,
                            // from the old start char (capped at the last valid index) to the
                            // segment's end. Example: old start 3 and a last segment of length 10
                            // give start 3, end 10.
                            final int startChar = Math.min(textNavigatorBase.getStartChar(), base.getSegmentLength(base.getSegmentCount() - 1) - 1);
                            base.setStartSegment(base.getSegmentCount() - 1);
                            base.setStartChar(startChar);
                            base.setEndSegment(base.getSegmentCount() - 1);
                            base.setEndChar(base.getSegmentLength(base.getSegmentCount() - 1));
                            VoiceOutput.getInstance().speak(base.getStartSegmentText());
                            // The page left behind now starts at char 0, so its text up to the
                            // page edge stays in the selection.
                            textNavigatorBase.setStartChar(0);
                            pages.add(base);
                        }
                        currentPage = ((selectedBase != null) ? selectedBase : base);
                    }
                }
            }
        }
        else {
            final TextNavigator textNavigatorBase = currentPage;
            if (isDown) {
                if (!textNavigatorBase.stepForwardChar(originOffset, originSegment, originChar)) {
                    if (!reader.turnPageForward()) {
                        BookContentRead.speakOnce(reader.getString(R.string.end_of_file_reached));
                    }
                    else {
                        final TextNavigator base = this.createPage();
                        final TextNavigator selectedBase = this.findPage(base.getOffset());
                        if (selectedBase != null) {
                            selectedBase.setStartChar(Math.min(0, base.getSegmentLength(0) - 1));
                            BookVoiceConfig.speakCharacter(selectedBase.getCharAtStart());
                            pages.remove(currentPage);
                        }
                        else {
                            // The end is placed after the first character of the first segment, or
                            // at 0 when that segment is empty, since min(1, 0) = 0.
                            base.setEndChar(Math.min(1, base.getSegmentLength(0)));
                            BookVoiceConfig.speakCharacter(base.getCharBeforeEnd());
                            pages.add(base);
                        }
                        currentPage = ((selectedBase != null) ? selectedBase : base);
                    }
                }
            }
            else {
                if (!textNavigatorBase.stepBackwardChar(originOffset, originSegment, originChar)) {
                    if (!reader.turnPageBackward()) {
                        BookContentRead.speakOnce(reader.getString(R.string.to_the_beginning_of));
                    }
                    else {
                        final TextNavigator base = this.createPage();
                        final TextNavigator selectedBase = this.findPage(base.getOffset());
                        if (selectedBase != null) {
                            // Moving back onto a listed page puts its end at the end of its last
                            // segment.
                            selectedBase.setEndChar(base.getSegmentLength(base.getSegmentCount() - 1));
                            BookVoiceConfig.speakCharacter(selectedBase.getCharBeforeEnd());
                            pages.remove(currentPage);
                        }
                        else {
                            // On a new page reached backward by character, only the last character
                            // of its last segment is selected. Example: length 10 gives start 9,
                            // end 10.
                            final int startChar = base.getSegmentLength(base.getSegmentCount() - 1) - 1;
                            base.setStartSegment(base.getSegmentCount() - 1);
                            base.setStartChar(startChar);
                            base.setEndSegment(base.getSegmentCount() - 1);
                            base.setEndChar(base.getSegmentLength(base.getSegmentCount() - 1));
                            BookVoiceConfig.speakCharacter(base.getCharAtStart());
                            pages.add(base);
                        }
                        currentPage = ((selectedBase != null) ? selectedBase : base);
                    }
                }
            }
        }
        // Every branch ends here, including the file-edge ones. The reader's own navigator gets
        // currentPage's start and end, so the reader's selection follows the moving one.
        final TextNavigator readerBase = reader.getTextNavigator();
        readerBase.setEndSegment(currentPage.getEndSegmentIndex());
        readerBase.setEndChar(currentPage.getEndChar());
        readerBase.setStartSegment(currentPage.getStartSegmentIndex());
        readerBase.setStartChar(currentPage.getStartChar());
        return currentPage;
    }

    /**
     * 将阅读器中的选区同步到当前页面的终点位置。
     * 根据已访问页面列表的顺序决定是正向还是反向步进，
     * 使阅读器光标与当前页面保持一致。
     */
    public void syncSelection() {
        // With a single page no page turns are made; only the cursor is set.
        if (pages.size() == 1) {
            reader.setSelection(currentPage.getEndSegmentIndex(), currentPage.getEndChar());
        }
        else if (pages.size() > 1) {
            TextNavigator topPage = pages.get(pages.size() - 1);
            // A last page before the origin means the selection grew backward. In that case the
            // reader is turned forward once per extra page; otherwise it is turned backward the
            // same number of times. Example: three pages grown forward give two backward turns.
            if (topPage.getOffset() < originOffset) {
                topPage = pages.get(0);
                for (int index = 1; index < pages.size(); ++index) {
                    reader.turnPageForward();
                }
            }
            else {
                for (int index = 1; index < pages.size(); ++index) {
                    reader.turnPageBackward();
                }
            }
            // The cursor always goes to the end of element 0's selection, the page that holds the
            // origin.
            reader.setSelection(pages.get(0).getEndSegmentIndex(), pages.get(0).getEndChar());
        }
    }

    /**
     * 显示对选中文本进行操作的快捷菜单。
     * @param bookReader 书籍阅读器引用，用于添加批注等操作
     * @param encoding 计算字节数所用的字符编码名称
     */
    public void showShortcutMenu(final BookReader bookReader, final String encoding) {
        // BookContentRead is used directly as the Activity here. The encoding name is handed to
        // the menu handler.
        final Activity activity = reader;
        // The handler gets this navigator, so menu actions and a later NoteInputHandler all read
        // and sync this same selection.
        ListMenuDialog.open(activity, activity.getString(R.string.shortcuts), new ShortcutMenuHandler(PageNavigator.this, bookReader, encoding));
    }

    /**
     * 计算当前选中文本在指定编码下的起始字节偏移量。
     * 根据选区的正向/逆向自动选取起始页面的字节偏移。
     * @param codeName 字符编码名称
     * @return 选中文本的起始字节偏移量
     */
    public int selectionStartOffset(final String codeName) {
        // The earliest page is element 0 when ascending and the last element when descending. Its
        // byte offset in the given encoding is the selection's start.
        return pages.get(isAscending() ? 0 : (pages.size() - 1)).getByteOffset(codeName);
    }

    /**
     * 获取跨页选中的完整文本内容。
     * 根据选区方向正序或逆序拼接各页面的选区文本。
     * @return 选中文本字符串
     */
    public String getSelectedText() {
        final StringBuilder buffer = new StringBuilder();
        // Pages are joined earliest first whichever way the selection grew, so the text reads in
        // book order.
        if (isAscending()) {
            for (int index = 0; index < pages.size(); ++index) {
                buffer.append(pages.get(index).getSelectedText());
            }
        }
        else {
            for (int index = pages.size() - 1; index >= 0; --index) {
                buffer.append(pages.get(index).getSelectedText());
            }
        }
        return buffer.toString();
    }

    /** 快捷菜单中的操作选项枚举。 */
    enum MenuOption {
        /** 重复阅读选中内容 */
        RpeatReading(R.string.repeat),
        /** 复制选中内容到剪贴板 */
        Copy(R.string.copy),
        /** 将选中内容追加复制到剪贴板 */
        AppendCopy(R.string.append_replication),
        /** 为选中内容添加批注 */
        AddNote(R.string.add_note),
        /** 为选中内容添加标记 */
        AddSign(R.string.add_tag),
        /** 取消选中（同步阅读器位置到当前页面） */
        Deselect(R.string.unselect);

        /** 选项对应资源 ID */
        private final int labelRes;

        /**
         * @param res 资源 ID
         */
        MenuOption(final int res) {
            labelRes = res;
        }

        /**
         * 获取选项的显示文本。
         * @return 对应的标签文本
         */
        public String getLabel() {
            // The label is looked up through the application instance on every call.
            return BookApplication.getInstance().getString(labelRes);
        }

        /**
         * 判断该选项在当前权限下是否可见。
         * 批注相关选项仅在允许添加批注时可见。
         * @param allowNotes 是否允许添加批注
         * @return 可见返回 {@code true}
         */
        boolean isVisibleFor(final boolean allowNotes) {
            // Only AddNote and AddSign depend on allowNotes; every other option is always shown.
            switch (this) {
                case AddSign:
                case AddNote: {
                    return allowNotes;
                }
                default: {
                    return true;
                }
            }
        }
    }

}

/*
 * Keeps one chapter's text as a list of segments, with a selection marked by a start point and an
 * exclusive end point, each a segment index plus a char index. The step methods grow or shrink the
 * selection by one char or one segment. They use the chapter byte offset and an anchor start from
 * the caller to pick which side moves, swap the bounds when they cross, and pass the char or
 * segment reached to voice output. searchUnit moves the selection to the next or previous sentence
 * or paragraph, found by regex delimiters, or by one char. getByteOffset and seekToByte convert
 * between the selection and a byte position in the encoded chapter.
 */
package com.elvator.book;

import android.text.TextUtils;

import com.elvator.common.VoiceOutput;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextNavigator {

	private int offset; // 第0个segment对应原章节内容的字节偏移，是计算断点续读的一个信息
	/**
	 * Start point: the segment holding the first selected char, and that char's index; the
	 * start-moving helpers keep startChar at most the segment length minus one.
	 */
	private int startSegment;
	private int startChar;
	/**
	 * The end point is exclusive: endChar counts the chars of endSegment inside the selection, so
	 * (s, 0) selects nothing of segment s.
	 */
	private int endSegment;
	private int endChar;
	/**
	 * Cached size of segments, set only by the constructor and reset; the range checks below use
	 * it rather than the list.
	 */
	private int segmentCount;
	private final List<String> segments = new ArrayList<>();

	public TextNavigator() {
	}

	/**
	 * Copies segs into this navigator's own list, so later changes to segs do not reach it;
	 * positions are stored without range checks.
	 */
	public TextNavigator(int offset, int startSegment, int startChar, int endSegment, int endChar, List<String> segs) {
		this.offset = offset;
		this.startSegment = startSegment;
		this.startChar = startChar;
		this.endSegment = endSegment;
		this.endChar = endChar;
		this.segments.addAll(segs);
		this.segmentCount = segs.size();
	}

	//***************************高级运算******************************

	private boolean findNext(String regexUnit) {
		// The search starts where the previous selection ended, so repeated calls walk through the
		// chapter unit by unit.
		startSegment = endSegment;
		startChar = endChar;
		// 如果需要，前进开始点
		if (getSegmentLength(startSegment) == endChar) {
			if (!advanceStartChar()) {
				return false;
			}
		}
		if (isEndAt(segmentCount - 1, getSegmentLength(segmentCount - 1))) {
			return false;
		}
		if (TextUtils.isEmpty(regexUnit)) {
			// 往后推一个字符
			return advanceEndChar();
		}
		Pattern pattern = Pattern.compile(regexUnit);
		// Each match ends the selection just after the delimiter. A match whose selection is only
		// whitespace is skipped and the next match is tried. Example: from (0,0) in "\nabc\n" with
		// the paragraph pattern, the first match gives "\n", which trims to empty, and the second
		// gives end 5.
		for (int i = endSegment; i < segmentCount; i++) {
			String segment = segments.get(i);
			// 做循环，找指定符号
			int offset = 0;
			if (i == endSegment) { // 当前段，只考虑结束点之后的内容
				if (endChar < segment.length()) {
					// offset turns match positions in the substring back into positions in the
					// whole segment.
					segment = segment.substring(endChar);
					offset = endChar;
				} else {
					// 已经到段尾，需要继续寻找下一段
					continue;
				}
			}
			Matcher matcher = pattern.matcher(segment);
			while (matcher.find()) {
				endSegment = i;
				endChar = offset + matcher.end();
				if (!TextUtils.isEmpty(getSelectedText().trim())) {
					return true; // 找到了
				}
			}
		}
		// 模式串未找到，将结束点移至章节末尾
		endSegment = segmentCount - 1;
		endChar = getSegmentLength(endSegment);
		return false;
	}

	private boolean findPrevious(String regexUnit) {
		// Mirror of findNext: the new selection ends where the old one started.
		endSegment = startSegment;
		endChar = startChar;
		// 如果需要，后退结束点
		if (endChar == 0) {
			// An end at char 0 moves to the end of the previous segment, so the scan does not
			// start with an empty tail.
			if (!retreatEndChar()) {
				return false;
			}
		}
		if (isStartAt(0, 0)) {
			// 已经到章节首，继续后退没用了
			return false;
		}
		if (TextUtils.isEmpty(regexUnit)) {
			// 往前推一个字符
			return retreatStartChar();
		}
		for (int i = startSegment; i >= 0; i--) {
			String segment = segments.get(i);
			// 做循环，找指定符号
			if (i == startSegment) {
				// 当前段，需要考虑start左方的内容
				if (startChar > 0) {
					segment = segment.substring(0, startChar);
				} else {
					// 需要继续寻找上一段
					continue;
				}
			}
			// Chars are tested one at a time from the right, so only single-char alternatives of
			// the pattern can match; the new start lands just after the delimiter found.
			for (int j = segment.length() - 1; j >= 0; j--) {
				if (Pattern.matches(regexUnit, segment.substring(j, j + 1))) {
					startSegment = i;
					startChar = j + 1;
					// A whitespace-only selection keeps the scan going further left.
					if (TextUtils.isEmpty(getSelectedText().trim())) {
						continue;
					}
					return true; // 找到了
				}
			}
		}
		// 模式串未找到，将开始点移至章节首
		startSegment = 0;
		startChar = 0;
		return false;
	}

	public boolean searchUnit(ReadNavigator.MoveType moveType, boolean forward) {
		String regexUnit = null;
		switch (moveType) {
		case Char:
			// A Char step on a wider selection only shrinks it to its first char without moving;
			// e.g. start (2,4) gives end (2,5).
			if (getSelectedText().length() > 1) {
				this.setEndSegment(getStartSegmentIndex());
				this.setEndChar(getStartChar() + 1);
				return true;
			}
			break;
		case Sentence:
			// Sentence delimiters are ASCII and full-width punctuation, line breaks, tabs, runs of
			// three or more dots, and runs of special spaces or ellipsis chars. A null pattern,
			// from Char or any other type, makes the search move one char.
			regexUnit = "(\n|\r|\r\n|" + "!" + "|;|\\?|" + "。" + "|" + "！" + "|" + "？" + "|" + "；" + "|,|" + "，" + "|" + "、" + "|:|" + "：" + "|\t|\\.{3,}|\u00A0{4}|\u3000{2}|\u2026{2})";
			break;
		case Paragraph:
			regexUnit = "(\n|\r|\r\n)";
			break;
		default:
			break;
		}
		if (forward) {
			return findNext(regexUnit);
		} else {
			return findPrevious(regexUnit);
		}
	}

	// ******************************字符运算*****************************

	/**
	 * 前进一个字符
	 */
	public boolean stepForwardChar(int previousOffset, int previousStartSegment, int previousStartChar) {
		boolean succeeded;
		boolean startToEnd;
		// The previous start acts as an anchor: while the start still sits there the end moves,
		// and once it has left the anchor the start moves instead. A changed chapter offset picks
		// the side directly: a later chapter grows the end, an earlier one grows the start.
		if (offset == previousOffset) {
			// 当前章节并没有变化，开始/结束点正常运算
			if (!isStartAt(previousStartSegment, previousStartChar)) {
				succeeded = advanceStartChar();
				startToEnd = false;
				if (succeeded) {
					// If moving the start passed the end, the bounds are swapped and the char
					// before the new end is voiced instead.
					startToEnd = swapSelectionBounds();
				}
			} else {
				succeeded = advanceEndChar();
				startToEnd = true;
			}
		} else if (offset > previousOffset) {
			// 下一章，那就往尾部加
			succeeded = advanceEndChar();
			startToEnd = true;
		} else {
			// 上一章，那就往头部加
			succeeded = advanceStartChar();
			startToEnd = false;
		}
		// 输出语音
		if (succeeded) {
			// startToEnd picks the char just inside the end or the char at the start; both getters
			// give null when the index is out of range.
			BookVoiceConfig.speakCharacter(startToEnd ? getCharBeforeEnd() : getCharAtStart());
		}
		return succeeded;
	}

	/**
	 * 前进一段
	 * 
	 * @param previousOffset
	 *            上次内容开始点
	 * @param previousStartSegment
	 *            上次开始段
	 * @param previousStartChar
	 *            上次开始段中的字符位置
	 * @return 返回运算是否成功
	 */
	public boolean stepForwardSegment(int previousOffset, int previousStartSegment, int previousStartChar) {
		boolean succeeded;
		boolean startToEnd;
		// Same anchor rules as stepForwardChar, but whole segments move and the full text of the
		// segment on the moving side is spoken.
		if (offset == previousOffset) {
			// 当前章节并没有变化，开始/结束点正常运算
			if (!isStartAt(previousStartSegment, previousStartChar)) {
				succeeded = advanceStartSegment();
				startToEnd = false;
				if (succeeded) {
					startToEnd = swapSelectionBounds();
				}
			} else {
				succeeded = advanceEndSegment();
				startToEnd = true;
			}
		} else if (offset > previousOffset) {
			// 下一章，那就往尾部加
			succeeded = advanceEndSegment();
			startToEnd = true;
		} else {
			// 上一章，那就往头部加
			succeeded = advanceStartSegment();
			startToEnd = false;
		}
		// 输出语音
		if (succeeded) {
			VoiceOutput.getInstance().speak(
					startToEnd ? getEndSegmentText() : getStartSegmentText());
		}
		return succeeded;
	}

	/**
	 * 后退一个字符
	 */
	public boolean stepBackwardChar(int previousOffset, int previousStartSegment, int previousStartChar) {
		boolean succeeded;
		boolean startToEnd;
		if (offset == previousOffset) {
			// 当前章节并没有变化，开始/结束点正常运算
			if (!isStartAt(previousStartSegment, previousStartChar)) {
				succeeded = retreatStartChar();
				startToEnd = false;
			} else {
				succeeded = retreatEndChar();
				startToEnd = true;
				if (succeeded) {
					// When the end is pulled back across the start, the swap makes the old end the
					// start, so the start's char is voiced.
					startToEnd = !swapSelectionBounds();
				}
			}
		} else if (offset > previousOffset) {
			// 下一章，那就往尾部减
			succeeded = retreatEndChar();
			startToEnd = true;
		} else {
			// 上一章，那就往头部减
			succeeded = retreatStartChar();
			startToEnd = false;
		}
		if (succeeded) {
			BookVoiceConfig.speakCharacter(startToEnd ? getCharBeforeEnd() : getCharAtStart());
		}
		return succeeded;
	}

	/**
	 * 后退一段
	 */
	public boolean stepBackwardSegment(int previousOffset, int previousStartSegment, int previousStartChar) {
		boolean succeeded;
		boolean startToEnd;
		if (offset == previousOffset) {
			// 当前章节并没有变化，开始/结束点正常运算
			if (!isStartAt(previousStartSegment, previousStartChar)) {
				succeeded = retreatStartSegment();
				startToEnd = false;
			} else {
				succeeded = retreatEndSegment();
				startToEnd = true;
				if (succeeded) {
					startToEnd = !swapSelectionBounds();
				}
			}
		} else if (offset > previousOffset) {
			// 下一章，那就往尾部减
			succeeded = retreatEndSegment();
			startToEnd = true;
		} else {
			// 上一章，那就往头部减
			succeeded = retreatStartSegment();
			startToEnd = false;
		}
		if (succeeded) {
			VoiceOutput.getInstance().speak(startToEnd ? getEndSegmentText() : getStartSegmentText());
		}
		return succeeded;
	}

	/**
	 * Puts the bounds back in order when the start is at or after the end, and reports whether it
	 * did; equal points count as crossed. Example: start (0,3) with end (0,2) becomes start (0,2),
	 * end (0,3).
	 */
	private boolean swapSelectionBounds() {
		if (startSegment > endSegment || (startSegment == endSegment && startChar >= endChar)) {
			int tempSegment = startSegment;
			int tempChar = startChar;
			startSegment = endSegment;
			startChar = endChar;
			endSegment = tempSegment;
			endChar = tempChar;
			return true;
		}
		return false;
	}

	/**
	 * From the end of a segment, the end jumps to the next segment with endChar 1, selecting its
	 * first char; e.g. end (0,3) in "abc" becomes (1,1).
	 */
	private boolean advanceEndChar() {
		if (this.endChar < getSegmentLength(this.endSegment)) {
			endChar++;
			return true;
		} else if (advanceEndSegment()) {
			endChar = 1;
			return true;
		}
		return false;
	}

	private boolean retreatEndChar() {
		int endChar;
		// endChar never drops to 0 here: from 1 it moves to the full length of the previous
		// segment, e.g. (2,1) becomes (1, length of segment 1).
		if (this.endChar > 1) {
			endChar = this.endChar - 1;
		} else if (retreatEndSegment()) {
			endChar = getSegmentLength(this.endSegment);
		} else {
			return false;
		}
		this.endChar = endChar;
		return true;
	}

	private boolean advanceEndSegment() {
		if (this.endSegment < this.segmentCount - 1) {
			endSegment++;
			// The char index is kept but clamped to the new segment's length.
			this.endChar = Math.min(endChar, getSegmentLength(this.endSegment));
			return true;
		}
		return false;
	}

	private boolean retreatEndSegment() {
		if (this.endSegment > 0) {
			endSegment--;
			this.endChar = Math.min(endChar, getSegmentLength(this.endSegment));
			return true;
		}
		return false;
	}

	private boolean advanceStartChar() {
		// startChar stays a valid char index; past the last char, the start moves to char 0 of the
		// next segment.
		if (this.startChar < getSegmentLength(this.startSegment) - 1) {
			startChar++;
			return true;
		} else if (advanceStartSegment()) {
			startChar = 0;
			return true;
		}
		return false;
	}

	private boolean retreatStartChar() {
		int startChar = this.startChar;
		// At char 0 the start moves to the last char of the previous segment.
		if (startChar <= 0) {
			if (!retreatStartSegment()) {
				return false;
			}
			startChar = getSegmentLength(this.startSegment);
		}
		this.startChar = startChar - 1;
		return true;
	}

	private boolean advanceStartSegment() {
		if (this.startSegment < this.segmentCount - 1) {
			startSegment++;
			// Clamped to length minus one so the start points at a char of the new segment; an
			// empty segment gives -1.
			this.startChar = Math.min(startChar, getSegmentLength(this.startSegment) - 1);
			return true;
		}
		return false;
	}

	private boolean retreatStartSegment() {
		if (this.startSegment > 0) {
			startSegment--;
			this.startChar = Math.min(startChar, getSegmentLength(this.startSegment) - 1);
			return true;
		}
		return false;
	}

	public int getSegmentLength(int index) {
		// Returns -1 for an index outside the segment list.
		if (index < 0 || index >= segmentCount) {
			return -1;
		}
		return segments.get(index).length();
	}

	public boolean isEndAt(int i, int j) {
		return (endSegment == i && j == endChar);
	}

	public boolean isStartAt(int i, int j) {
		return (startSegment == i && j == startChar);
	}

	/**
	 * Joins the start segment from startChar, the middle segments whole and the end segment up to
	 * endChar. The result is empty when start is not before end in one segment. An exception stops
	 * the loop and returns the text built so far.
	 */
	public String getSelectedText() {
		StringBuilder sb = new StringBuilder();
		try {
			for (int i = startSegment; i <= endSegment; i++) {
				String segment = segments.get(i);
				if (i == startSegment) {
					if (startSegment != endSegment) {
						if (startChar >= segment.length()) {
							continue;
						}
						segment = segment.substring(startChar);
					} else {
						if (startChar >= endChar) {
							continue;
						}
						segment = segment.substring(startChar, endChar);
					}
				} else if (i == endSegment) {
					if (endChar <= 0) {
						continue;
					}
					segment = segment.substring(0, endChar);
				}
				sb.append(segment);
			}
		} catch (Exception ignore) {
		}
		return sb.toString();
	}

	// 获取开始点对应的字节偏移量，用于断点续读
	public int getByteOffset(String encoding) {
		// At the chapter start the stored offset is returned unchanged.
		if (startSegment == 0 && startChar == 0) {
			return offset;
		}
		StringBuilder sb = new StringBuilder();
		try {
			// The text before the start is all earlier segments plus the start segment up to
			// startChar, joined without separators, and its encoded length is added to offset.
			// Example: offset 1000, segments "ab" and "cd", start (1,1): prefix "abc" is 3 bytes
			// in UTF-8, so the result is 1003.
			for (int i = 0; i <= startSegment; i++) {
				String segString = segments.get(i);
				if (i == startSegment) {
					segString = segString.substring(0, startChar);
				}
				sb.append(segString);
			}
		} catch (Exception ignored) {
			ignored.printStackTrace();
		}
		int prefixBytes = 0;
		try {
			// An unsupported encoding leaves prefixBytes at 0, so the result falls back to offset.
			prefixBytes = sb.toString().getBytes(encoding).length;
		} catch (Exception ignored) {
		}
		return this.offset + prefixBytes;
	}

	public Character getCharBeforeEnd() {
		try {
			// The char just inside the exclusive end; null when endChar is 0 or out of range.
			return getEndSegmentText().charAt(endChar - 1);
		} catch (Exception ignored) {
		}
		return null;
	}

	public Character getCharAtStart() {
		try {
			return getStartSegmentText().charAt(startChar);
		} catch (Exception ignored) {
		}
		return null;
	}

	/******************************* Getter and Setter ******************************************/

	/**
	 * 获取章节全部段落列表
	 */
	public List<String> getSegments() {
		// Returns the internal list itself, and segmentCount does not follow changes made through
		// it; copy still gets its own list because the constructor copies the entries.
		return this.segments;
	}

	public int getSegmentCount() {
		return this.segmentCount;
	}

	/**
	 * 获取当前章节文本偏移量
	 */
	public int getOffset() {
		return this.offset;
	}

	/**
	 * 获取当前选中起始段落
	 */
	public int getStartSegmentIndex() {
		return this.startSegment;
	}

	/**
	 * 获取当前选中起始点在段落中的偏移量
	 */
	public int getStartChar() {
		return this.startChar;
	}

	/**
	 * 获取当前选中结束段落
	 */
	public int getEndSegmentIndex() {
		return this.endSegment;
	}

	/**
	 * 获取当前选中结束点在段落中的偏移量
	 */
	public int getEndChar() {
		return this.endChar;
	}

	/**
	 * 获取起始点段落原文
	 * 
	 * @return 起始点段落原文
	 */
	public String getStartSegmentText() {
		return segments.get(startSegment);
	}

	/**
	 * 获取结束点段落原文
	 * 
	 * @return 结束点段落原文
	 */
	public String getEndSegmentText() {
		return segments.get(endSegment);
	}

	/******************************* End ***********************************************/

	/**
	 * 复制一个新对象
	 */
	public static TextNavigator copy(TextNavigator src) {
		return new TextNavigator(src.getOffset(), src.getStartSegmentIndex(), src.getStartChar(), src.getEndSegmentIndex(), src.getEndChar(), src.getSegments());
	}

	public void seekToByte(int offset, String encoding) {
		// Moves only the end point, to the char reached by the given number of bytes counted from
		// the start of segment 0. The start is unchanged, and nothing changes if offset is not
		// positive or exceeds the total.
		if (offset <= 0) {
			return;
		}
		int count = 0; // 总字节数
		try {
			for (int i = 0; i < segments.size(); i++) {
				String text = segments.get(i);
				byte bytes[] = text.getBytes(encoding);
				count += bytes.length;
				if (count < offset) {
					continue; // 如果未到指定字节数，不做处理
				}
				endSegment = i;
				// Example in UTF-8: segments "ab" and "你好", offset 5. Segment 0 brings count to 2
				// and segment 1 to 8, so redundant is 3. Decoding the last 3 bytes gives "好", and
				// endChar becomes 2 - 1 = 1.
				int redundant = count - offset; //距离指定的字节数多出来的部分
				String half = new String(bytes, bytes.length - redundant, redundant, encoding);
				endChar = text.length() - half.length();
				break;
			}
		} catch (UnsupportedEncodingException ignored) {
			ignored.printStackTrace();
		}
	}

	public void setStartSegment(int startSegment) {
		this.startSegment = startSegment;
	}

	public void setStartChar(int startChar) {
		this.startChar = startChar;
	}

	public void setEndSegment(int endSegment) {
		this.endSegment = endSegment;
	}

	public void setEndChar(int endChar) {
		this.endChar = endChar;
	}

	public void reset(int offset, List<String> segments) {
		// Loads new chapter text and collapses the selection to an empty one at (0,0).
		this.offset = offset;
		this.startSegment = 0;
		this.startChar = 0;
		this.endSegment = 0;
		this.endChar = 0;
		this.segments.clear();
		this.segments.addAll(segments);
		this.segmentCount = segments.size();
	}
}

/*
 * Breaks a string with inline style tags into lines that fit a pixel width, then draws a window of
 * those lines as pages or as a vertical scroll. formatText builds content, a Vector of lines, each
 * a Vector that starts with the style in force, followed by Strings, color Styles and icon Styles
 * in reading order; drawLine replays that list left to right. draw shows iVisibleLineNum lines
 * from iStartLineIndex shifted by iOffY. nextPage and prePage move iStartLineIndex one page at a
 * time, cycle moves iOffY, and isToClosed reports reaching the end either way.
 */
package com.fenroto.common;

import com.fenroto.action.ActionSet;

import java.util.Stack;
import java.util.Vector;

public class StyledText {
	/**
	 * One Vector per laid-out line; element 0 is always the Style active when the line began.
	 */
	public Vector content;
	/**
	 * iLineWidth holds the width of the last laid-out line, or the full visible width when that
	 * line measured zero.
	 */
	private int iLineWidth, iLineHeight;
	private int iVisibleContentWidth, iVisibleLineNum;
	public int iVisibleHeight;
	private Font font;
	/**
	 * bPageNum is the zero-based index of the last page, not a page count.
	 */
	private byte bPageIndex, bPageNum;
	private ActionSet iconAS;
	private int iIconWidth;
	private Style defaultStyle;
	public int iStartLineIndex;
	private int offX;
	public int iOffY, iScrollStep;
	private boolean isScroll;
	public boolean isToClosed;

	/**
	 * iVisibleLineNum and iLineHeight stay 0 here, so formatText computes no pages; icon width is
	 * forced to 0 without an icon set, so icons take no space.
	 */
	public StyledText(String strContent, int iVCW, Font font, Style defaultStyle, 
			ActionSet iconAS, int iIconWidth) {
		iVisibleContentWidth = iVCW;
		this.font = font;
		this.defaultStyle = defaultStyle;
		this.iconAS = iconAS;
		if (this.iconAS == null) {
			this.iIconWidth = 0;
		} else {
			this.iIconWidth = iIconWidth;
		}
		formatText(strContent);
	}
	
	/**
	 * Scrolling layout: every line is visible and scrolling is enabled only when the text is
	 * taller than iVVH, e.g. 5 lines of 16 px (80) in 60 px scrolls from the given start offset.
	 */
	public StyledText(String strContent, int iVCW, int iVVH, int iScrollStep, 
			int iOffY, Font font){
		iVisibleContentWidth = iVCW;
		this.font = font;
		iLineHeight = Font.fontChinaH;
		iVisibleHeight = iVVH;
		this.iScrollStep = iScrollStep;
		this.iOffY = 0;
		formatText(strContent);
		iVisibleLineNum = content.size();
		if (content.size() * iLineHeight > iVVH) {
			isScroll = true;
			this.iOffY = iOffY;
		}
	}
	
	/**
	 * No text is laid out, so content stays null until formatText is called.
	 */
	public StyledText(int widthContent, int iVisibleLineNum, int iLineHeight, Font font) {
		this.iLineHeight = iLineHeight;
		this.iVisibleLineNum = iVisibleLineNum;
		iVisibleContentWidth = widthContent;
		iVisibleHeight = iVisibleLineNum * iLineHeight;
		this.font = font;
	}

	public StyledText(String strContent, int iVisibleContentWidth,
			int iVisibleLineNum, Font fnt, int iLineHeight,
			ActionSet actionSetEmotion, int iIconWidth) {
		this.iLineHeight = iLineHeight;
		this.iVisibleLineNum = iVisibleLineNum;
		this.iVisibleContentWidth = iVisibleContentWidth;
		this.iVisibleHeight = iVisibleLineNum * iLineHeight;
		iconAS = actionSetEmotion;
		font = fnt;
		if (iconAS != null) {
			this.iIconWidth = iIconWidth;
		}
		formatText(strContent);
	}
	
	public void formatText(String strContent) {
		// A single visible line takes the width of the whole raw string, tags included, so it
		// never wraps.
		if (iVisibleLineNum == 1) {
			iVisibleContentWidth = font.stringWidth(strContent);
		}

		Stack currentStyle = new Stack();
		if (defaultStyle == null) {
			defaultStyle = new Style();
		}
		currentStyle.push(defaultStyle);
		content = new Vector();
		// Starts true so the first pass opens the first line.
		boolean isSwitchLine = true;
		int curLineW = 0, newLineW;
		Vector curLine = null;
		Object itemToAdded = null;
		StringBuffer curSB = null;
		int flagID;
		Style sty;
		char ch, nextChar;
		int endIndex;
		boolean isChar;
		String flagStr;

		// The index advances inside each branch, since a tag consumes several characters and a
		// deferred character consumes one.
		for (int i = 0; i < strContent.length();) {
			if (isSwitchLine) {
				curLine = new Vector();
				curLine.addElement(currentStyle.peek());
				curLineW = 0;
				curSB = new StringBuffer();
				// carry over the item that did not fit on the previous line
				if (itemToAdded != null) {
					if (itemToAdded instanceof Character) {
						curSB.append(((Character) itemToAdded).charValue());
					} else if (itemToAdded instanceof Style) {
						if (((Style) itemToAdded).type == Style.TYPE_ICON
								&& iconAS != null) {
							curLine.addElement(itemToAdded);
							curLineW += iIconWidth;
						}
					}
					itemToAdded = null;
				}
				content.addElement(curLine);
				isSwitchLine = false;
			}

			ch = strContent.charAt(i);
			isChar = false;
			if (ch == '\n') {
				if (curSB.length() > 0) {
					curLine.addElement(curSB.toString());
				}
				i++;
				isSwitchLine = true;
			} else if (ch == Style.STYLE_BEGIN_CHAR) {
				flagID = -1;
				if (i + 1 < strContent.length()) {
					nextChar = strContent.charAt(i + 1);
					flagID = Style.getFlagID(nextChar);
				}
				if (flagID >= 0) {
					sty = null;
					endIndex = strContent.indexOf(Style.STYLE_END_CHAR, i);
					if (endIndex >= 0) {
						flagStr = strContent.substring(i + 1, endIndex);
						sty = Style.createStyle(flagStr);
					}
					if (sty == null) {
						isChar = true;
					} else {
						if (sty.type == Style.TYPE_END) {
							// end tag: return to the enclosing style
							if (curSB.length() > 0) {
								curLine.addElement(curSB.toString());
								curLineW += font.stringWidth(curSB.toString());
								curSB = new StringBuffer();
							}
							// The bottom style is never popped, so surplus end tags fall back to
							// the default style.
							if (currentStyle.size() > 1) {
								currentStyle.pop();
							}
							// The end style itself is not stored; the restored style is, so
							// drawLine only ever sees color and icon styles.
							curLine.addElement(currentStyle.peek());
							i = endIndex + 1;
						} else if (sty.type == Style.TYPE_COLOR) {
							// start tag: apply a new text style
							if (curSB.length() > 0) {
								curLine.addElement(curSB.toString());
								curLineW += font.stringWidth(curSB.toString());
								curSB = new StringBuffer();
							}
							curLine.addElement(currentStyle.push(sty));
							i = endIndex + 1;
						} else if (sty.type == Style.TYPE_ICON) {
							// icon tag
							if (curSB.length() > 0) {
								curLine.addElement(curSB.toString());
								curLineW += font.stringWidth(curSB
										.toString());
								curSB = new StringBuffer();
							}
							if (iconAS != null) {
								newLineW = curLineW + iIconWidth;
								// An icon that would overflow is held in itemToAdded and placed at
								// the start of the next line.
								if (newLineW > iVisibleContentWidth) {
									isSwitchLine = true;
									itemToAdded = sty;
								} else {
									curLine.addElement(sty);
									curLineW += iIconWidth;
								}
							}
							i = endIndex + 1;
						}
					}
				} else {
					isChar = true;
				}
			} else {
				isChar = true;
			}
			if (isChar) {
				// Every character is assumed to be Font.fontChinaW wide: with width 100,
				// fontChinaW 12, 40 px used and a 48 px buffer, 100 still fits, but the next
				// character would need 112 and wraps.
				newLineW = curLineW + font.stringWidth(curSB.toString())
						+ Font.fontChinaW;
				if (newLineW > iVisibleContentWidth) {
					if (curSB.length() > 0) {
						curLine.addElement(curSB.toString());
					}
					// On the final character the loop is about to end, so the wrapped line is
					// built here instead of being deferred.
					if (i != strContent.length() - 1) {
						itemToAdded = new Character(ch);
						isSwitchLine = true;
					} else {
						curLine = new Vector();
						curLine.addElement(currentStyle.peek());
						curLineW = Font.fontChinaW;
						curSB = new StringBuffer();
						curSB.append(ch);
						curLine.addElement(curSB.toString());
						content.addElement(curLine);
					}
				} else {
					curSB.append(ch);
					// The buffer is otherwise flushed only at a newline, tag or wrap, so the last
					// character must flush it here.
					if (i == strContent.length() - 1) {
						curLine.addElement(curSB.toString());
						curLineW = newLineW;
						break;
					}
				}
				i++;
			}
		}
		if (curLineW <= 0) {
			curLineW = iVisibleContentWidth;
		}
		iLineWidth = curLineW;

		if (iVisibleLineNum > 0) {
			// For example, 10 lines at 5 per page gives 2, lowered to 1 (pages 0 and 1); 11 lines
			// gives 2; empty content gives -1.
			bPageNum = (byte) (getTotalLineNum() / iVisibleLineNum);
			if (getTotalLineNum() % iVisibleLineNum == 0) {
				bPageNum--;
			}
		}
		bPageIndex = 0;
	}

	public void drawLine(Graphics g, int index, int x, int y) {
		if (index >= 0 && index < content.size()) {
			Vector line = (Vector) content.elementAt(index);
			drawLine(g, line, x, y);
		}
	}

	public void drawLine(Graphics g, Vector vector, int x, int y) {
		// Text before any color style in the list is drawn with a fresh default Style.
		Style curStyle = new Style();
		for (int i = 0; i < vector.size(); i++) {
			Object obj = vector.elementAt(i);
			if (obj instanceof Style) {
				Style style = (Style) obj;
				if (style.type == Style.TYPE_COLOR) {
					curStyle = style;
				} else if (style.type == Style.TYPE_ICON && iconAS != null) {
					int index = style.iconID;
					// Out-of-range icon ids fall back to frame set 0.
					if (index >= iconAS.actionNum) {
						index = 0;
					}
					iconAS.drawFrameCycle(g, index, Tool.countTimes, x, y, false);
					Common.setUIClip(g);
					x += iIconWidth;
				}
			} else if (obj instanceof String) {
				String s = (String) obj;

				Tool.drawString(g, s, x, y, curStyle.fontColor,
						curStyle.backColor, curStyle.fontType);
				x += font.stringWidth(s);
			}
		}
	}
	
	public void draw(Graphics g, int zeroX, int zeroY) {
		// The clip is one pixel larger than the visible area; lines past the end of content are
		// skipped.
		g.setClip(zeroX, zeroY, iVisibleContentWidth + 1, iVisibleHeight + 1);
		for (int i = 0; i < iVisibleLineNum; i++) {
			if (iStartLineIndex + i < content.size()) {
				drawLine(g, iStartLineIndex + i, offX + zeroX, iOffY + zeroY);
				zeroY += iLineHeight;
			}
		}
		g.restore();
	}

	public void cycle() {
		isToClosed = false;
		if (isScroll) {
			iOffY -= iScrollStep;
			// Once the text has fully left the top (e.g. 4 lines of 16 px at -64), it restarts
			// below the view and isToClosed is set for this cycle only.
			if (iOffY <= -content.size() * iLineHeight) {
				iOffY = iVisibleHeight;
				isToClosed = true;
			}
		}
	}
	
	public void handleKey() {
		if (Common.isOKPressed(true)) {
			nextPage();
		}
	}
	
	/**
	 * Does nothing on the first page.
	 */
	public void prePage() {
		isToClosed = false;
		if (bPageIndex > 0) {
			bPageIndex--;
			iStartLineIndex -= iVisibleLineNum;
		}
	}

	public void nextPage() {
		isToClosed = false;
		// On the last page no move happens; isToClosed is raised instead.
		if (bPageIndex < bPageNum) {
			bPageIndex++;
			iStartLineIndex += iVisibleLineNum;
		} else {
			isToClosed = true;
		}
	}
	
	public void start(){
		isScroll = true;
	}
	
	/**
	 * Unlike pause, stop also returns the text to its unscrolled position.
	 */
	public void stop(){
		iOffY = 0;
		isScroll = false;
	}
	
	public void pause(){
		isScroll = false;
	}

	public int getLineWidth() {
		return iLineWidth;
	}

	public int getLineHeight() {
		return iLineHeight;
	}

	public int getTotalLineNum() {
		return content.size();
	}

	public byte getPageNum() {
		return bPageNum;
	}

	public byte getPageIndex() {
		return bPageIndex;
	}

	public int getWidth() {
		return iVisibleContentWidth;
	}

	public int getHeight() {
		// Computed from line count, so it can differ from iVisibleHeight in the scrolling layout.
		return iLineHeight * iVisibleLineNum;
	}
	
	public void setLineCenter(){
		if(iVisibleLineNum <= 1){
			offX = (iVisibleContentWidth - iLineWidth) >> 1;
		}
	}

	/**
	 * content becomes null, so no drawing or paging may follow.
	 */
	public void close() {
		content = null;
		defaultStyle = null;
		font = null;
		if (iconAS != null) {
			iconAS.releasImg();
			iconAS = null;
		}
	}
}

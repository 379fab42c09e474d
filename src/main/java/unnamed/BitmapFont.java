/*
 * Draws text from a glyph sheet image cut into a grid of equal cells, one cell per character code
 * starting at firstChar in row-major order. drawString lays out a single line, and drawWrapped
 * breaks text into lines inside a box. Both fold case through mapChar and send codes outside the
 * grid to cell 0. Both also skip drawing spaces while still advancing, and paint each glyph
 * through drawCell, which copies the cell's pixels into a PixelImage or onto a Graphics, whichever
 * target is passed in.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BitmapFont {

    public int cellWidth;

    public int cellHeight;

    private int columns;

    private int firstChar;

    private int caseMode;

    private int charCount;

    private PixelImage image;

    /**
     * Cell size comes from integer division of the sheet size, so a 130-pixel-wide sheet with 16
     * columns gives cellWidth 8 and leaves 2 pixels unused. caseFlags 1 folds lowercase to
     * uppercase and 2 folds uppercase to lowercase before lookup.
     */
    public BitmapFont(String str, int columns, int rows, int caseFlags, int firstChar) {
        this.columns = columns;
        this.firstChar = firstChar;
        this.caseMode = caseFlags;
        this.image = new PixelImage(str);
        this.charCount = rows * columns;
        this.cellWidth = this.image.width / columns;
        this.cellHeight = this.image.height / rows;
    }

    public final void dispose() {
        this.image.release();
    }

    /**
     * graphics must be a PixelImage or a Graphics, since drawCell casts to one or the other. Every
     * character advances x by one cell width, so the text is monospaced.
     */
    public final void drawString(Object graphics, int x, int y, PooledCharBuffer text, int color) {
        int cw = this.cellWidth;
        int ch = this.cellHeight;
        int len = text.length;
        for (int i = 0; i < len; i++) {
            char c = text.charAt(i);
            int mapped = this.mapChar(c);
            int cell = mapped - this.firstChar;
            // Codes outside the grid fall back to cell 0; with firstChar 32 and 96 cells, codes 20
            // and 200 both draw cell 0.
            if (cell < 0 || cell >= this.charCount) {
                cell = 0;
            }
            if (mapped != 32) {
                this.drawCell(graphics, cell, x, y, cw, ch);
            }
            x += cw;
        }
    }

    /**
     * Lines are drawn downward from y until y reaches y + lineHeight, so lineHeight bounds the
     * whole block rather than one line, and each line moves y down by cellHeight. align 1 centers
     * a line within width and 2 right-aligns it; other values keep it at x.
     */
    public final void drawWrapped(Object graphics, int x, int y, int width, int lineHeight, PooledCharBuffer text, int totalLines, int align) {
        int cw = this.cellWidth;
        int ch = this.cellHeight;
        int startX = x;
        int lineStartIdx = 0;
        int curX = 0;
        int maxY = y + lineHeight;
        int len = text.length;
        for (int i = 0; i < len; i++) {
            curX += cw;
            char c = text.charAt(i);
            boolean isNewlineChar = c == '\n';
            // curX is the width of the current line including character i; once it exceeds width,
            // character i no longer fits.
            boolean needWrap = curX > width;
            if (needWrap || i == len - 1 || isNewlineChar) {
                if (needWrap && !isNewlineChar) {
                    // break after the last whitespace of the line, if there is one
                    int sp = i;
                    // Example with cellWidth 10, width 30 and text "ab cd": at i 3 curX is 40, the
                    // scan finds the space at 2, so sp is 3 and the line is "ab " with its
                    // trailing space. With no space in the line, sp stays i and the word is cut at
                    // i.
                    for (int k = i; k > lineStartIdx; k--) {
                        char ch2 = text.charAt(k);
                        if (ch2 <= ' ') {
                            sp = k + 1;
                            break;
                        }
                    }
                    if (sp == lineStartIdx) {
                        i = sp;
                    } else {
                        i = sp;
                    }
                }
                int lineChars = i;
                // The last character has no later break point, so it is added to the line here; a
                // final newline is not drawn.
                if (i == len - 1 && !isNewlineChar) {
                    lineChars++;
                }
                if (lineChars != lineStartIdx) {
                    // extra is the unused width; in the example above "cd" leaves 10 pixels, so
                    // centering shifts it right by 5.
                    int extra = width - (lineChars - lineStartIdx) * cw;
                    int x2 = x;
                    if (align == 1) {
                        x2 += extra >> 1;
                    } else if (align == 2) {
                        x2 += extra;
                    }
                    for (int ci = lineStartIdx; ci < lineChars; ci++) {
                        char mc = text.charAt(ci);
                        int mapped = this.mapChar(mc);
                        int cell = mapped - this.firstChar;
                        if (cell < 0 || cell >= this.charCount) {
                            cell = 0;
                        }
                        if (mapped != 32) {
                            this.drawCell(graphics, cell, x2, y, cw, ch);
                        }
                        x2 += cw;
                    }
                }
                // The next line starts at i, past which the loop moves on, so its cell is counted
                // here unless it is a skipped newline.
                curX = isNewlineChar ? 0 : cw;
                lineStartIdx = lineChars;
                if (isNewlineChar) {
                    lineStartIdx++;
                }
                y += ch;
                x = startX;
                if (i == len - 1) {
                    return;
                }
                // Stops once the next line would start at or below the bottom of the box.
                if (y >= maxY) {
                    return;
                }
            }
        }
    }

    private void drawCell(Object graphics, int cell, int x, int y, int w, int h) {
        PixelImage img = this.image;
        // col and row are pixel offsets in the sheet; with 16 columns and 8-pixel cells, cell 35
        // sits at col 24, row 16.
        int col = (cell % this.columns) * this.cellWidth;
        int row = (cell / this.columns) * this.cellHeight;
        int adjust = 0;
        // cells on the bottom row are drawn one pixel shorter
        if (row + this.cellHeight == this.image.height) {
            adjust = 1;
        }
        if (w != this.cellWidth || h != this.cellHeight) {
            if (graphics instanceof PixelImage) {
                PixelImage dest = (PixelImage) graphics;
                PixelImage.blitRegion(dest, img, x, y, col, row, this.cellWidth, this.cellHeight - adjust);
            } else {
                Graphics dest = (Graphics) graphics;
                img.drawRegion(dest, x, y, col, row, this.cellWidth, this.cellHeight - adjust);
            }
        } else if (graphics instanceof PixelImage) {
            PixelImage dest = (PixelImage) graphics;
            PixelImage.blitRegion(dest, img, x, y, col, row, this.cellWidth, this.cellHeight - adjust);
        } else {
            Graphics dest = (Graphics) graphics;
            img.drawRegion(dest, x, y, col, row, this.cellWidth, this.cellHeight - adjust);
        }
    }

    /**
     * Subtracting or adding 32 moves between ASCII upper and lower case letters; any other
     * character is returned unchanged.
     */
    private int mapChar(char c) {
        if (this.caseMode == 1 && c >= 'a' && c <= 'z') {
            return c - 32;
        }
        if (this.caseMode == 2 && c <= 'Z' && c >= 'A') {
            return c + 32;
        }
        return c;
    }
}

package com.lorvano.terminal.terminal;

import java.util.Arrays;

/**
 * One row of terminal text with a per-cell style array: text stored as chars
 * (surrogate pairs for wide characters), style as a parallel int[].
 */
public final class TerminalRow {

    private char[] text;
    private int[] attr;
    private int used; // columns actually used
    private boolean lineWrap;
    public int codepoints;
    private boolean wideWasCut;

    public TerminalRow(int columns) {
        this.text = new char[columns];
        this.attr = new int[columns];
        Arrays.fill(text, ' ');
        clear();
    }

    public void resize(int columns) {
        if (columns == text.length) return;
        char[] nt = new char[columns];
        int[] na = new int[columns];
        int keep = Math.min(used, columns);
        System.arraycopy(text, 0, nt, 0, keep);
        System.arraycopy(attr, 0, na, 0, keep);
        Arrays.fill(nt, keep, columns, ' ');
        text = nt;
        attr = na;
        used = columns;
    }

    public void clear() {
        Arrays.fill(text, ' ');
        Arrays.fill(attr, 0);
        used = text.length;
        lineWrap = false;
        wideWasCut = false;
        codepoints = 0;
    }

    public void clearLine(int left, int right) {
        if (left < 0) left = 0;
        if (right >= text.length) right = text.length - 1;
        for (int i = left; i <= right; i++) {
            text[i] = ' ';
            attr[i] = 0;
        }
    }

    /** Place a character at col; zero-width characters are written into the cell itself. */
    public void setChar(int col, int cp, int style) {
        if (col < 0 || col >= text.length) return;
        int width = WcWidth.width(cp);
        if (width == 0 /* combining or zero-width */) {
            // skip when the previous cell holds a high surrogate
            if (col > 0 && Character.isHighSurrogate(text[col - 1])) return;
            text[col] = (char) cp;
            attr[col] = style;
            return;
        }
        if (width == 2) {
            // wide char: needs 2 cells (col, col+1); a BMP char leaves col+1 blank, a supplementary
            // one puts its high surrogate in col and its low one in col+1
            if (col + 1 >= text.length) {
                // not fit; blank
                text[col] = ' ';
                attr[col] = style;
                return;
            }
            char[] units = Character.toChars(cp);
            text[col] = units[0];
            text[col + 1] = units.length > 1 ? units[1] : ' ';
            // bit 15 marks both cells as part of a wide character (the colours start at bit 16)
            attr[col] = attr[col + 1] = style | 0x8000;
            return;
        }
        text[col] = (char) cp;
        attr[col] = style;
    }

    /** Get code point at col, correctly combining surrogate pairs in wide cells. */
    public int codePointAt(int col) {
        if (col < 0 || col >= text.length) return ' ';
        char c = text[col];
        if (Character.isHighSurrogate(c) && col + 1 < text.length) {
            char lo = text[col + 1];
            if (Character.isLowSurrogate(lo)) {
                return Character.toCodePoint(c, lo);
            }
        }
        return c;
    }

    public String textToString(int start, int end) {
        if (start < 0) start = 0;
        if (end > text.length) end = text.length;
        if (end <= start) return "";
        return new String(text, start, end - start);
    }

    public String getText() {
        return new String(text, 0, used);
    }

    public int getStyle(int col) {
        if (col < 0 || col >= attr.length) return 0;
        return TextStyle.style(attr[col]);
    }

    public int getForeColor(int col) {
        if (col < 0 || col >= attr.length) return 0;
        return TextStyle.fore(attr[col]);
    }

    public int getBackColor(int col) {
        if (col < 0 || col >= attr.length) return 0;
        return TextStyle.back(attr[col]);
    }

    public void setLineWrap(boolean w) { lineWrap = w; }
    public boolean isLineWrap() { return lineWrap; }

    public void copyFrom(TerminalRow src, int srcStart, int dstStart, int len) {
        if (srcStart < 0 || dstStart < 0 || dstStart + len > text.length) return;
        System.arraycopy(src.text, srcStart, text, dstStart, len);
        System.arraycopy(src.attr, srcStart, attr, dstStart, len);
    }

    public int getUsed() { return used; }

    public void insertBlank(int col, int n) {
        if (col < 0 || col >= text.length || n <= 0) return;
        int end = Math.min(col + n, text.length);
        for (int i = text.length - 1; i >= end; i--) {
            text[i] = text[i - n];
            attr[i] = attr[i - n];
        }
        for (int i = col; i < end; i++) { text[i] = ' '; attr[i] = 0; }
    }

    public void delete(int col, int n) {
        if (col < 0 || col >= text.length || n <= 0) return;
        for (int i = col; i + n < text.length; i++) {
            text[i] = text[i + n];
            attr[i] = attr[i + n];
        }
        for (int i = Math.max(col, text.length - n); i < text.length; i++) { text[i] = ' '; attr[i] = 0; }
    }
}

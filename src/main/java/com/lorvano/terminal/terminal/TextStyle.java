package com.lorvano.terminal.terminal;

/**
 * Style flags are bit masks held in the low 10 bits (0x3FF) of a packed cell. encode places the
 * fore color in bits 16-23 and the back color in bits 24-31.
 */
public final class TextStyle {

    public static final int NORMAL = 0;
    public static final int BOLD = 1;
    public static final int ITALIC = 2;
    public static final int UNDERLINE = 4;
    public static final int BLINK = 8;
    public static final int INVERSE = 16;
    public static final int INVISIBLE = 64;
    public static final int STRIKETHROUGH = 32;
    public static final int DOUBLE_UNDERLINE = 128;
    public static final int OVERLINE = 256;
    public static final int FAINT = 512;

    public static int encode(int style, int fore, int back) {
        return (style & 0x3FF) | ((fore & 0xFF) << 16) | ((back & 0xFF) << 24);
    }

    public static int style(int cell) { return cell & 0x3FF; }
    public static int fore(int cell) { return (cell >>> 16) & 0xFF; }
    public static int back(int cell) { return (cell >>> 24) & 0xFF; }

    /**
     * True if any bit of mask is set.
     */
    public static boolean has(int cell, int mask) { return (cell & mask) != 0; }

    /**
     * ORs mask into the style bits and leaves the color bits untouched.
     */
    public static int addStyle(int cell, int mask) {
        return ((style(cell) | mask) & 0x3FF) | (cell & ~0x3FF);
    }

    public static int setFore(int cell, int color) {
        return (cell & ~0xFF0000) | ((color & 0xFF) << 16);
    }
}

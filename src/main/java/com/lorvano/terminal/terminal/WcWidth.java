/*
 * Gives the number of terminal columns a code point takes: 0 for C0 controls, DEL and listed
 * combining marks, 2 for listed wide East Asian ranges, and 1 for everything else.
 */
package com.lorvano.terminal.terminal;

public final class WcWidth {

    private static final int NON_COMBINING = 1;
    private static final int WIDE = 2;
    private static final int ZERO_WIDTH = 0;

    private WcWidth() {}

    /**
     * Wide ranges are checked before combining marks. Examples: 0x4E00 lies in 0x2E80–0xA4CF and
     * gives 2; 0x303F is excluded from that range and gives 1; 0x0301 is a combining mark and
     * gives 0; negative input gives 0.
     */
    public static int width(int cp) {
        if (cp < 0x20) return ZERO_WIDTH;
        if (cp == 0x7F) return ZERO_WIDTH;
        if (cp >= 0x1100 && cp <= 0x115F) return WIDE;
        if (cp == 0x2329 || cp == 0x232A) return WIDE;
        if (cp >= 0x2E80 && cp <= 0xA4CF && cp != 0x303F) return WIDE;
        if (cp >= 0xAC00 && cp <= 0xD7A3) return WIDE;
        if (cp >= 0xF900 && cp <= 0xFAFF) return WIDE;
        if (cp >= 0xFE30 && cp <= 0xFE4F) return WIDE;
        if (cp >= 0xFF00 && cp <= 0xFF60) return WIDE;
        if (cp >= 0xFFE0 && cp <= 0xFFE6) return WIDE;
        if (cp >= 0x20000 && cp <= 0x2FFFD) return WIDE;
        if (cp >= 0x30000 && cp <= 0x3FFFD) return WIDE;
        if (isCombining(cp)) return ZERO_WIDTH;
        return 1;
    }

    /**
     * Values below 0x0300 return at once, skipping the range chain; only the ranges listed below
     * count as combining.
     */
    public static boolean isCombining(int cp) {
        if (cp < 0x0300) return false;
        if ((cp >= 0x0300 && cp <= 0x036F)) return true;
        if ((cp >= 0x0483 && cp <= 0x0489)) return true;
        if ((cp >= 0x0591 && cp <= 0x05BD)) return true;
        if (cp == 0x05BF) return true;
        if (cp == 0x05C1) return true;
        if (cp == 0x05C2) return true;
        if ((cp >= 0x05C4 && cp <= 0x05C5)) return true;
        if (cp == 0x05C7) return true;
        if ((cp >= 0x0610 && cp <= 0x061A)) return true;
        if ((cp >= 0x064B && cp <= 0x065F)) return true;
        if (cp == 0x0670) return true;
        if ((cp >= 0x06D6 && cp <= 0x06DC)) return true;
        if ((cp >= 0x06DF && cp <= 0x06E4)) return true;
        if (cp == 0x06E7 || cp == 0x06E8) return true;
        if ((cp >= 0x06EA && cp <= 0x06ED)) return true;
        if ((cp >= 0x0900 && cp <= 0x0902)) return true;
        if ((cp >= 0x20D0 && cp <= 0x20FF)) return true;
        if ((cp >= 0xFE20 && cp <= 0xFE2F)) return true;
        return false;
    }
}

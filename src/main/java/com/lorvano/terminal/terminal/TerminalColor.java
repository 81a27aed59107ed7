/*
 * Maps terminal colour indexes to opaque ARGB ints. The arrays are 16-entry palettes, byName picks
 * one from a configuration string, and rgb256ToArgb resolves an xterm 256-colour index against the
 * chosen palette. Indexes 0-15 come from the palette itself, while 16-255 are computed from the
 * standard 6x6x6 colour cube and 24-step gray ramp, so only the first sixteen colours change with
 * the scheme.
 */
package com.lorvano.terminal.terminal;

import java.util.Locale;

/**
 * 256-color palette and named color schemes (ANSI index → ARGB).
 */
public final class TerminalColor {

    /** Default (normal) ANSI 16-color scheme. */
    public static final int[] DEFAULT_COLORS = new int[]{
            0xff000000, 0xffcc0000, 0xff4e9a06, 0xffc4a000, // 0-3
            0xff3465a4, 0xff75507b, 0xff06989a, 0xffd3d7cf, // 4-7
            0xff555753, 0xffef2929, 0xff8ae234, 0xfffce94f, // 8-11
            0xff729fcf, 0xffad7fa8, 0xff34e2e2, 0xffeeeeec  // 12-15
    };

    /** Color scheme variants. */
    public static final int COLOR_SCHEME_NORMAL = 0;
    public static final int COLOR_SCHEME_BRIGHT = 1;

    /**
     * Each scheme holds 16 entries indexed like DEFAULT_COLORS by colour index 0-15, so any of
     * them can be passed as the scheme argument of rgb256ToArgb.
     */
    public static final int[] DRACULA = new int[]{
            0xff282a36, 0xffff5555, 0xff50fa7b, 0xfff1fa8c,
            0xffbd93f9, 0xffff79c6, 0xff8be9fd, 0xffbfbfbf,
            0xff4d4d4d, 0xffff6e67, 0xff5af78e, 0xfff4f99d,
            0xffcaa9fa, 0xffff92d0, 0xff9aedfe, 0xffe6e6e6
    };

    public static final int[] SOLARIZED_DARK = new int[]{
            0xff073642, 0xffdc322f, 0xff859900, 0xffb58900,
            0xff268bd2, 0xffd33682, 0xff2aa198, 0xffeee8d5,
            0xff002b36, 0xffcb4b16, 0xff586e75, 0xff657b83,
            0xff839496, 0xff6c71c4, 0xff93a1a1, 0xfffdf6e3
    };

    public static final int[] SOLARIZED_LIGHT = new int[]{
            0xffeee8d5, 0xffdc322f, 0xff859900, 0xffb58900,
            0xff268bd2, 0xffd33682, 0xff2aa198, 0xff073642,
            0xfffdf6e3, 0xffcb4b16, 0xff586e75, 0xff657b83,
            0xff839496, 0xff6c71c4, 0xff93a1a1, 0xff002b36
    };

    public static final int[] NORD = new int[]{
            0xff3b4252, 0xffbf616a, 0xffa3be8c, 0xffebcb8b,
            0xff81a1c1, 0xffb48ead, 0xff88c0d0, 0xffe5e9f0,
            0xff4c566a, 0xffbf616a, 0xffa3be8c, 0xffebcb8b,
            0xff81a1c1, 0xffb48ead, 0xff8fbcbb, 0xffeceff4
    };

    public static final int[] MONOKAI = new int[]{
            0xff272822, 0xfff92672, 0xffa6e22e, 0xfff4bf75,
            0xff66d9ef, 0xffae81ff, 0xffa1efe4, 0xfff8f8f2,
            0xff75715e, 0xfff92672, 0xffa6e22e, 0xfff4bf75,
            0xff66d9ef, 0xffae81ff, 0xffa1efe4, 0xfff9f8f5
    };

    public static final int[] GOTHAM = new int[]{
            0xff0c1115, 0xffd23d3d, 0xff2e8898, 0xffd9b400,
            0xff449dab, 0xff7e4ed0, 0xff50aa50, 0xff99d3d3,
            0xff1b272d, 0xffd23d3d, 0xff2e8898, 0xffd9b400,
            0xff449dab, 0xff7e4ed0, 0xff50aa50, 0xffd3dbe2
    };

    public static final int[] ONE_DARK = new int[]{
            0xff282c34, 0xffe06c75, 0xff98c379, 0xffe5c07b,
            0xff61afef, 0xffc678dd, 0xff56b6c2, 0xffabb2bf,
            0xff5c6370, 0xffe06c75, 0xff98c379, 0xffe5c07b,
            0xff61afef, 0xffc678dd, 0xff56b6c2, 0xffffffff
    };

    public static final int[] GRUVBOX_DARK = new int[]{
            0xff282828, 0xffcc241d, 0xff98971a, 0xffd79921,
            0xff458588, 0xffb16286, 0xff689d6a, 0xffa89984,
            0xff928374, 0xfffb4934, 0xffb8bb26, 0xfffabd2f,
            0xff83a598, 0xffd3869b, 0xff8ec07c, 0xffebdbb2
    };

    public static final int[] TOKYO_NIGHT = new int[]{
            0xff1a1b26, 0xfff7768e, 0xff9ece6a, 0xffe0af68,
            0xff7aa2f7, 0xffbb9af7, 0xff7dcfff, 0xffa9b1d6,
            0xff414868, 0xfff7768e, 0xff9ece6a, 0xffe0af68,
            0xff7aa2f7, 0xffbb9af7, 0xff7dcfff, 0xffc0caf5
    };

    public static final int[] CATPPUCCIN = new int[]{
            0xff1e1e2e, 0xfff38ba8, 0xffa6e3a1, 0xfff9e2af,
            0xff89b4fa, 0xfff5c2e7, 0xff94e2d5, 0xffbac2de,
            0xff45475a, 0xfff38ba8, 0xffa6e3a1, 0xfff9e2af,
            0xff89b4fa, 0xfff5c2e7, 0xff94e2d5, 0xffa6adc8
    };

    public static final int[] ROSE_PINE = new int[]{
            0xff191724, 0xffeb6f92, 0xff31748f, 0xfff6c177,
            0xff9ccfd8, 0xffc4a7e7, 0xffebbcba, 0xffe0def4,
            0xff403d52, 0xffeb6f92, 0xff31748f, 0xfff6c177,
            0xff9ccfd8, 0xffc4a7e7, 0xffebbcba, 0xffe0def4
    };

    /** Look up a scheme by name; null gives dracula, unknown names the default colors. */
    public static int[] byName(String name) {
        if (name == null) return DRACULA;
        // Lowercasing with Locale.US keeps matching independent of the device locale, so
        // "Solarized_Dark" and "SOLARIZED-DARK" both reach SOLARIZED_DARK, with hyphen and
        // underscore spellings accepted alike. The shared static arrays are returned themselves,
        // so a caller writing into one changes it for every later lookup.
        switch (name.toLowerCase(Locale.US)) {
            case "dracula": return DRACULA;
            case "solarized-dark": case "solarized_dark": return SOLARIZED_DARK;
            case "solarized-light": case "solarized_light": return SOLARIZED_LIGHT;
            case "nord": return NORD;
            case "monokai": return MONOKAI;
            case "gotham": return GOTHAM;
            case "one-dark": case "one_dark": return ONE_DARK;
            case "gruvbox-dark": case "gruvbox_dark": case "gruvbox": return GRUVBOX_DARK;
            case "tokyo-night": case "tokyo_night": return TOKYO_NIGHT;
            case "catppuccin": return CATPPUCCIN;
            case "rose-pine": case "rose_pine": return ROSE_PINE;
            default: return DEFAULT_COLORS;
        }
    }

    /** Convert xterm 256-color index to ARGB. */
    public static int rgb256ToArgb(int index, int[] scheme) {
        // The scheme needs at least 16 entries for the direct lookup below.
        if (index < 0) return scheme[7];
        if (index < 16) return scheme[index];
        if (index >= 16 && index < 232) {
            int i = index - 16;
            // i is split into base-6 digits r, g and b (0-5), and each nonzero digit becomes
            // 40*d+55, giving levels 0, 95, 135, 175, 215 and 255. Example: index 196 gives i=180,
            // so r=5, g=0, b=0, returned as 0xffff0000.
            int r = (i / 36); r = r == 0 ? 0 : r * 40 + 55;
            int g = (i % 36) / 6; g = g == 0 ? 0 : g * 40 + 55;
            int b = i % 6; b = b == 0 ? 0 : b * 40 + 55;
            return 0xff000000 | (r << 16) | (g << 8) | b;
        }
        if (index >= 232 && index < 256) {
            // The last 24 indexes are grays stepping by 10 from 8, with the same value in all
            // three channels: index 232 gives 0xff080808 and index 255 gives 0xffeeeeee.
            int gray = 8 + (index - 232) * 10;
            return 0xff000000 | (gray << 16) | (gray << 8) | gray;
        }
        // Indexes of 256 and above fall back to palette entry 7, like negative ones.
        return scheme[7];
    }
}

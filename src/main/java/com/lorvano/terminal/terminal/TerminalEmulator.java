/*
 * Turns the byte stream a program writes into screen state. Each byte goes through a small state
 * machine: ground text with UTF-8 decoding, ESC, CSI, OSC and DCS. Parsed sequences move the
 * cursor, change the current style and colours, set the scroll region and mode flags, and edit
 * cells of a TerminalBuffer. Replies such as status reports, and keys or pastes sent by the user,
 * go to the program through Output.write. Title, bell and OSC colour events go to the other Output
 * callbacks. Parser state lives in fields, so a sequence split across two write calls is still
 * completed.
 */
package com.lorvano.terminal.terminal;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class TerminalEmulator {

    /**
     * Receives two things: bytes headed for the program, through write, and events raised while
     * parsing. BEL calls bell; OSC 0/1/2 and CSI 22 t call titleChanged; OSC 4 calls colorChanged;
     * OSC 10, 11 and unknown codes call osc.
     */
    public interface Output {
        void write(byte[] data, int offset, int length);
        void bell();
        void titleChanged(String title);
        void colorChanged(int index, int argb);
        void osc(int code, String data);
    }

    /**
     * These states choose which handler processByte gives the next byte to.
     */
    private static final int STATE_GROUND = 0;
    private static final int STATE_ESC = 1;
    private static final int STATE_CSI = 2;
    private static final int STATE_OSC = 3;
    /**
     * Inside an OSC, just after an ESC, while waiting to learn whether a backslash follows to end
     * the string.
     */
    private static final int STATE_OSC_ESC = 4;
    private static final int STATE_DCS = 5;
    /**
     * Consumes the one designator byte that follows ESC ( ) * or + and then returns to ground.
     */
    private static final int STATE_CHARSET = 6;

    public static final int DEFAULT_COLS = 80;
    public static final int DEFAULT_ROWS = 24;
    public static final int DEFAULT_SCROLLBACK = 2000;

    /**
     * Kept across write calls, so an escape sequence may arrive over several chunks.
     */
    private int state = STATE_GROUND;
    /**
     * Holds the CSI parameter and intermediate bytes up to the final byte, including a leading '?'
     * or '>'.
     */
    private final StringBuilder csiBuf = new StringBuilder();
    /**
     * Holds the OSC text between "ESC ]" and its BEL or ESC \ terminator.
     */
    private final StringBuilder oscBuf = new StringBuilder();
    private final StringBuilder dcsBuf = new StringBuilder();

    /**
     * Zero-based screen coordinates, used directly as row indices into buffer. After a write in
     * the last column, cursorCol can equal cols or more; the next putChar wraps before writing.
     */
    private int cursorCol = 0;
    private int cursorRow = 0;
    /**
     * Set by ESC 7, CSI s and modes 1048/1049; savedAttr packs the style and both colours the way
     * buildAttr does.
     */
    private int savedCursorCol = 0;
    private int savedCursorRow = 0;
    private int savedAttr = 0;

    private int currentAttr = 0;
    /**
     * Palette indices: 7 and 0 are the defaults that SGR 0, 39 and 49 restore; 38/48 may set any
     * index the stream supplies.
     */
    private int currentForeColor = 7;
    private int currentBackColor = 0;
    private int currentStyle = TextStyle.NORMAL;

    /**
     * Inclusive, zero-based scroll margins; the -1 lasts only until the constructor sets the
     * bottom to rows - 1.
     */
    private int scrollingTop = 0;
    private int scrollingBottom = -1;

    /**
     * Mode flags set by setMode and processEsc; applicationCursorKeys picks ESC O or ESC [ in
     * sendCursorKey, and bracketedPaste wraps text in sendPaste.
     */
    private boolean applicationCursorKeys = false;
    private boolean reverseVideo = false;
    private boolean originMode = false;
    private boolean insertMode = false;
    private boolean autowrap = true;
    private boolean cursorVisible = true;
    private boolean altBuffer = false;
    /** The main screen's rows, set aside while the alternate screen is shown. */
    private TerminalBuffer mainScreen;
    private boolean bracketedPaste = false;
    private boolean mouseReport = false;
    private boolean mouseSgr = false;

    private String charset = "UTF-8";
    /** UTF-8 decoding in the ground state: continuation bytes still due, code point so far. */
    private int utf8Remaining = 0;
    private int utf8CodePoint = 0;
    /**
     * Updated by OSC 0/1/2 and reset by CSI 22 t.
     */
    private String title = DEFAULT_TITLE;

    /**
     * cols and rows change on resize, while the scrollback depth stays fixed.
     */
    private int cols;
    private int rows;
    private final int scrollback;
    private final TerminalBuffer buffer;
    private final Output out;

    /**
     * The buffer is built with rows plus scrollback lines in total; for example, 80x24 with 2000
     * lines of scrollback gives 2024 lines. The scroll region starts as the whole screen.
     */
    public TerminalEmulator(int columns, int rows, int scrollbackLines, Output output) {
        this.cols = columns;
        this.rows = rows;
        this.scrollback = scrollbackLines;
        this.out = output;
        this.buffer = new TerminalBuffer(columns, rows + scrollbackLines, rows);
        this.scrollingBottom = rows - 1;
    }

    public TerminalBuffer buffer() { return buffer; }
    public int getCursorCol() { return cursorCol; }
    public int getCursorRow() { return cursorRow; }
    public int getCols() { return cols; }
    public int getRows() { return rows; }
    public boolean isCursorVisible() { return cursorVisible; }
    public boolean isAltBuffer() { return altBuffer; }
    public boolean isBracketedPaste() { return bracketedPaste; }
    public String getTitle() { return title; }

    /**
     * The scroll region goes back to the full new height, and the cursor is clamped into the new
     * size. The saved cursor is clamped later, when it is restored.
     */
    public void resize(int newCols, int newRows) {
        this.cols = newCols;
        this.rows = newRows;
        this.scrollingBottom = newRows - 1;
        this.buffer.resize(newCols, newRows + scrollback, 0);
        if (cursorCol >= newCols) cursorCol = newCols - 1;
        if (cursorRow >= newRows) cursorRow = newRows - 1;
    }

    /**
     * Used by ESC c. It clears modes, pen, margins and the screen and homes the cursor. Title,
     * saved cursor, alternate-screen flag and any partial UTF-8 sequence are left as they are.
     */
    public void reset() {
        state = STATE_GROUND;
        csiBuf.setLength(0);
        oscBuf.setLength(0);
        currentAttr = 0;
        currentForeColor = 7;
        currentBackColor = 0;
        currentStyle = TextStyle.NORMAL;
        scrollingTop = 0;
        scrollingBottom = rows - 1;
        applicationCursorKeys = false;
        reverseVideo = false;
        originMode = false;
        insertMode = false;
        autowrap = true;
        cursorVisible = true;
        bracketedPaste = false;
        mouseReport = false;
        mouseSgr = false;
        buffer.clear();
        cursorCol = 0;
        cursorRow = 0;
    }

    /**
     * Each byte is masked to 0-255 before parsing. offset and length must lie within data, or the
     * array access throws.
     */
    public void write(byte[] data, int offset, int length) {
        for (int i = offset; i < offset + length; i++) {
            processByte(data[i] & 0xFF);
        }
    }

    /**
     * Encodes the text as UTF-8 and parses it as if the program had written it.
     */
    public void write(String data) {
        byte[] b = data.getBytes(StandardCharsets.UTF_8);
        write(b, 0, b.length);
    }

    /**
     * Bytes go straight to the program through Output and are not parsed or shown.
     */
    public void sendInput(byte[] data) {
        out.write(data, 0, data.length);
    }

    public void sendInput(String data) {
        byte[] b = data.getBytes(StandardCharsets.UTF_8);
        out.write(b, 0, b.length);
    }

    /**
     * In STATE_CHARSET the byte is dropped; for example, in ESC ( B the B is consumed and ignored.
     */
    private void processByte(int b) {
        switch (state) {
            case STATE_GROUND:
                processGround(b);
                break;
            case STATE_ESC:
                processEsc(b);
                break;
            case STATE_CSI:
                processCsi(b);
                break;
            case STATE_OSC:
                processOsc(b);
                break;
            case STATE_OSC_ESC:
                processOscEsc(b);
                break;
            case STATE_DCS:
                processDcs(b);
                break;
            case STATE_CHARSET:
                state = STATE_GROUND;
                break;
        }
    }

    /**
     * Worked example: for é, 0xC3 gives 1 byte still due and a start value of 0xC3 & 0x1F = 0x03;
     * then 0xA9 gives (0x03 << 6) | 0x29 = 0xE9, which is written. Lead masks are 0x1F, 0x0F and
     * 0x07 for sequences of 2, 3 and 4 bytes.
     */
    private void processGround(int b) {
        if (utf8Remaining > 0) {
            if ((b & 0xC0) == 0x80) {
                utf8CodePoint = (utf8CodePoint << 6) | (b & 0x3F);
                // C1 controls (U+0080-U+009F) are ignored.
                if (--utf8Remaining == 0 && utf8CodePoint >= 0xA0) putChar(utf8CodePoint);
                return;
            }
            // A cut-short sequence gives U+FFFD; the interrupting byte is then handled as usual.
            utf8Remaining = 0;
            putChar(0xFFFD);
        }
        // ESC starts a sequence even in the middle of text; any cut-short UTF-8 has already been
        // flushed above.
        if (b == 0x1B) {
            state = STATE_ESC;
            return;
        }
        // CAN and SUB are dropped with no output.
        if (b == 0x18 || b == 0x1A) {
            state = STATE_GROUND;
            return;
        }
        // Only BEL, BS, HT, LF/VT/FF and CR have effects in processControl; other C0 bytes are
        // ignored.
        if (b < 0x20) {
            processControl(b);
            return;
        }
        if (b == 0x7F) {
            return;
        }
        // A lead byte from 0xC0 to 0xF7 sets how many continuation bytes are due and keeps the
        // payload bits below the length marker.
        if (b >= 0xC0 && b <= 0xF7) {
            utf8Remaining = b >= 0xF0 ? 3 : b >= 0xE0 ? 2 : 1;
            utf8CodePoint = b & (0x3F >> utf8Remaining);
            return;
        }
        // Stray continuation bytes and 0xF8-0xFF are invalid.
        putChar(b >= 0x80 ? 0xFFFD : b);
    }

    /**
     * VT and FF move the cursor the same way LF does; none of the three returns the cursor to
     * column 0.
     */
    private void processControl(int b) {
        switch (b) {
            case 0x07:
                out.bell();
                break;
            case 0x08:
                backspace();
                break;
            case 0x09:
                tab();
                break;
            case 0x0A:
            case 0x0B:
            case 0x0C:
                lineFeed();
                break;
            case 0x0D:
                carriageReturn();
                break;
        }
    }

    /**
     * Handles the byte after ESC. '[' ']' 'P' open CSI, OSC and DCS, each with its buffer emptied.
     * '=' '>' switch the cursor-key mode. '7' '8' save and restore. 'M' is reverse index, 'D'
     * index, 'E' next line and 'c' full reset. Any other byte returns to ground and is dropped.
     */
    private void processEsc(int b) {
        switch (b) {
            case 0x5B:
                csiBuf.setLength(0);
                state = STATE_CSI;
                break;
            case 0x5D:
                oscBuf.setLength(0);
                state = STATE_OSC;
                break;
            case 0x50:
                dcsBuf.setLength(0);
                state = STATE_DCS;
                break;
            case 0x28:
            case 0x29:
            case 0x2A:
            case 0x2B:
                state = STATE_CHARSET;
                break;
            case 0x3D:
                applicationCursorKeys = true;
                state = STATE_GROUND;
                break;
            case 0x3E:
                applicationCursorKeys = false;
                state = STATE_GROUND;
                break;
            case 0x37:
                saveCursor();
                state = STATE_GROUND;
                break;
            case 0x38:
                restoreCursor();
                state = STATE_GROUND;
                break;
            case 0x48:
                setTabStop();
                state = STATE_GROUND;
                break;
            case 0x4D:
                reverseLineFeed();
                state = STATE_GROUND;
                break;
            case 0x44:
                lineFeed();
                state = STATE_GROUND;
                break;
            case 0x45:
                carriageReturn();
                lineFeed();
                state = STATE_GROUND;
                break;
            case 0x63:
                reset();
                state = STATE_GROUND;
                break;
            default:
                state = STATE_GROUND;
                break;
        }
    }

    /**
     * Parameter bytes (0x30-0x3F) and intermediate bytes (0x20-0x2F) build up in csiBuf, and a
     * final byte from 0x40 to 0x7E runs the command. ESC drops the sequence and starts a new one.
     * Any other byte is ignored while the parser stays in CSI.
     */
    private void processCsi(int b) {
        if (b >= 0x30 && b <= 0x3F) {
            csiBuf.append((char) b);
            return;
        }
        if (b >= 0x20 && b <= 0x2F) {
            csiBuf.append((char) b);
            return;
        }
        if (b >= 0x40 && b <= 0x7E) {
            executeCsi((char) b);
            state = STATE_GROUND;
            return;
        }
        if (b == 0x1B) {
            state = STATE_ESC;
        }
    }

    /**
     * BEL ends the string at once; ESC waits in STATE_OSC_ESC for the backslash of ST.
     */
    private void processOsc(int b) {
        if (b == 0x07) {
            executeOsc();
            state = STATE_GROUND;
            return;
        }
        if (b == 0x1B) {
            state = STATE_OSC_ESC;
            return;
        }
        oscBuf.append((char) b);
    }

    /**
     * If no backslash follows, both the ESC and this byte are kept as text and the OSC goes on.
     */
    private void processOscEsc(int b) {
        if (b == '\\') {
            executeOsc();
            state = STATE_GROUND;
        } else {
            oscBuf.append('\u001b').append((char) b);
            state = STATE_OSC;
        }
    }

    /**
     * Body bytes build up in dcsBuf until an ESC.
     */
    private void processDcs(int b) {
        if (b == 0x1B) {
            // The terminator goes through the OSC path; no earlier OSC is run again.
            oscBuf.setLength(0);
            state = STATE_OSC_ESC;
            return;
        }
        dcsBuf.append((char) b);
    }

    /**
     * Splits at the first ';' into a numeric code and the rest. For example, "0;vim" gives code 0
     * with param "vim", and "104" gives code 104 with an empty param. A non-numeric code drops the
     * whole sequence. Codes 8 and 52 are consumed with no callback.
     */
    private void executeOsc() {
        String raw = oscBuf.toString();
        int semi = raw.indexOf(';');
        int code;
        String param;
        if (semi < 0) {
            try {
                code = Integer.parseInt(raw);
                param = "";
            } catch (Exception e) {
                return;
            }
        } else {
            try {
                code = Integer.parseInt(raw.substring(0, semi));
            } catch (Exception e) {
                return;
            }
            param = raw.substring(semi + 1);
        }

        switch (code) {
            case 0:
            case 1:
            case 2:
                title = param;
                out.titleChanged(param);
                break;
            case 4:
                handleSetColor(param);
                break;
            case 8:
                break;
            case 10:
            case 11:
                out.osc(code, param);
                break;
            case 52:
                break;
            default:
                out.osc(code, param);
                break;
        }
    }

    /**
     * Reads param as index;spec pairs. For example, "1;#ff0000;2;rgb:00/ff/00" gives two
     * callbacks. A trailing unpaired item is ignored, and a bad pair is skipped without stopping
     * the rest. Every parsed colour has alpha 0xFF, so 0 can only mean failure.
     */
    private void handleSetColor(String param) {
        String[] parts = param.split(";");
        for (int i = 0; i + 1 < parts.length; i += 2) {
            try {
                int idx = Integer.parseInt(parts[i]);
                String spec = parts[i + 1];
                int argb = parseColorSpec(spec);
                if (argb != 0) {
                    out.colorChanged(idx, argb);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Accepts "#rrggbb" or "rgb:r/g/b" with hex parts. Each rgb part keeps its top two hex digits.
     * For example, "ffff" shifts right by 8 to give 0xFF, and "80" stays 0x80. A one-digit "f"
     * stays 0x0F. Anything else returns 0.
     */
    private int parseColorSpec(String spec) {
        if (spec.startsWith("#") && spec.length() == 7) {
            try {
                int rgb = Integer.parseInt(spec.substring(1), 16);
                return 0xFF000000 | rgb;
            } catch (Exception e) {
                return 0;
            }
        }
        if (spec.startsWith("rgb:")) {
            String[] parts = spec.substring(4).split("/");
            if (parts.length == 3) {
                try {
                    // Precedence makes this (value >> (4 * extra digits)) & 0xFF.
                    int r = Integer.parseInt(parts[0], 16) >> 4 * Math.max(0, parts[0].length() - 2) & 0xFF;
                    int g = Integer.parseInt(parts[1], 16) >> 4 * Math.max(0, parts[1].length() - 2) & 0xFF;
                    int b = Integer.parseInt(parts[2], 16) >> 4 * Math.max(0, parts[2].length() - 2) & 0xFF;
                    return 0xFF000000 | (r << 16) | (g << 8) | b;
                } catch (Exception e) {
                    return 0;
                }
            }
        }
        return 0;
    }

    /**
     * An empty string gives one default. Empty or non-numeric fields also become the default. For
     * example, "5;;7" with default 0 gives [5, 0, 7]. String.split drops trailing empty fields, so
     * "5;" gives just [5].
     */
    private int[] parseParams(String s, int defaultVal) {
        if (s.isEmpty()) {
            return new int[]{defaultVal};
        }
        String[] parts = s.split(";");
        int[] res = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            try {
                res[i] = parts[i].isEmpty() ? defaultVal : Integer.parseInt(parts[i]);
            } catch (Exception e) {
                res[i] = defaultVal;
            }
        }
        return res;
    }

    /**
     * A leading '?' marks a DEC private sequence and is stripped before parsing. Parameters
     * default to 0 here, and safeParam then swaps each 0 for the command's own default.
     */
    private void executeCsi(char fin) {
        String param = csiBuf.toString();
        boolean dec = param.startsWith("?");
        if (dec) {
            param = param.substring(1);
        }
        int[] p = parseParams(param, 0);

        switch (fin) {
            case 'A':
                cursorUp(safeParam(p, 0, 1));
                break;
            case 'B':
                cursorDown(safeParam(p, 0, 1));
                break;
            case 'C':
                cursorRight(safeParam(p, 0, 1));
                break;
            case 'D':
                cursorLeft(safeParam(p, 0, 1));
                break;
            case 'E':
                cursorDown(safeParam(p, 0, 1));
                cursorCol = 0;
                break;
            case 'F':
                cursorUp(safeParam(p, 0, 1));
                cursorCol = 0;
                break;
            case 'G':
                setCursorCol(safeParam(p, 0, 1) - 1);
                break;
            // Parameters are one-based. For example, "CSI 5;10 H" moves to row 4, column 9, and a
            // bare "CSI H" homes the cursor.
            case 'H':
            case 'f':
                int row = safeParam(p, 0, 1) - 1;
                int col = safeParam(p, 1, 1) - 1;
                setCursor(row, col);
                break;
            case 'J':
                eraseDisplay(safeParam(p, 0, 0));
                break;
            case 'K':
                eraseLine(safeParam(p, 0, 0));
                break;
            case 'L':
                insertLines(safeParam(p, 0, 1));
                break;
            case 'M':
                deleteLines(safeParam(p, 0, 1));
                break;
            case 'P':
                deleteChars(safeParam(p, 0, 1));
                break;
            case '@':
                insertChars(safeParam(p, 0, 1));
                break;
            case 'X':
                eraseChars(safeParam(p, 0, 1));
                break;
            case 'S':
                buffer.scrollUp(scrollingTop, scrollingBottom, safeParam(p, 0, 1));
                break;
            case 'T':
                buffer.scrollDown(scrollingTop, scrollingBottom, safeParam(p, 0, 1));
                break;
            // For example, "CSI 3;20 r" gives margins 2..19, and a missing second value means the
            // last row. The cursor is not moved.
            case 'r':
                scrollingTop = safeParam(p, 0, 1) - 1;
                scrollingBottom = safeParam(p, 1, rows) - 1;
                if (scrollingBottom >= rows) scrollingBottom = rows - 1;
                if (scrollingTop < 0) scrollingTop = 0;
                break;
            case 'm':
                // CSI > ... m sets key modifier options, which are not SGR.
                if (!param.startsWith(">")) processSgr(p);
                break;
            case 'h':
                setMode(p, true, dec);
                break;
            case 'l':
                setMode(p, false, dec);
                break;
            case 'n':
                deviceStatusReport(p, dec);
                break;
            case 'c':
                sendDeviceAttributes();
                break;
            case 'd':
                setCursorRow(safeParam(p, 0, 1) - 1);
                break;
            case 's':
                saveCursor();
                break;
            case 'u':
                restoreCursor();
                break;
            case 'b':
                repeatPrevChar(safeParam(p, 0, 1));
                break;
            case 't':
                handleWindowOp(p);
                break;
        }
    }

    /**
     * A missing parameter or an explicit 0 both give def. So "CSI 0 A" moves one row, while J and
     * K pass def 0 and keep mode 0.
     */
    private int safeParam(int[] arr, int idx, int def) {
        if (arr == null || idx >= arr.length) return def;
        int v = arr[idx];
        return v == 0 ? def : v;
    }

    /**
     * Codes are applied left to right, so in "1;0;4" the bold is cleared by 0 and only underline
     * remains. Indices 30-37 and 40-47 map to palette 0-7, and 90-97 and 100-107 map to 8-15.
     */
    private void processSgr(int[] p) {
        if (p.length == 0) {
            currentForeColor = 7;
            currentBackColor = 0;
            currentStyle = TextStyle.NORMAL;
            return;
        }
        for (int i = 0; i < p.length; i++) {
            int v = p[i];
            if (v == 0) {
                currentForeColor = 7;
                currentBackColor = 0;
                currentStyle = TextStyle.NORMAL;
            } else if (v == 1) {
                currentStyle |= TextStyle.BOLD;
            } else if (v == 2) {
                currentStyle |= TextStyle.FAINT;
            } else if (v == 3) {
                currentStyle |= TextStyle.ITALIC;
            } else if (v == 4) {
                currentStyle |= TextStyle.UNDERLINE;
            } else if (v == 5) {
                currentStyle |= TextStyle.BLINK;
            } else if (v == 7) {
                currentStyle |= TextStyle.INVERSE;
            } else if (v == 8) {
                currentStyle |= TextStyle.INVISIBLE;
            } else if (v == 9) {
                currentStyle |= TextStyle.STRIKETHROUGH;
            } else if (v == 21) {
                currentStyle |= TextStyle.DOUBLE_UNDERLINE;
            } else if (v == 22) {
                currentStyle &= ~(TextStyle.BOLD | TextStyle.FAINT);
            } else if (v == 23) {
                currentStyle &= ~TextStyle.ITALIC;
            } else if (v == 24) {
                currentStyle &= ~(TextStyle.UNDERLINE | TextStyle.DOUBLE_UNDERLINE);
            } else if (v == 25) {
                currentStyle &= ~TextStyle.BLINK;
            } else if (v == 27) {
                currentStyle &= ~TextStyle.INVERSE;
            } else if (v == 28) {
                currentStyle &= ~TextStyle.INVISIBLE;
            } else if (v == 29) {
                currentStyle &= ~TextStyle.STRIKETHROUGH;
            } else if (v == 39) {
                currentForeColor = 7;
            } else if (v == 49) {
                currentBackColor = 0;
            } else if (v >= 30 && v <= 37) {
                currentForeColor = v - 30;
            } else if (v >= 40 && v <= 47) {
                currentBackColor = v - 40;
            } else if (v >= 90 && v <= 97) {
                currentForeColor = v - 90 + 8;
            } else if (v >= 100 && v <= 107) {
                currentBackColor = v - 100 + 8;
            } else if (v == 38 || v == 48) {
                if (i + 1 < p.length) {
                    int mode = p[i + 1];
                    if (mode == 5 && i + 2 < p.length) {
                        int cIdx = p[i + 2];
                        if (v == 38) {
                            currentForeColor = cIdx;
                        } else {
                            currentBackColor = cIdx;
                        }
                        i += 2;
                    } else if (mode == 2 && i + 4 < p.length) {
                        int r = p[i + 2];
                        int g = p[i + 3];
                        int b = p[i + 4];
                        // Truecolor is approximated by the 6x6x6 color cube of the 256-color palette.
                        int idx = 16 + 36 * (r / 51) + 6 * (g / 51) + b / 51;
                        if (v == 38) {
                            currentForeColor = idx;
                        } else {
                            currentBackColor = idx;
                        }
                        i += 4;
                    }
                }
            }
        }
    }

    /**
     * Every parameter is applied in turn. With '?' set, the DEC modes are 1 (cursor keys), 7
     * (autowrap), 25 (cursor shown), 1049 and 1048 (screen and cursor save), 2004 (bracketed
     * paste), and 1000 and 1006 (mouse). Without it, only mode 4 (insert) is handled.
     */
    private void setMode(int[] p, boolean set, boolean dec) {
        for (int m : p) {
            if (dec) {
                switch (m) {
                    case 1:
                        applicationCursorKeys = set;
                        break;
                    case 7:
                        autowrap = set;
                        break;
                    case 25:
                        cursorVisible = set;
                        break;
                    case 1049:
                        // The visible rows are copied out only on the first switch, so a repeated
                        // set does not overwrite the saved main screen with the alternate screen.
                        // The cursor is saved before the screen is cleared.
                        if (set) {
                            saveCursor();
                            if (!altBuffer) {
                                mainScreen = new TerminalBuffer(cols, rows, 0);
                                for (int r = 0; r < rows; r++) {
                                    mainScreen.getRow(r).copyFrom(buffer.getRow(r), 0, 0, cols);
                                }
                            }
                            altBuffer = true;
                            buffer.clear();
                        } else {
                            restoreCursor();
                            if (altBuffer) {
                                // mainScreen is resized to the current size first, so the copy
                                // loop can read every row and column even after a resize on the
                                // alternate screen.
                                mainScreen.resize(cols, rows, 0);
                                for (int r = 0; r < rows; r++) {
                                    buffer.getRow(r).copyFrom(mainScreen.getRow(r), 0, 0, cols);
                                }
                            }
                            altBuffer = false;
                        }
                        break;
                    case 1048:
                        if (set) saveCursor();
                        else restoreCursor();
                        break;
                    case 2004:
                        bracketedPaste = set;
                        break;
                    case 1000:
                        mouseReport = set;
                        break;
                    case 1006:
                        mouseSgr = set;
                        break;
                }
            } else {
                if (m == 4) insertMode = set;
            }
        }
    }

    /**
     * DEC-private requests are ignored. Code 5 answers "ok", and code 6 reports the one-based
     * cursor; for example, row 0 and column 4 give ESC[1;5R.
     */
    private void deviceStatusReport(int[] p, boolean dec) {
        if (dec) return;
        if (p.length == 0) return;
        switch (p[0]) {
            case 5:
                sendInput("\u001B[0n");
                break;
            case 6:
                sendInput("\u001B[" + (cursorRow + 1) + ";" + (cursorCol + 1) + "R");
                break;
        }
    }

    /**
     * Sends the same reply whatever parameters came with the request.
     */
    private void sendDeviceAttributes() {
        sendInput("\u001B[?6c");
    }

    /**
     * 18 reports the text area size as rows then columns, for example ESC[8;24;80t. 22 restores
     * the default title and notifies Output. Other operations are ignored.
     */
    private void handleWindowOp(int[] p) {
        if (p.length == 0) return;
        switch (p[0]) {
            case 18:
                sendInput("\u001B[8;" + rows + ";" + cols + "t");
                break;
            case 22:
                title = DEFAULT_TITLE;
                out.titleChanged(title);
                break;
        }
    }

    /**
     * The title at startup and after CSI 22 t.
     */
    private static final String DEFAULT_TITLE = "jolz";

    /**
     * Handles a pending wrap first. With autowrap on, the cursor moves to column 0 and a line feed
     * follows, which may scroll. With autowrap off, the last column is overwritten. In insert mode
     * the row shifts right one cell before the write.
     */
    private void putChar(int codePoint) {
        if (cursorCol >= cols) {
            if (autowrap) {
                cursorCol = 0;
                lineFeed();
            } else {
                cursorCol = cols - 1;
            }
        }
        int style = buildAttr();
        if (insertMode) {
            buffer.getRow(cursorRow).insertBlank(cursorCol, 1);
        }
        buffer.getRow(cursorRow).setChar(cursorCol, codePoint, style);
        int cw = WcWidth.width(codePoint);
        // Zero-width characters do not advance the cursor unless at the first column.
        if (cw != 0 || cursorCol <= 0) {
            // A wide character advances 2, so one written in the last column leaves cursorCol past
            // cols and the next character wraps. A negative width advances 1.
            cursorCol += cw > 0 ? cw : 1;
        }
    }

    /**
     * Packs the style and both colours into the single int stored with each cell and in savedAttr.
     */
    private int buildAttr() {
        return TextStyle.encode(currentStyle, currentForeColor, currentBackColor);
    }

    private void backspace() {
        if (cursorCol > 0) {
            cursorCol--;
        }
    }

    /**
     * Moves to the next multiple of 8, clamped to the last column. For example, 3 goes to 8, 8
     * goes to 16, and 77 on an 80-column screen goes to 79.
     */
    private void tab() {
        cursorCol = ((cursorCol / 8) + 1) * 8;
        if (cursorCol >= cols) cursorCol = cols - 1;
    }

    /**
     * At the bottom margin the region scrolls up and the cursor stays. Elsewhere the cursor moves
     * down until the last screen row, where nothing more happens. The column is never changed.
     */
    private void lineFeed() {
        if (cursorRow == scrollingBottom) {
            buffer.scrollUp(scrollingTop, scrollingBottom, 1);
        } else if (cursorRow < rows - 1) {
            cursorRow++;
        }
    }

    /**
     * The mirror of lineFeed: at the top margin the region scrolls down, and otherwise the cursor
     * moves up until row 0.
     */
    private void reverseLineFeed() {
        if (cursorRow == scrollingTop) {
            buffer.scrollDown(scrollingTop, scrollingBottom, 1);
        } else if (cursorRow > 0) {
            cursorRow--;
        }
    }

    private void carriageReturn() {
        cursorCol = 0;
    }

    /**
     * A cursor at or below the top margin stops at that margin; one already above it stops at row
     * 0. For example, with the top margin at 5, moving up 20 from row 10 ends on row 5.
     */
    private void cursorUp(int n) {
        int target = cursorRow - n;
        int min = cursorRow < scrollingTop ? 0 : scrollingTop;
        cursorRow = Math.max(min, target);
    }

    /**
     * A cursor at or above the bottom margin stops at that margin; one already below it can reach
     * the last screen row.
     */
    private void cursorDown(int n) {
        int target = cursorRow + n;
        int max = cursorRow > scrollingBottom ? rows - 1 : scrollingBottom;
        cursorRow = Math.min(max, target);
    }

    private void cursorRight(int n) {
        cursorCol = Math.min(cols - 1, cursorCol + n);
    }

    private void cursorLeft(int n) {
        cursorCol = Math.max(0, cursorCol - n);
    }

    private void setCursorCol(int col) {
        cursorCol = Math.max(0, Math.min(cols - 1, col));
    }

    private void setCursorRow(int row) {
        cursorRow = Math.max(0, Math.min(rows - 1, row));
    }

    /**
     * In origin mode the row counts from the top margin. The result is still clamped to the whole
     * screen, not to the region.
     */
    private void setCursor(int row, int col) {
        if (originMode) {
            row += scrollingTop;
        }
        setCursorRow(row);
        setCursorCol(col);
    }

    private void saveCursor() {
        savedCursorCol = cursorCol;
        savedCursorRow = cursorRow;
        savedAttr = buildAttr();
    }

    /**
     * The cursor is clamped because the screen may have shrunk since the save.
     */
    private void restoreCursor() {
        cursorCol = savedCursorCol;
        cursorRow = savedCursorRow;
        currentStyle = TextStyle.style(savedAttr);
        currentForeColor = TextStyle.fore(savedAttr);
        currentBackColor = TextStyle.back(savedAttr);
        if (cursorCol >= cols) cursorCol = cols - 1;
        if (cursorRow >= rows) cursorRow = rows - 1;
    }

    /**
     * Mode 0 erases from the cursor to the end of the screen. Mode 1 erases from the start through
     * the cursor cell. Modes 2 and 3 clear every visible row.
     */
    private void eraseDisplay(int mode) {
        switch (mode) {
            case 0:
                buffer.getRow(cursorRow).clearLine(cursorCol, cols - 1);
                buffer.clearRange(cursorRow + 1, rows - 1);
                break;
            case 1:
                buffer.clearRange(0, cursorRow - 1);
                buffer.getRow(cursorRow).clearLine(0, cursorCol);
                break;
            case 2:
            case 3:
                buffer.clearRange(0, rows - 1);
                break;
        }
    }

    /**
     * Mode 0 erases from the cursor to the line end, 1 erases from the line start through the
     * cursor, and 2 erases the whole line.
     */
    private void eraseLine(int mode) {
        switch (mode) {
            case 0:
                buffer.getRow(cursorRow).clearLine(cursorCol, cols - 1);
                break;
            case 1:
                buffer.getRow(cursorRow).clearLine(0, cursorCol);
                break;
            case 2:
                buffer.getRow(cursorRow).clear();
                break;
        }
    }

    /**
     * Insert, delete and blank operations act at the cursor row and column; the cursor itself does
     * not move.
     */
    private void insertLines(int n) {
        buffer.insertLine(cursorRow, n);
    }

    private void deleteLines(int n) {
        buffer.deleteLine(cursorRow, n);
    }

    private void deleteChars(int n) {
        buffer.getRow(cursorRow).delete(cursorCol, n);
    }

    private void insertChars(int n) {
        buffer.getRow(cursorRow).insertBlank(cursorCol, n);
    }

    /**
     * For example, at column 78 with n = 5 on an 80-column screen, columns 78..79 are cleared.
     */
    private void eraseChars(int n) {
        TerminalRow row = buffer.getRow(cursorRow);
        int end = Math.min(cols - 1, cursorCol + n - 1);
        row.clearLine(cursorCol, end);
    }

    /**
     * Repeats the code point just left of the cursor; at column 0 there is none, so nothing
     * happens. With 80 columns, 24 rows and 2000 lines of scrollback, the cap is 80 * 2024 =
     * 161920. It is computed in long so the product cannot overflow.
     */
    private void repeatPrevChar(int n) {
        if (cursorCol == 0) return;
        int cp = buffer.getRow(cursorRow).codePointAt(cursorCol - 1);
        // Repeating beyond the capacity of screen and scrollback leaves the same content.
        long capacity = (long) Math.max(cols, 1) * Math.max(rows + scrollback, 1);
        int count = (int) Math.min(n, capacity);
        for (int i = 0; i < count; i++) {
            putChar(cp);
        }
    }

    private void setTabStop() {
    }

    public void sendKey(String seq) {
        sendInput(seq);
    }

    /**
     * seq is the part after the prefix; for example, "A" becomes ESC O A in application mode and
     * ESC [ A otherwise.
     */
    public void sendCursorKey(String seq) {
        if (applicationCursorKeys) {
            sendInput("\u001BO" + seq);
        } else {
            sendInput("\u001B[" + seq);
        }
    }

    public void sendPaste(String text) {
        if (bracketedPaste) {
            // An end marker inside the text would end the paste early, so it is taken out.
            sendInput("\u001B[200~" + text.replace("\u001B[201~", "") + "\u001B[201~");
        } else {
            sendInput(text);
        }
    }

    /**
     * Returns the screen rows above the cursor row, oldest first, each transcribed across the full
     * width. For example, cursorRow 10 with maxLines 3 yields rows 7, 8 and 9. The cursor row is
     * left out, and maxLines of 0 or less gives an empty list.
     */
    public List<String> getHistory(int maxLines) {
        List<String> result = new ArrayList<>();
        int start = Math.max(0, cursorRow - maxLines);
        for (int i = start; i < cursorRow; i++) {
            result.add(buffer.transcribeLine(i, 0, cols));
        }
        return result;
    }
}

/*
 * Draws a terminal session's screen buffer as a grid of equal-size character cells and turns
 * touch, pinch and keyboard input into bytes written to that session. Font size and typeface set
 * the cell size, and cell size with the view size sets the column and row counts; a change is
 * pushed to the session's resize and then to the listener. Each frame reads the emulator's buffer
 * and maps stored colour indices through the palette and two default colours. Keyboard input
 * arrives through TermInputConnection, which offers each key to keybind plugins first and
 * otherwise sends it through sendKey, sendMetaKey or sendCtrlChar. Preferences and theme plugins
 * are read once, during construction.
 */
package com.lorvano.terminal.terminal;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.lorvano.terminal.App;
import com.lorvano.terminal.plugins.Plugin;
import com.lorvano.terminal.plugins.PluginManager;
import com.lorvano.terminal.plugins.api.KeyBindPlugin;
import com.lorvano.terminal.plugins.theme.ColorSchemePlugin;
import com.lorvano.terminal.plugins.theme.FontPlugin;
import com.lorvano.terminal.util.Logger;
import com.lorvano.terminal.util.PrefUtils;

public class TerminalView extends View {

    private final Paint fgPaint = new Paint();
    private final Paint bgPaint = new Paint();
    private final Paint cursorPaint = new Paint();
    private Typeface typeface = Typeface.MONOSPACE;
    private float fontSize = 14f;
    /**
     * Pixel size of one cell, measured from fgPaint by recalculateCellSize; onSizeChanged does
     * nothing while either is not positive.
     */
    private int cellWidth, cellHeight;
    /**
     * The paddings are subtracted on both sides when the grid is sized, and added as offsets when
     * cells and the cursor are drawn.
     */
    private int topPadding = 0;
    private int leftPadding = 0;
    /**
     * Grid size. It changes only in onSizeChanged, and onDraw loops over these counts rather than
     * over the buffer's own size.
     */
    private int cols = TerminalEmulator.DEFAULT_COLS, rows = TerminalEmulator.DEFAULT_ROWS;

    private int[] palette = TerminalColor.DRACULA;
    /**
     * These are used for colour index 0, and for index 7 as foreground; loadPrefs and
     * setColorScheme replace them with palette entries 0 and 7.
     */
    private int defaultFg = 0xFFCDD6F4;
    private int defaultBg = 0xFF1E1E2E;

    private TerminalSession session;
    private ViewListener listener;
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    private float lastScale = 1f;
    /**
     * The emulator's cursor flag and cursorVisible must both be on for a cursor to be drawn;
     * lastCursorBlink and cursorOn hold the blink phase, which only drawCursor updates.
     */
    private boolean cursorBlink = true;
    private boolean cursorVisible = true;
    private long lastCursorBlink = 0;
    private boolean cursorOn = true;
    /**
     * CTRL and ALT of the extra keys row. Each applies to the next single character sent and then
     * switches off; CTRL takes precedence over ALT when both are on.
     */
    public boolean ctrlMode, altMode;

    /**
     * Positions passed to the tap callbacks are view pixels; onSizeChanged is called after the
     * session has already been resized.
     */
    public interface ViewListener {
        void onSizeChanged(int cols, int rows);
        void onDoubleTap(float x, float y);
        void onLongTap(float x, float y);
    }

    public TerminalView(Context c) { this(c, null); }

    /**
     * Focusable in touch mode so a tap can take focus and open the input connection;
     * setWillNotDraw(false) makes onDraw run. loadPrefs runs after setupPaints because it
     * overwrites the paint settings and measures the cells again.
     */
    public TerminalView(Context c, AttributeSet a) {
        super(c, a);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setWillNotDraw(false);
        gestureDetector = new GestureDetector(c, new Gestures());
        scaleDetector = new ScaleGestureDetector(c, new Scaler());
        setupPaints();
        loadPrefs();
    }

    private void setupPaints() {
        fgPaint.setAntiAlias(true);
        fgPaint.setTypeface(typeface);
        fgPaint.setTextSize(fontSize);
        fgPaint.setColor(defaultFg);

        bgPaint.setColor(defaultBg);

        cursorPaint.setColor(Color.WHITE);
        cursorPaint.setAntiAlias(true);

        recalculateCellSize();
    }

    /**
     * Height spans ascent to descent and width is that of "M", both rounded up, so every column
     * has the same width; for example a descent minus ascent of 16.4 gives a cell height of 17.
     */
    private void recalculateCellSize() {
        Paint.FontMetrics fm = fgPaint.getFontMetrics();
        cellHeight = (int) Math.ceil(fm.descent - fm.ascent);
        cellWidth = (int) Math.ceil(fgPaint.measureText("M"));
    }

    /**
     * Returns without changes when App or its prefs are missing. Any exception is only logged, and
     * fields already assigned before it stay assigned. No resize is signalled here, because it
     * runs before the first layout, which sizes the grid from the cells measured at the end.
     */
    private void loadPrefs() {
        try {
            App app = App.get();
            if (app == null) return;
            PrefUtils p = app.prefs();
            if (p == null) return;
            fontSize = p.getFontSize();
            String family = p.getFontFamily();
            // Unknown family names fall back to monospace, but the font plugin loop below can
            // still match them.
            switch (family) {
                case "monospace": typeface = Typeface.MONOSPACE; break;
                case "sans": typeface = Typeface.SANS_SERIF; break;
                case "serif": typeface = Typeface.SERIF; break;
                default: typeface = Typeface.MONOSPACE; break;
            }
            int[] scheme = TerminalColor.byName(p.getColorScheme());
            // Colour-scheme and font plugins supply the palette and typeface stored under their
            // own names.
            PluginManager plugins = app.plugins();
            if (plugins != null) {
                for (Plugin pl : plugins.byType(Plugin.TYPE_COLOR_SCHEME)) {
                    ColorSchemePlugin cs = (ColorSchemePlugin) pl;
                    // Every matching plugin overwrites scheme, so the last match in byType order
                    // wins.
                    if (p.getColorScheme().equals(cs.getSchemeName())) scheme = cs.getPalette();
                }
                for (Plugin pl : plugins.byType(Plugin.TYPE_FONT)) {
                    FontPlugin f = (FontPlugin) pl;
                    if (family.equals(f.getFamilyName())) typeface = f.getTypeface();
                }
            }
            palette = scheme;
            // Entry 0 is the background and entry 7 the foreground, the same indices that
            // resolveColor treats as defaults.
            defaultBg = scheme[0];
            defaultFg = scheme[7];
            // A theme plugin's stored colours replace those defaults.
            defaultBg = p.raw().getInt("back_color", defaultBg);
            defaultFg = p.raw().getInt("fore_color", defaultFg);
            fgPaint.setTypeface(typeface);
            fgPaint.setTextSize(fontSize);
            recalculateCellSize();
            invalidate();
        } catch (Throwable t) {
            Log.e("TerminalView", "loadPrefs failed", t);
        }
    }

    public void setSession(TerminalSession s) {
        this.session = s;
        invalidate();
    }

    public void setListener(ViewListener l) { this.listener = l; }

    /**
     * Looks up built-in schemes only, without the plugin search loadPrefs does, and overwrites any
     * colours set by setCustomColors. No resize is needed because the cell size does not change.
     */
    public void setColorScheme(String name) {
        this.palette = TerminalColor.byName(name);
        this.defaultBg = palette[0];
        this.defaultFg = palette[7];
        invalidate();
    }

    /**
     * The palette stays as it is, so cells with explicit colour indices still follow the scheme.
     */
    public void setCustomColors(int bg, int fg) {
        this.defaultBg = bg;
        this.defaultFg = fg;
        invalidate();
    }

    /**
     * The cells are measured again before notifyResize, so the grid is worked out from the new
     * size.
     */
    public void setFontSize(float s) {
        this.fontSize = s;
        fgPaint.setTextSize(s);
        recalculateCellSize();
        notifyResize();
        invalidate();
    }

    public void setTypeface(Typeface t) {
        this.typeface = t;
        fgPaint.setTypeface(t);
        recalculateCellSize();
        notifyResize();
        invalidate();
    }

    public int getCols() { return cols; }
    public int getRows() { return rows; }

    // ── Layout ────────────────────────────────────────────────────

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Until the cells are measured no grid can be worked out, so the current cols and rows are
        // kept.
        if (cellWidth <= 0 || cellHeight <= 0) return;

        // Example: width 1080, padding 0, cell width 25 gives 43 columns; height 1800, cell height
        // 33 gives 54 rows. The minimums of 20 columns and 4 rows hold even when the view is
        // smaller, so the grid can then extend past the view's edges.
        int newCols = Math.max(20, (w - leftPadding * 2) / cellWidth);
        int newRows = Math.max(4,  (h - topPadding * 2) / cellHeight);

        // Only a real change in grid size reaches the session and the listener, so a repeated call
        // with the same size sends no extra resize.
        if (newCols != cols || newRows != rows) {
            cols = newCols;
            rows = newRows;
            if (session != null) session.resize(cols, rows);
            if (listener != null) listener.onSizeChanged(cols, rows);
        }
        invalidate();
    }

    /**
     * Runs the grid calculation again with the current size, since font changes do not change the
     * view's size. Before the first layout the width or height is 0 and nothing is done; the first
     * real onSizeChanged then uses the new cell size.
     */
    private void notifyResize() {
        if (getWidth() > 0 && getHeight() > 0) {
            onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
        }
    }

    // ── Draw ─────────────────────────────────────────────────────

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no session attached only the background is painted.
        if (session == null) { canvas.drawColor(defaultBg); return; }

        TerminalEmulator emu = session.getEmulator();
        TerminalBuffer buf = emu.buffer();
        canvas.drawColor(defaultBg);

        // The loops use the view's rows and cols, so the buffer must supply at least that many
        // rows and cells.
        for (int r = 0; r < rows; r++) {
            // The baseline sits one descent above the bottom of the row, keeping descenders inside
            // the cell; with cell height 17 and descent 4, row 0 gets y = 13 (plus topPadding).
            int y = topPadding + cellHeight * (r + 1) - (int) fgPaint.getFontMetrics().descent;
            for (int c = 0; c < cols; c++) {
                int x = leftPadding + cellWidth * c;
                TerminalRow row = buf.getRow(r);
                int style = row.getStyle(c);
                int fgC = row.getForeColor(c);
                int bgC = row.getBackColor(c);

                int tcFg = resolveColor(fgC, true);
                int tcBg = resolveColor(bgC, false);

                // Draw bg cell
                if (tcBg != defaultBg) {
                    bgPaint.setColor(tcBg);
                    canvas.drawRect(x, topPadding + r * cellHeight, x + cellWidth, topPadding + (r + 1) * cellHeight, bgPaint);
                }

                int codePoint = row.codePointAt(c);
                // Spaces and empty cells (0) get no glyph but keep any background drawn above.
                if (codePoint == ' ' || codePoint == 0) continue;

                fgPaint.setColor(tcFg);
                // Of the style flags, only BOLD changes how text is drawn, through fake bold.
                fgPaint.setFakeBoldText((style & TextStyle.BOLD) != 0);
                String ch = new String(Character.toChars(codePoint));
                canvas.drawText(ch, x, y, fgPaint);
            }
        }

        // Draw cursor
        if (emu.isCursorVisible() && cursorVisible) {
            drawCursor(canvas, emu);
        }
    }

    /**
     * Visibility toggles when more than 500 ms have passed since the last toggle. This is checked
     * only when a frame is drawn; each toggle asks for the frame of the next one.
     */
    private void drawCursor(Canvas canvas, TerminalEmulator emu) {
        if (cursorBlink) {
            long now = System.currentTimeMillis();
            // The redraw is requested 501 ms ahead so that by then more than 500 ms have passed
            // and the strict check toggles. Example: a toggle at t=1000, then the next frame at
            // 1501 toggles again.
            if (now - lastCursorBlink > 500) { cursorOn = !cursorOn; lastCursorBlink = now; postInvalidateDelayed(501); }
            if (!cursorOn) return;
        }
        // Cursor is a 2-pixel outline around the cell in the default foreground colour; the paint
        // is set back to FILL afterwards.
        int cx = leftPadding + emu.getCursorCol() * cellWidth;
        int cy = topPadding + emu.getCursorRow() * cellHeight;
        cursorPaint.setStyle(Paint.Style.STROKE);
        cursorPaint.setStrokeWidth(2f);
        cursorPaint.setColor(defaultFg);
        canvas.drawRect(cx, cy, cx + cellWidth, cy + cellHeight, cursorPaint);
        cursorPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * 0 means the default color in either role, as does 7 (the emulator's default foreground) for
     * the foreground. Other indices inside the palette map directly. Anything else, negatives
     * included, goes to rgb256ToArgb.
     */
    private int resolveColor(int color, boolean isFg) {
        // Example: a background of index 7 is not treated as default, so it is drawn with
        // palette[7], while a foreground of 7 uses defaultFg even after setCustomColors.
        if ((color == 0 || color == 7) && isFg) return defaultFg;
        if (color == 0) return defaultBg;
        if (color < 0 || color >= palette.length) return TerminalColor.rgb256ToArgb(color, palette);
        return palette[color];
    }

    // ── Screen updates ────────────────────────────────────────────

    public void notifyScreenUpdate() {
        invalidate();
    }

    // ── Clipboard ─────────────────────────────────────────────────

    public void copySelection(String text) {
        try {
            ClipboardManager cb = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            // Clipboard errors are logged and not passed to the caller.
            if (cb != null) cb.setPrimaryClip(ClipData.newPlainText("jolz", text));
        } catch (Exception e) { Logger.e("TerminalView", "copy", e); }
    }

    /**
     * Only the first clip item is used, coerced to text; with no clip or on error the result is
     * "", which sendPaste checks for.
     */
    public String pasteFromClipboard() {
        try {
            ClipboardManager cb = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            if (cb != null && cb.hasPrimaryClip() && cb.getPrimaryClip() != null) {
                ClipData cd = cb.getPrimaryClip();
                return cd.getItemAt(0).coerceToText(getContext()).toString();
            }
        } catch (Exception e) { Logger.e("TerminalView", "paste", e); }
        return "";
    }

    // ── Key input ─────────────────────────────────────────────────

    public void sendKey(String chars) {
        if (session == null) return;
        // Modes act on single-character input only; multi-character text such as a committed word
        // is written unchanged and the modes stay on. Examples: CTRL plus "c" writes 0x03 through
        // sendCtrlChar; ALT plus "x" writes ESC followed by x.
        if (chars.length() == 1 && ctrlMode) { ctrlMode = false; sendCtrlChar(chars.charAt(0)); return; }
        if (chars.length() == 1 && altMode) { altMode = false; chars = "\u001B" + chars; }
        session.write(chars);
    }

    public void sendCursorKey(String key) {
        // The emulator builds the bytes for arrow and Home/End keys from the final letter given
        // here.
        if (session != null) session.getEmulator().sendCursorKey(key);
    }

    public void sendPaste() {
        if (session == null) return;
        String text = pasteFromClipboard();
        // Goes through the emulator's sendPaste rather than a direct write.
        if (!text.isEmpty()) session.getEmulator().sendPaste(text);
    }

    public void sendCtrlChar(char c) {
        // Ctrl+A = \x01, Ctrl+B = \x02, ..., Ctrl+Z = \x1A
        char ctrlChar = (char)(Character.toLowerCase(c) - 'a' + 1);
        if (session != null) session.write(new byte[]{(byte) ctrlChar});
    }

    /**
     * Names not listed are ignored. Android's backspace (KEYCODE_DEL) arrives as "DEL" and writes
     * 0x7F; arrow and Home/End keys go through sendCursorKey, and the rest write fixed byte
     * sequences.
     */
    public void sendMetaKey(String key) {
        if (session == null) return;
        switch (key) {
            case "TAB": session.write("\t"); break;
            case "ESC": session.write("\u001b"); break;
            case "ENTER": session.write("\r"); break;
            case "PGUP": session.write("\u001b[5~"); break;
            case "PGDN": session.write("\u001b[6~"); break;
            case "HOME": sendCursorKey("H"); break;
            case "END":  sendCursorKey("F"); break;
            case "DEL":  session.write("\u007f"); break;
            case "UP":    sendCursorKey("A"); break;
            case "DOWN":  sendCursorKey("B"); break;
            case "LEFT":  sendCursorKey("D"); break;
            case "RIGHT": sendCursorKey("C"); break;
            case "F1": session.write("\u001bOP"); break;
            case "F2": session.write("\u001bOQ"); break;
            case "F3": session.write("\u001bOR"); break;
            case "F4": session.write("\u001bOS"); break;
            case "F5": session.write("\u001b[15~"); break;
            case "F6": session.write("\u001b[17~"); break;
            case "F7": session.write("\u001b[18~"); break;
            case "F8": session.write("\u001b[19~"); break;
            case "F9": session.write("\u001b[20~"); break;
            case "F10": session.write("\u001b[21~"); break;
            case "F11": session.write("\u001b[23~"); break;
            case "F12": session.write("\u001b[24~"); break;
        }
    }

    // ── Touch ─────────────────────────────────────────────────────

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Both detectors see every event, and returning true keeps the rest of each gesture coming
        // to this view.
        gestureDetector.onTouchEvent(ev);
        scaleDetector.onTouchEvent(ev);
        return true;
    }

    // ── InputConnection ───────────────────────────────────────────

    @Override
    public boolean onCheckIsTextEditor() { return true; }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // TYPE_NULL with no extract or fullscreen UI keeps the keyboard from showing its own
        // editing field over the terminal.
        outAttrs.inputType = android.text.InputType.TYPE_NULL;
        outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI |
                EditorInfo.IME_FLAG_NO_FULLSCREEN;
        return new TermInputConnection(this, true);
    }

    private static class TermInputConnection extends BaseInputConnection {
        private final TerminalView view;
        TermInputConnection(View target, boolean fullEditor) {
            super(target, fullEditor);
            view = (TerminalView) target;
        }
        @Override
        public boolean commitText(CharSequence text, int newCursorPosition) {
            // Committed text is passed on as one string, so CTRL and ALT modes affect it only when
            // it is a single character.
            if (text != null && text.length() > 0) {
                view.sendKey(text.toString());
            }
            return true;
        }
        @Override
        public boolean deleteSurroundingText(int before, int after) {
            // Each character deleted before the cursor becomes one DEL byte; the after count is
            // ignored.
            for (int i = 0; i < before; i++) view.sendKey("\u007f");
            return true;
        }
        @Override
        public boolean finishComposingText() { return true; }
        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            // Only key releases are acted on, so each press sends once; down events are still
            // reported as handled.
            if (event.getAction() != KeyEvent.ACTION_UP) return true;
            int kc = event.getKeyCode();
            // Loaded keybind plugins see each press first; a key that a handler takes goes no further.
            PluginManager plugins = App.get().plugins();
            if (plugins != null) {
                for (Plugin p : plugins.byType(Plugin.TYPE_KEYBIND)) {
                    if (((KeyBindPlugin) p).dispatch(kc, event.isCtrlPressed(), event.isAltPressed(),
                            event.isShiftPressed(), event.isMetaPressed())) return true;
                }
            }
            // Character for the key with its current modifier state, where 0 means the key
            // produces none.
            char unicode = (char) event.getUnicodeChar();
            // A key that produces a character is sent as that character. Enter (sent as CR), Ctrl
            // combinations and keys with no character reach the switch.
            if (unicode != '\0' && kc != KeyEvent.KEYCODE_ENTER && !event.isCtrlPressed()) {
                view.sendKey(String.valueOf(unicode));
            } else {
                switch (kc) {
                    case KeyEvent.KEYCODE_DEL: view.sendMetaKey("DEL"); break;
                    case KeyEvent.KEYCODE_TAB: view.sendMetaKey("TAB"); break;
                    case KeyEvent.KEYCODE_ENTER: view.sendMetaKey("ENTER"); break;
                    case KeyEvent.KEYCODE_ESCAPE: view.sendMetaKey("ESC"); break;
                    case KeyEvent.KEYCODE_DPAD_UP: view.sendMetaKey("UP"); break;
                    case KeyEvent.KEYCODE_DPAD_DOWN: view.sendMetaKey("DOWN"); break;
                    case KeyEvent.KEYCODE_DPAD_LEFT: view.sendMetaKey("LEFT"); break;
                    case KeyEvent.KEYCODE_DPAD_RIGHT: view.sendMetaKey("RIGHT"); break;
                    case KeyEvent.KEYCODE_PAGE_UP: view.sendMetaKey("PGUP"); break;
                    case KeyEvent.KEYCODE_PAGE_DOWN: view.sendMetaKey("PGDN"); break;
                    case KeyEvent.KEYCODE_MOVE_HOME: view.sendMetaKey("HOME"); break;
                    case KeyEvent.KEYCODE_MOVE_END: view.sendMetaKey("END"); break;
                    case KeyEvent.KEYCODE_F1: view.sendMetaKey("F1"); break;
                    case KeyEvent.KEYCODE_F2: view.sendMetaKey("F2"); break;
                    case KeyEvent.KEYCODE_F3: view.sendMetaKey("F3"); break;
                    case KeyEvent.KEYCODE_F4: view.sendMetaKey("F4"); break;
                    case KeyEvent.KEYCODE_F5: view.sendMetaKey("F5"); break;
                    case KeyEvent.KEYCODE_F6: view.sendMetaKey("F6"); break;
                    case KeyEvent.KEYCODE_F7: view.sendMetaKey("F7"); break;
                    case KeyEvent.KEYCODE_F8: view.sendMetaKey("F8"); break;
                    case KeyEvent.KEYCODE_F9: view.sendMetaKey("F9"); break;
                    case KeyEvent.KEYCODE_F10: view.sendMetaKey("F10"); break;
                    case KeyEvent.KEYCODE_F11: view.sendMetaKey("F11"); break;
                    case KeyEvent.KEYCODE_F12: view.sendMetaKey("F12"); break;
                    default:
                        // Ctrl with a letter is read with no modifier state, so Ctrl+C gives 'c'
                        // and sends 0x03; other unmapped keys send nothing.
                        if (event.isCtrlPressed()) {
                            int ch = event.getUnicodeChar(0);
                            if (ch >= 'a' && ch <= 'z') {
                                view.sendCtrlChar((char) ch);
                            }
                        }
                        break;
                }
            }
            return true;
        }
    }

    // ── Gestures ─────────────────────────────────────────────────

    private class Gestures extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (listener != null) listener.onDoubleTap(e.getX(), e.getY());
            return true;
        }
        @Override
        public void onLongPress(MotionEvent e) {
            if (listener != null) listener.onLongTap(e.getX(), e.getY());
        }
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Taking focus on a tap lets this view receive keyboard input.
            requestFocus();
            return true;
        }
    }

    private class Scaler extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Example: at size 14 a factor of 1.1 gives 15.4, a change of 1.4, so it is applied; a
            // factor of 1.02 gives 14.28, a change of 0.28, so it is ignored. Sizes are clamped to
            // 8–48.
            float factor = detector.getScaleFactor();
            float newSize = Math.max(8f, Math.min(48f, fontSize * factor));
            if (Math.abs(newSize - fontSize) > 0.5f) {
                setFontSize(newSize);
                // The stored preference is cut to a whole number, so 15.4 is saved as 15.
                App.get().prefs().setFontSize((int) newSize);
            }
            return true;
        }
    }
}

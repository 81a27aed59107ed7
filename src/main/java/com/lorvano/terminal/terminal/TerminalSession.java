package com.lorvano.terminal.terminal;

import com.lorvano.terminal.App;
import com.lorvano.terminal.pkg.PackageManager;
import com.lorvano.terminal.pkg.PkgCommand;
import com.lorvano.terminal.plugins.Plugin;
import com.lorvano.terminal.plugins.PluginManager;
import com.lorvano.terminal.plugins.api.CommandPlugin;
import com.lorvano.terminal.shell.BuiltinCommands;
import com.lorvano.terminal.shell.Shell;
import com.lorvano.terminal.util.StringUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One terminal: an emulator fed by a Shell that runs on pipes. With no pty in between, the session
 * does the tty's part itself: it echoes typed input, keeps the current line, and turns the
 * program's LF into CR LF. Emulator writes are synchronized on the session, since shell reader
 * threads, pkg threads and the UI thread all write.
 */
public final class TerminalSession {

    /** Screen and lifecycle events; they may arrive on any thread. */
    public interface SessionListener {
        void onTitleChanged(TerminalSession session, String title);
        void onScreenUpdate(TerminalSession session);
        void onBell(TerminalSession session);
        void onSessionFinished(TerminalSession session, int code);
        void onColorChanged(TerminalSession session, int index, int argb);
    }

    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private static final byte[] CR = {'\r'};
    private static final byte[] NEWLINE = {'\n'};

    private final String id = String.valueOf(NEXT_ID.getAndIncrement());
    private final String cwd;
    private final TerminalEmulator emulator;
    private final Shell shell;
    private final Printer printer = new Printer();
    private final BuiltinCommands builtins = new BuiltinCommands(printer);
    private volatile SessionListener listener;

    /** The line being typed, as UTF-8 bytes; guarded by this. */
    private byte[] line = new byte[256];
    private int lineLen = 0;
    /** True when the last byte put on screen by toScreen was CR; guarded by this. */
    private boolean lastOutCr = false;

    public TerminalSession(int cols, int rows, String cmd, String[] args, String cwd) {
        this.cwd = cwd;
        this.emulator = new TerminalEmulator(cols, rows, TerminalEmulator.DEFAULT_SCROLLBACK,
                new TerminalEmulator.Output() {
                    @Override public void write(byte[] data, int offset, int length) {
                        input(data, offset, length);
                    }
                    @Override public void bell() {
                        SessionListener l = listener;
                        if (l != null) l.onBell(TerminalSession.this);
                    }
                    @Override public void titleChanged(String title) {
                        SessionListener l = listener;
                        if (l != null) l.onTitleChanged(TerminalSession.this, title);
                    }
                    @Override public void colorChanged(int index, int argb) {
                        SessionListener l = listener;
                        if (l != null) l.onColorChanged(TerminalSession.this, index, argb);
                    }
                    @Override public void osc(int code, String data) { }
                });
        this.shell = new Shell(cmd, args, cwd, new Shell.ShellListener() {
            @Override public void onOutput(byte[] data, int offset, int count) {
                toScreen(data, offset, count);
                screenUpdated();
            }
            @Override public void onExit(int exitCode) {
                SessionListener l = listener;
                if (l != null) l.onSessionFinished(TerminalSession.this, exitCode);
            }
            @Override public void onError(String message) {
                synchronized (TerminalSession.this) {
                    emulator.write("[error] " + message + "\r\n");
                }
                screenUpdated();
            }
        });
        shell.start();
    }

    public String getId() { return id; }
    public String getCwd() { return cwd; }
    public String getTitle() { return emulator.getTitle(); }
    public TerminalEmulator getEmulator() { return emulator; }
    public void setListener(SessionListener l) { this.listener = l; }

    /** Typed input: echoed and edited here, then handed on line by line. */
    public void write(String data) {
        write(data.getBytes(StandardCharsets.UTF_8));
    }

    public void write(byte[] data) {
        input(data, 0, data.length);
    }

    public synchronized void resize(int cols, int rows) {
        emulator.resize(cols, rows);
        shell.setWindowSize(cols, rows);
    }

    public void finish() {
        shell.terminate();
    }

    /**
     * The line discipline. Printable bytes (UTF-8 included) are echoed and kept; DEL and BS erase
     * the last character; CR or LF (a CR LF pair counts once) ends the line, which is run outside
     * the lock. ESC sequences and other control bytes go to the shell as they are, unechoed; a
     * sequence is expected whole within one call, so a lone ESC key does not swallow the next key.
     */
    private void input(byte[] data, int offset, int length) {
        final int end = offset + length;
        int esc = 0; // 0 none, 1 after ESC, 2 in CSI, 3 after ESC O
        boolean prevCr = false;
        int i = offset;
        while (i < end) {
            byte[] ended = null;
            synchronized (this) {
                int rawStart = -1;
                for (; i < end && ended == null; i++) {
                    int b = data[i] & 0xFF;
                    boolean raw = true;
                    if (esc == 1) {
                        esc = b == '[' ? 2 : b == 'O' ? 3 : 0;
                    } else if (esc == 2) {
                        if (b >= 0x40 && b <= 0x7E) esc = 0;
                    } else if (esc == 3) {
                        esc = 0;
                    } else if (b == 0x1B) {
                        esc = 1;
                    } else if (b == '\r' || b == '\n') {
                        raw = false;
                        if (b == '\r' || !prevCr) {
                            emulator.write("\r\n");
                            ended = Arrays.copyOf(line, lineLen);
                            lineLen = 0;
                        }
                    } else if (b == 0x7F || b == 0x08) {
                        raw = false;
                        if (lineLen > 0) {
                            // Drop trailing continuation bytes, then the lead byte.
                            while (lineLen > 0 && (line[lineLen - 1] & 0xC0) == 0x80) lineLen--;
                            if (lineLen > 0) lineLen--;
                            emulator.write("\b \b");
                        }
                    } else if (b >= 0x20) {
                        raw = false;
                        if (lineLen == line.length) line = Arrays.copyOf(line, lineLen * 2);
                        line[lineLen++] = (byte) b;
                        emulator.write(data, i, 1);
                    }
                    prevCr = b == '\r';
                    // Raw bytes are sent in runs, in order with the lines around them.
                    if (raw && rawStart < 0) rawStart = i;
                    if (!raw && rawStart >= 0) {
                        shell.write(data, rawStart, i - rawStart);
                        rawStart = -1;
                    }
                }
                if (rawStart >= 0) shell.write(data, rawStart, i - rawStart);
            }
            if (ended != null) runLine(ended);
        }
        screenUpdated();
    }

    /**
     * Runs an ended line: an empty one as a bare newline, then pkg, built-ins and plugin commands
     * on this screen, and anything else through the shell.
     */
    private void runLine(byte[] bytes) {
        if (bytes.length == 0) {
            shell.write(NEWLINE, 0, 1);
            return;
        }
        String text = new String(bytes, StandardCharsets.UTF_8);
        try {
            if (runInternal(text)) return;
        } catch (RuntimeException e) {
            printer.error("[error] " + e);
            return;
        }
        byte[] out = Arrays.copyOf(bytes, bytes.length + 1);
        out[bytes.length] = '\n';
        shell.write(out, 0, out.length);
    }

    /** @return true if pkg, a built-in or a command plugin took the line. */
    private boolean runInternal(String text) {
        String[] words = StringUtils.parseArgs(text);
        if (words.length > 0 && words[0].equals("pkg")) {
            PackageManager pm = App.get().pkg();
            if (pm == null) printer.error("pkg: package manager unavailable");
            else new PkgCommand(pm, printer).dispatch(Arrays.copyOfRange(words, 1, words.length));
            return true;
        }
        if (builtins.tryHandle(text)) return true;
        PluginManager plugins = words.length > 0 ? App.get().plugins() : null;
        if (plugins == null) return false;
        for (Plugin p : new ArrayList<>(plugins.byType(Plugin.TYPE_COMMAND))) {
            if (!(p instanceof CommandPlugin) || !((CommandPlugin) p).has(words[0])) continue;
            String result = ((CommandPlugin) p).execute(words[0],
                    Arrays.copyOfRange(words, 1, words.length));
            if (result != null) {
                printer.print(result.endsWith("\n")
                        ? result.substring(0, result.length() - 1) : result);
            }
            return true;
        }
        return false;
    }

    /** Puts program output on screen, turning each lone LF into CR LF. */
    private synchronized void toScreen(byte[] data, int offset, int count) {
        int start = offset, end = offset + count;
        for (int i = offset; i < end; i++) {
            boolean crBefore = i > offset ? data[i - 1] == '\r' : lastOutCr;
            if (data[i] == '\n' && !crBefore) {
                emulator.write(data, start, i - start);
                emulator.write(CR, 0, 1);
                start = i;
            }
        }
        emulator.write(data, start, end - start);
        if (count > 0) lastOutCr = data[end - 1] == '\r';
    }

    private void screenUpdated() {
        SessionListener l = listener;
        if (l != null) l.onScreenUpdate(this);
    }

    /** Output of built-in, pkg and plugin commands; safe to call from any thread. */
    private final class Printer implements BuiltinCommands.Output, PkgCommand.OutputSink {
        @Override public void print(String text) {
            byte[] b = (text + "\n").getBytes(StandardCharsets.UTF_8);
            toScreen(b, 0, b.length);
            screenUpdated();
        }
        @Override public void error(String text) { print(text); }
        @Override public void exit(int code) { }
    }
}

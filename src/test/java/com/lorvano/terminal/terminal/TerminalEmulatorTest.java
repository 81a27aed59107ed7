package com.lorvano.terminal.terminal;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class TerminalEmulatorTest {

    private final StringBuilder sent = new StringBuilder();
    private final TerminalEmulator emu = new TerminalEmulator(20, 5, 0,
            new TerminalEmulator.Output() {
                @Override public void write(byte[] data, int offset, int length) {
                    sent.append(new String(data, offset, length, StandardCharsets.UTF_8));
                }
                @Override public void bell() { }
                @Override public void titleChanged(String title) { }
                @Override public void colorChanged(int index, int argb) { }
                @Override public void osc(int code, String data) { }
            });

    private void write(int... bytes) {
        byte[] b = new byte[bytes.length];
        for (int i = 0; i < b.length; i++) b[i] = (byte) bytes[i];
        emu.write(b, 0, b.length);
    }

    private String row(int r) {
        return emu.buffer().transcribeLine(r, 0, emu.getCols()).replaceAll(" +$", "");
    }

    @Test
    public void decodesUtf8AcrossWrites() {
        write('c', 0xC3);
        write(0xA9);                 // é, split across two writes
        write(0xE4, 0xB8, 0xAD);     // 中, two columns wide
        write(0xF0, 0xA0);
        write(0xAE, 0xB7);           // 𠮷, four bytes in two writes, two columns wide
        write(0xE2, 0x82, 'x');      // cut short: U+FFFD, then the x
        assertEquals("cé中 𠮷\uFFFDx", row(0));
        assertEquals(8, emu.getCursorCol());
        // A wide character drawn over another one replaces it whole.
        emu.write("\r\n𠮷\r中");
        assertEquals("中", row(1));
        emu.write("\r\n\u0100\u0151");   // continuation bytes 0x80 and 0x91
        assertEquals("\u0100\u0151", row(2));
    }

    @Test
    public void drawsColoursMovesAndErases() {
        emu.write("\033[31;44mx\033[32m中\033[0my\033[38;5;200;48;2;255;0;0mz");
        TerminalRow r = emu.buffer().getRow(0);
        int[][] foreBack = {{1, 4}, {2, 4}, {2, 4}, {7, 0}, {200, 196}};
        for (int c = 0; c < foreBack.length; c++) {
            assertEquals("fore " + c, foreBack[c][0], r.getForeColor(c));
            assertEquals("back " + c, foreBack[c][1], r.getBackColor(c));
        }
        emu.write("\033[2;3Habcdef\033[3D\033[K\033[1;1H\033[2K");
        assertEquals("", row(0));
        assertEquals("  abc", row(1));
        assertEquals(0, emu.getCursorRow());
    }

    @Test
    public void restoresCursorStyleMainScreenAndDeletesInTheRow() {
        // ESC 8 brings back the saved colour; CSI > 4;1 m sets key modes, not bold.
        emu.write("\033[31m\0337\033[32ma\0338b\033[>4;1mc");
        TerminalRow r = emu.buffer().getRow(0);
        assertEquals(1, r.getForeColor(0));
        assertEquals(1, r.getForeColor(1));
        assertEquals(0, r.getStyle(1));
        // Leaving the alternate screen brings the main one back.
        emu.write("\033[?1049h\033[Hvi\033[?1049ld");
        assertEquals("bcd", row(0));
        // Deleting past the row's end blanks from the cursor on only.
        emu.write("\r\nabcdefghij\033[6G\033[16P");
        assertEquals("abcde", row(1));
        emu.write("\033[1G\033[99P");
        assertEquals("", row(1));
    }

    @Test
    public void bracketedPasteKeepsItsEndMarkerOutOfTheText() {
        emu.write("\033[?2004h");
        emu.sendPaste("a\033[201~b");
        assertEquals("\033[200~ab\033[201~", sent.toString());
    }
}

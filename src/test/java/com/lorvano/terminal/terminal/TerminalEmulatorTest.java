package com.lorvano.terminal.terminal;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TerminalEmulatorTest {

    private final TerminalEmulator emu = new TerminalEmulator(20, 5, 0,
            new TerminalEmulator.Output() {
                @Override public void write(byte[] data, int offset, int length) { }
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
}

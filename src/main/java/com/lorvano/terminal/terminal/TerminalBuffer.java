package com.lorvano.terminal.terminal;

/**
 * Fixed array of terminal rows plus cursor position. Scroll, insert and delete
 * operations rotate row references and clear the rows they expose.
 */
public final class TerminalBuffer {

    private TerminalRow[] rows;
    private int screenFirstRow;
    public int cursorCol;
    public int cursorRow;
    private int columns;
    private int totalRows;

    public TerminalBuffer(int columns, int totalRows, int scrollbackRows) {
        this.columns = columns;
        this.totalRows = totalRows;
        rows = new TerminalRow[totalRows];
        for (int i = 0; i < totalRows; i++) rows[i] = new TerminalRow(columns);
        screenFirstRow = 0;
    }

    public int getColumns() { return columns; }
    public int getTotalRows() { return totalRows; }

    public void resize(int newColumns, int newTotalRows, int scrollbackRows) {
        // copy the overlapping rows and columns into fresh rows
        if (newColumns == columns && newTotalRows == rows.length) return;
        TerminalRow[] nr = new TerminalRow[newTotalRows];
        for (int i = 0; i < newTotalRows; i++) nr[i] = new TerminalRow(newColumns);
        for (int i = 0; i < newTotalRows && i < rows.length; i++) {
            nr[i].copyFrom(rows[i], 0, 0, Math.min(newColumns, columns));
        }
        rows = nr;
        columns = newColumns;
        totalRows = newTotalRows;
    }

    public TerminalRow getRow(int row) {
        if (row < 0 || row >= rows.length) return rows[0];
        return rows[row];
    }

    public void clear() {
        for (TerminalRow r : rows) r.clear();
        cursorCol = 0; cursorRow = 0;
    }

    public void clearRange(int startRow, int endRowInclusive) {
        for (int r = startRow; r <= endRowInclusive && r < rows.length; r++) {
            if (r >= 0) rows[r].clear();
        }
    }

    public void scrollUp(int top, int bottom, int n) {
        if (n <= 0 || top >= bottom) return;
        n = Math.min(n, bottom - top + 1);
        // rotate rows [top..bottom] up by n
        for (int i = top; i <= bottom - n; i++) {
            TerminalRow tmp = rows[i];
            rows[i] = rows[i + n];
            rows[i + n] = tmp;
        }
        // clear the n rows exposed at the bottom
        for (int i = bottom - n + 1; i <= bottom; i++) rows[i].clear();
    }

    public void scrollDown(int top, int bottom, int n) {
        if (n <= 0 || top >= bottom) return;
        n = Math.min(n, bottom - top + 1);
        for (int i = bottom; i >= top + n; i--) {
            TerminalRow tmp = rows[i];
            rows[i] = rows[i - n];
            rows[i - n] = tmp;
        }
        for (int i = top; i < top + n; i++) rows[i].clear();
    }

    /** Insert n blank lines at `row`, pushing lines below down to the end of the buffer. */
    public void insertLine(int row, int n) {
        if (row < 0 || row >= rows.length) return;
        int bottom = rows.length - 1;
        n = Math.min(n, bottom - row + 1);
        for (int i = bottom; i >= row + n; i--) {
            TerminalRow tmp = rows[i]; rows[i] = rows[i - n]; rows[i - n] = tmp;
        }
        for (int i = row; i < row + n; i++) rows[i].clear();
    }

    /** Delete n lines at `row`, pulling lines up from below to the end of the buffer. */
    public void deleteLine(int row, int n) {
        if (row < 0 || row >= rows.length) return;
        int bottom = rows.length - 1;
        n = Math.min(n, bottom - row + 1);
        for (int i = row; i <= bottom - n; i++) {
            TerminalRow tmp = rows[i]; rows[i] = rows[i + n]; rows[i + n] = tmp;
        }
        for (int i = bottom - n + 1; i <= bottom; i++) rows[i].clear();
    }

    /** rectangular copy: width columns at srcRow → dstRow */
    public void blockCopy(int srcLeft, int srcTop, int width, int height, int dstLeft, int dstTop) {
        for (int row = 0; row < height; row++) {
            int s = srcTop + row, d = dstTop + row;
            if (s < 0 || s >= rows.length || d < 0 || d >= rows.length) continue;
            rows[d].copyFrom(rows[s], srcLeft, dstLeft, width);
        }
    }

    public void blockClear(int left, int top, int width, int height) {
        for (int r = 0; r < height; r++) {
            int rr = top + r;
            if (rr < 0 || rr >= rows.length) continue;
            rows[rr].clearLine(left, left + width - 1);
        }
    }

    /** Transcript: row text between columns [start,end). */
    public String transcribeLine(int row, int start, int end) {
        if (row < 0 || row >= rows.length) return "";
        return rows[row].textToString(start, end);
    }

    public String dumpScreen(int totalRows, int columns) {
        StringBuilder sb = new StringBuilder();
        for (int r = 0; r < totalRows; r++) {
            sb.append(transcribeLine(r, 0, columns)).append('\n');
        }
        return sb.toString();
    }
}

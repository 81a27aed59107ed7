/*
 * Receives a shell session's output byte ranges, exit code and errors.
 */
package com.lorvano.terminal.shell;

public interface ShellListener {
    void onOutput(byte[] data, int offset, int count);
    void onExit(int exitCode);
    void onError(String message);
}

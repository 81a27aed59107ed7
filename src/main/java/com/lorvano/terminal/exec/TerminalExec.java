/*
 * Launches and controls one child process built from a command array, "KEY=VALUE" environment
 * entries and a working directory. start() must come first, because it checks the executable,
 * fills the environment, launches the process, captures the three streams and tries to read the
 * pid. Until then the stream getters return null, and waitFor, exitValue and destroy act on a null
 * process. destroy sends SIGTERM through Os.kill when a pid is known and otherwise falls back to
 * Process.destroy.
 */
package com.lorvano.terminal.exec;

import android.system.Os;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;

public final class TerminalExec {

    private final String[] cmd;
    private final String[] env;
    private final String cwd;

    private Process process;
    private int pid = -1;
    private int ptyFd = -1;

    private OutputStream stdin;
    private InputStream stdout;
    private InputStream stderr;

    public TerminalExec(String[] cmd, String[] env, String cwd) {
        this.cmd = cmd;
        this.env = env;
        this.cwd = cwd;
    }

    public void start() throws IOException {
        // cmd[0] is checked as a filesystem path, so a bare name is looked up in the current
        // directory rather than on PATH.
        File shell = new File(cmd[0]);

        if (!shell.exists()) {
            throw new IOException("command not found: " + cmd[0]);
        }

        if (!shell.canExecute()) {
            try {
                // The result is ignored; if the file is still not executable, pb.start below
                // reports it.
                shell.setExecutable(true);
            } catch (Exception ignored) {}
        }

        ProcessBuilder pb = new ProcessBuilder(cmd);
        // A null directory makes the child inherit this process's working directory, so a missing
        // cwd falls back silently.
        pb.directory(cwd != null && new File(cwd).exists() ? new File(cwd) : null);
        pb.redirectErrorStream(false);

        // inject env
        if (env != null) {
            for (String e : env) {
                int eq = e.indexOf('=');
                // Requiring eq > 0 skips entries with no '=' and entries with an empty key such as
                // "=x".
                if (eq > 0) {
                    String key = e.substring(0, eq);
                    String val = e.substring(eq + 1);
                    // Empty values are skipped, so "FOO=" neither sets nor clears FOO, and any
                    // inherited value stays.
                    if (val != null && !val.isEmpty()) {
                        try { pb.environment().put(key, val); } catch (Exception ignored) {}
                    }
                }
            }
        }

        try {
            process = pb.start();
        } catch (IOException e) {
            // Only the original message is kept, not the original exception as a cause.
            throw new IOException("cannot start '" + cmd[0] + "': " + e.getMessage());
        }

        stdin = process.getOutputStream();
        stdout = process.getInputStream();
        stderr = process.getErrorStream();

        pid = readPid();
    }

    /**
     * getDeclaredMethod searches only the runtime Process class itself, so a pid method declared
     * in a superclass or missing entirely yields -1, and destroy then takes its fallback path.
     */
    private int readPid() {
        try {
            Method pidMethod = process.getClass().getDeclaredMethod("pid");
            pidMethod.setAccessible(true);
            Object pidObj = pidMethod.invoke(process);
            if (pidObj instanceof Number) return ((Number) pidObj).intValue();
        } catch (Exception ignored) {}
        return -1;
    }

    public int getPid() {
        return pid;
    }

    public OutputStream getOutputStream() {
        return stdin;
    }

    public InputStream getInputStream() {
        return stdout;
    }

    public InputStream getErrorStream() {
        return stderr;
    }

    public int waitFor() throws InterruptedException {
        return process.waitFor();
    }

    public void destroy() {
        try {
            // With pid -1, the platform destroy is used instead of a signal.
            if (pid > 0) {
                try {
                    Os.kill(pid, android.system.OsConstants.SIGTERM);
                } catch (Exception e) {
                    process.destroy();
                }
            } else {
                process.destroy();
            }
        } catch (Exception e) {
            process.destroyForcibly();
        }
    }

    public void destroyForcibly() {
        try {
            if (pid > 0) {
                // The signal and destroyForcibly both run, so the process is forced down even when
                // the kill call throws.
                Os.kill(pid, android.system.OsConstants.SIGKILL);
            }
        } catch (Exception ignored) {}
        process.destroyForcibly();
    }

    // resize terminal to match window size
    public void setWindowSize(int cols, int rows) {
        // No-op without a pty; a ProcessBuilder child has none. Every failure below is swallowed.
        if (ptyFd <= 0) return;
        try {
            // use android.system.Os.ioctl for TIOCSWINSZ
            // parameters: fd, request, struct
            int fd = ptyFd;
            Class<?> winszClass = Class.forName("android.system.StructWinsize");
            java.lang.reflect.Constructor<?> ctor = winszClass.getConstructor(
                    int.class, int.class, short.class, short.class);
            Object ws = ctor.newInstance(rows, cols, (short) 0, (short) 0);

            Class<?> osClass = Class.forName("android.system.Os");
            Method ioctl = osClass.getMethod("ioctl", int.class, long.class, Object.class);
            ioctl.invoke(null, fd, 0x5414L, ws); // TIOCSWINSZ
        } catch (Exception ignored) {}
    }

    public boolean isAlive() {
        // False before start(), because process is still null.
        return process != null && process.isAlive();
    }

    public int exitValue() {
        try {
            // exitValue throws while the child is still running; that case, like a null process,
            // maps to -1.
            return process.exitValue();
        } catch (Exception e) {
            return -1;
        }
    }
}

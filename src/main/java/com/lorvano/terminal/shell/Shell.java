/*
 * Runs one command in a TerminalExec subprocess and moves bytes between it and a listener using
 * four daemon threads. start() launches ProcessThread, which builds argv and the environment,
 * starts the process, then spawns two ReaderThreads for stdout and stderr and one WriterThread for
 * stdin before blocking in waitFor. write() appends to a buffer guarded by writeLock, and
 * takePending() drains it for the writer. Input sent after start() but before the process exists
 * is therefore queued, while input sent before start() is dropped. The volatile stopped flag, set
 * on exit or by terminate(), ends the writer loop.
 */
package com.lorvano.terminal.shell;

import com.lorvano.terminal.exec.TerminalExec;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Thin Shell API. Runs a command inside a TerminalExec subprocess and pipes
 * its IO to a listener.
 */
public final class Shell {
    private final String cmd, cwd;
    private final String[] args;
    private final ShellListener listener;
    private Process process;
    /**
     * Makes start() one-shot: a second call returns without creating another process thread.
     */
    private boolean started = false;
    private ProcessThread processThread;

    public interface ShellListener {
        void onOutput(byte[] data, int offset, int count);
        void onExit(int exitCode);
        void onError(String message);
    }

    public Shell(String cmd, String[] args, String cwd, ShellListener listener) {
        this.cmd = cmd;
        // A null args array becomes empty, so run() can always size argv as args.length + 1.
        this.args = args != null ? args : new String[0];
        this.cwd = cwd;
        this.listener = listener;
    }

    public void start() {
        if (started) return;
        started = true;
        try {
            processThread = new ProcessThread();
            processThread.start();
        } catch (Exception e) {
            listener.onError("cannot start: " + e.getMessage());
        }
    }

    public void write(byte[] data, int offset, int count) {
        if (processThread != null) processThread.write(data, offset, count);
    }

    public void setWindowSize(int cols, int rows) {
        if (processThread != null) processThread.setWindowSize(cols, rows);
    }

    public void terminate() {
        if (processThread != null) processThread.terminate();
    }

    private class ProcessThread extends Thread {
        private TerminalExec exec;
        private final Object writeLock = new Object();
        /**
         * Pending stdin bytes, always accessed under writeLock: each append replaces the array
         * with a bigger copy, and each drain swaps in an empty one.
         */
        private byte[] stdinBuf = new byte[0];
        private volatile boolean stopped = false;

        ProcessThread() {
            super("jolz-shell");
            setDaemon(true);
        }

        @Override
        public void run() {
            try {
                // Example: cmd "sh" with args {"-c","ls"} gives argv {"sh","-c","ls"}.
                String[] fullCmd = new String[args.length + 1];
                fullCmd[0] = cmd;
                System.arraycopy(args, 0, fullCmd, 1, args.length);
                String[] env = ShellEnvironment.buildEnv(cwd);
                exec = new TerminalExec(fullCmd, env, cwd);
                exec.start();
                // Covers a terminate() that arrives before exec was assigned, when terminate()
                // could not destroy anything itself.
                if (stopped) exec.destroy();
                new ReaderThread(exec.getInputStream()).start();
                new ReaderThread(exec.getErrorStream()).start();
                new WriterThread().start();
                // Exit is reported from this thread. Setting stopped first makes takePending
                // return null within one 50 ms wait, so the writer closes stdin.
                int rc = exec.waitFor();
                stopped = true;
                listener.onExit(rc);
            } catch (Exception e) {
                listener.onError(e.getMessage());
                // On failure the listener gets onError, whose message may be null, and then
                // onExit(-1).
                listener.onExit(-1);
            }
        }

        void write(byte[] data, int offset, int count) {
            synchronized (writeLock) {
                byte[] cur = stdinBuf;
                // Example: 3 queued bytes plus a 2-byte write give a new 5-byte array; notifyAll
                // then wakes a writer blocked in takePending.
                byte[] next = new byte[cur.length + count];
                System.arraycopy(cur, 0, next, 0, cur.length);
                System.arraycopy(data, offset, next, cur.length, count);
                stdinBuf = next;
                writeLock.notifyAll();
            }
        }

        byte[] takePending() throws InterruptedException {
            synchronized (writeLock) {
                byte[] cur = stdinBuf;
                // Waits in 50 ms slices so a change to stopped is seen even without a notify.
                // Queued bytes are still returned after stopping; null comes back only when the
                // buffer is empty and stopped is set.
                while (cur.length == 0 && !stopped) {
                    writeLock.wait(50);
                    cur = stdinBuf;
                }
                if (cur.length == 0) return null;
                stdinBuf = new byte[0];
                return cur;
            }
        }

        void setWindowSize(int cols, int rows) {
            if (exec != null) exec.setWindowSize(cols, rows);
        }

        void terminate() {
            stopped = true;
            // Wakes a writer waiting on writeLock so it rechecks stopped at once.
            synchronized (writeLock) { writeLock.notifyAll(); }
            if (exec != null) exec.destroy();
        }
    }

    private class ReaderThread extends Thread {
        private final InputStream stream;

        ReaderThread(InputStream stream) {
            super("jolz-reader");
            setDaemon(true);
            this.stream = stream;
        }

        @Override
        public void run() {
            byte[] buffer = new byte[4096];
            try {
                int bytesRead;
                // The buffer is reused by the next read, so onOutput must consume or copy the
                // bytes before returning. The stdout and stderr readers call the same listener
                // from two threads. The loop ends at end of stream, and read errors end it
                // silently.
                while ((bytesRead = stream.read(buffer)) > 0) {
                    listener.onOutput(buffer, 0, bytesRead);
                }
            } catch (Exception ignored) {}
        }
    }

    private class WriterThread extends Thread {
        WriterThread() {
            super("jolz-writer");
            setDaemon(true);
        }

        @Override
        public void run() {
            try {
                OutputStream out = processThread.exec.getOutputStream();
                // Once stopped is set the loop exits and stdin is closed, so the process sees end
                // of input.
                while (!processThread.stopped) {
                    byte[] pending = processThread.takePending();
                    if (pending == null) break;
                    out.write(pending);
                    out.flush();
                }
                out.close();
            } catch (Exception ignored) {}
        }
    }
}

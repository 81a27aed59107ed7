package com.lorvano.terminal.pkg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorvano.terminal.App;
import com.lorvano.terminal.Term;
import com.lorvano.terminal.util.FileUtils;
import com.lorvano.terminal.util.PrefUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The pkg jobs typed in the terminal against a repository served on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class PkgCommandTest {

    /** A package repository over HTTP, laid out as the app fetches it (arch "arm"). */
    public static final class Repo {
        public final Map<String, byte[]> files = new ConcurrentHashMap<>();
        private final Map<String, String> stanzas = new LinkedHashMap<>();
        private final HttpServer server;
        public final String url;

        public Repo() throws IOException {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", x -> {
                byte[] b = files.get(x.getRequestURI().getPath());
                x.sendResponseHeaders(b == null ? 404 : 200, b == null ? -1 : b.length);
                if (b != null) x.getResponseBody().write(b);
                x.close();
            });
            server.start();
            url = "http://127.0.0.1:" + server.getAddress().getPort();
        }

        public static byte[] gz(String text) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
                gz.write(text.getBytes(StandardCharsets.UTF_8));
            }
            return out.toByteArray();
        }

        /** Adds or replaces a package whose gzip file holds its file list. */
        public Repo add(String name, String version, String depends, String list) throws Exception {
            byte[] b = gz(list);
            String file = name + "_" + version + ".gz";
            files.put("/pool/main/" + file, b);
            String sha = String.format("%064x",
                    new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(b)));
            stanzas.put(name, "Package: " + name + "\nVersion: " + version
                    + "\nArchitecture: all\nDescription: the " + name + " tool\n"
                    + (depends == null ? "" : "Depends: " + depends + "\n")
                    + "Size: " + b.length + "\nSHA256: " + sha + "\nFilename: " + file + "\n");
            files.put("/dists/stable/main/binary-arm/Packages",
                    String.join("\n", stanzas.values()).getBytes(StandardCharsets.UTF_8));
            return this;
        }

        public void stop() {
            server.stop(0);
        }
    }

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Repo repo;
    private Term t;

    @Before
    public void setUp() throws Exception {
        repo = new Repo().add("hello-lib", "1.0", null, "usr/lib/libhello.so")
                .add("hello", "1.0", "hello-lib", "usr/bin/hello\nusr/share/doc/hello")
                .add("motd", "1.0", null, "usr/bin/motd");
        t = new Term();
        pkg("mirror add " + repo.url + " local", "mirror added");
        pkg("mirror select " + repo.url, "mirror selected");
        pkg("update", "[ok] Index updated");
    }

    @After
    public void tearDown() {
        repo.stop();
    }

    /** Types "pkg line", waits up to 10 s for done after its echo and returns what follows it. */
    private String pkg(String line, String done) {
        String cmd = "pkg " + line, out;
        t.type(cmd);
        long end = System.currentTimeMillis() + 10_000;
        do {
            Term.idle();
            String s = "\n" + t.screen();
            int i = s.lastIndexOf("\n" + cmd);
            out = i < 0 ? s : s.substring(i + 1 + cmd.length());
            if (out.contains(done)) return out;
            try { Thread.sleep(20); } catch (InterruptedException e) { break; }
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("no \"" + done + "\" after " + cmd + ":\n" + out);
    }

    private File lib(String path) {
        return new File(App.get().getFilesDir(), "usr/var/lib/jolz/" + path);
    }

    @Test
    public void installQueryAndRemove() {
        assertTrue(pkg("mirror list", "local (" + repo.url + ")").contains("jolz-main"));
        assertTrue(pkg("search hel", "Found 2 package(s)").contains("the hello tool"));

        String out = pkg("install hello", "[ok] Installed hello");
        int dep = out.indexOf("hello-lib 1.0 installed"), app = out.indexOf("hello 1.0 installed");
        assertTrue(out, dep >= 0 && dep < app);
        String status = FileUtils.readText(lib("status"));
        assertTrue(status, status.contains("\"hello\"") && status.contains("\"hello-lib\""));
        assertEquals("usr/bin/hello\nusr/share/doc/hello", FileUtils.readText(lib("info/hello/list")));

        out = pkg("list installed", "hello/1.0 all [installed]");
        assertTrue(out, out.contains("hello-lib/1.0 all [installed]") && !out.contains("motd"));
        assertTrue(pkg("info hello", "Package: hello").contains("Depends: hello-lib"));
        pkg("depends hello", "hello-lib 1.0");
        assertFalse(pkg("rdepends hello-lib", "hello").contains("motd"));
        assertEquals("", pkg("rdepends hello", "").trim());
        assertTrue(pkg("files hello", "usr/share/doc/hello").contains("usr/bin/hello"));

        pkg("remove hello", "[ok] Removed hello");
        out = pkg("list installed", "hello-lib/1.0");
        assertFalse(out, out.contains("hello/1.0"));
        assertFalse(FileUtils.readText(lib("status")).contains("\"hello\""));
        out = pkg("search hello", "Found 2 package(s)");
        assertFalse(out, out.contains("[i] hello "));
    }

    @Test
    public void upgradeLeavesHeldPackages() throws Exception {
        repo.add("hello", "1.9", "hello-lib", "usr/bin/hello");
        pkg("update", "[ok] Index updated");
        pkg("install hello motd", "[ok] Installed hello motd");
        pkg("outdated", "All packages are up to date.");
        repo.add("hello", "1.10", "hello-lib", "usr/bin/hello2").add("motd", "1.1", null, "x");
        pkg("update", "[ok] Index updated");
        String out = pkg("outdated", "Outdated packages:");
        assertTrue(out, out.contains("hello 1.10") && out.contains("motd 1.1"));

        pkg("hold motd", "motd is now held");
        out = pkg("upgrade", "[ok] Upgrade complete");
        assertTrue(out, out.contains("motd is held") && out.contains("hello 1.10 installed"));
        out = pkg("outdated", "motd 1.1");
        assertFalse(out, out.contains("hello 1.10"));
        pkg("files hello", "usr/bin/hello2");
        out = pkg("list installed", "hello/1.10");
        assertTrue(out, out.contains("motd/1.0"));

        pkg("unhold motd", "motd is no longer held");
        assertTrue(pkg("upgrade motd", "[ok] Upgrade complete").contains("motd 1.1 installed"));
    }

    @Test
    public void exportImportCleanStats() throws Exception {
        pkg("install hello", "[ok] Installed hello");
        File backup = tmp.newFile("backup.json");
        pkg("export " + backup, "backup written to " + backup);
        assertTrue(FileUtils.readText(backup).contains("\"hello=1.0\""));

        pkg("remove hello hello-lib", "[ok] Removed hello hello-lib");
        pkg("import " + backup, "[ok] Installed");
        String out = pkg("list installed", "hello/1.0");
        assertTrue(out, out.contains("hello-lib/1.0"));

        pkg("clean", "cache cleaned");
        out = pkg("stats", "Disk usage:");
        assertTrue(out, out.contains("Arch:       arm") && out.contains("Installed:  2 package(s)")
                && out.contains("Available:  3 package(s)") && out.contains("Cache size: 0 B"));
    }

    @Test
    public void missingDependencyAndBadChecksumFail() throws Exception {
        pkg("install", "usage: pkg install <name>...");
        repo.add("needy", "1.0", "nowhere", "usr/bin/needy").add("bad", "1.0", null, "usr/bin/bad")
                .files.put("/pool/main/bad_1.0.gz", Repo.gz("usr/bin/evil"));
        pkg("update", "[ok] Index updated");

        pkg("install needy", "[fail] Missing: nowhere");
        pkg("install bad", "[fail] Install failed: signature verification failed for bad");
        assertEquals("", pkg("list installed", "").trim());

        App.get().prefs().raw().edit().putBoolean(PrefUtils.KEY_VERIFY_SIGS, false).apply();
        pkg("install bad", "[ok] Installed bad");
        pkg("files bad", "usr/bin/evil");
    }
}

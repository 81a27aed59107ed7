/*
 * Runs pkg commands by typing them into a launched terminal and reading the screen, against a
 * package repository served over local HTTP. Repo builds each package as a gzipped tar, stores it
 * under pool/main and rewrites the arm Packages index with a SHA-256 per stanza. setUp adds three
 * packages, then registers, selects and updates from the mirror, which every test needs before
 * installing. The pkg helper polls the screen until a given text follows the command's echo. Tests
 * change the repository and then run update again, so the app sees the new index.
 */
package com.lorvano.terminal.pkg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorvano.terminal.App;
import com.lorvano.terminal.Term;
import com.lorvano.terminal.util.FileUtils;
import com.lorvano.terminal.util.PrefUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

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
        /**
         * Keyed by request path; the server thread reads it while tests write it, so it is a
         * concurrent map.
         */
        public final Map<String, byte[]> files = new ConcurrentHashMap<>();
        /**
         * Insertion ordered, and put on an existing name replaces the stanza in place, so a
         * re-added package keeps its position in the index.
         */
        private final Map<String, String> stanzas = new LinkedHashMap<>();
        private final HttpServer server;
        public final String url;

        public Repo() throws IOException {
            // Port 0 lets the system pick a free port, read back for url.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", x -> {
                byte[] b = files.get(x.getRequestURI().getPath());
                // A length of -1 sends a 404 with no body.
                x.sendResponseHeaders(b == null ? 404 : 200, b == null ? -1 : b.length);
                if (b != null) x.getResponseBody().write(b);
                x.close();
            });
            server.start();
            url = "http://127.0.0.1:" + server.getAddress().getPort();
        }

        /** A gzipped tar of the listed paths; a file holds the text after its "=", else its path. */
        public static byte[] tgz(String list) throws IOException {
            File dir = Files.createTempDirectory("pkg").toFile();
            List<String> cmd = new ArrayList<>(Arrays.asList("tar", "-czf", "-", "-C", dir + ""));
            for (String line : list.split("\n")) {
                // Splitting at the first "=" gives one element for a bare path, so file[length-1]
                // is the path itself: "bin/motd" holds "bin/motd\n", while "x=exit 3" holds "exit
                // 3\n" at path x.
                String[] file = line.split("=", 2);
                FileUtils.writeText(new File(dir, file[0]), file[file.length - 1] + "\n");
                cmd.add(file[0]);
            }
            // tar writes the archive to standard output because of "-f -", which is read whole
            // here.
            byte[] b = new ProcessBuilder(cmd).start().getInputStream().readAllBytes();
            FileUtils.deleteRecursive(dir);
            return b;
        }

        /** Adds or replaces a package, a gzipped tar of the listed paths (see tgz). */
        public Repo add(String name, String version, String depends, String list) throws Exception {
            byte[] b = tgz(list);
            String file = name + "_" + version + ".gz";
            files.put("/pool/main/" + file, b);
            // BigInteger with signum 1 reads the digest as unsigned, and %064x pads it back to 64
            // hex digits so leading zero bytes are kept.
            String sha = String.format("%064x",
                    new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(b)));
            stanzas.put(name, "Package: " + name + "\nVersion: " + version
                    + "\nArchitecture: all\nDescription: the " + name + " tool\n"
                    + (depends == null ? "" : "Depends: " + depends + "\n")
                    + "Size: " + b.length + "\nSHA256: " + sha + "\nFilename: " + file + "\n");
            // Each stanza ends in a newline, so joining with "\n" leaves a blank line between
            // stanzas; the index is rebuilt on every add.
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
        // hello depends on hello-lib, and motd stands alone.
        repo = new Repo().add("hello-lib", "1.0", null, "lib/libhello.so")
                .add("hello", "1.0", "hello-lib", "bin/hello\nshare/doc/hello")
                .add("motd", "1.0", null, "bin/motd");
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
        // The screen is prefixed with "\n" so an echo on the top row is still found; the last echo
        // is used, so repeated commands read only their latest output.
        String cmd = "pkg " + line, out;
        t.type(cmd);
        long end = System.currentTimeMillis() + 10_000;
        do {
            Term.idle();
            String s = "\n" + t.screen();
            int i = s.lastIndexOf("\n" + cmd);
            // Example: s "\npkg update\n[ok]" has i 0, and 0 + 1 + 10 skips the newline and the
            // command, leaving "\n[ok]". With no echo starting a row, the whole screen is
            // searched.
            out = i < 0 ? s : s.substring(i + 1 + cmd.length());
            // An empty done matches on the first poll, returning whatever follows the echo at that
            // moment.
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
        // "hel" matches hello and hello-lib but not motd.
        assertTrue(pkg("search hel", "Found 2 package(s)").contains("the hello tool"));

        String out = pkg("install hello", "[ok] Installed hello");
        // The dependency must be reported installed before the package that needs it.
        int dep = out.indexOf("hello-lib 1.0 installed"), app = out.indexOf("hello 1.0 installed");
        assertTrue(out, dep >= 0 && dep < app);
        String status = FileUtils.readText(lib("status"));
        assertTrue(status, status.contains("\"hello\"") && status.contains("\"hello-lib\""));
        assertEquals("bin/hello\nshare/doc/hello\n", FileUtils.readText(lib("info/hello/list")));
        File hello = new File(App.get().getFilesDir(), "usr/bin/hello");
        // tgz fills each file with its own path, so the installed file's text proves it came from
        // the archive.
        assertEquals("bin/hello\n", FileUtils.readText(hello));

        out = pkg("list installed", "hello/1.0 all [installed]");
        assertTrue(out, out.contains("hello-lib/1.0 all [installed]") && !out.contains("motd"));
        assertTrue(pkg("info hello", "Package: hello").contains("Depends: hello-lib"));
        pkg("depends hello", "hello-lib 1.0");
        assertFalse(pkg("rdepends hello-lib", "hello").contains("motd"));
        assertEquals("", pkg("rdepends hello", "").trim());
        assertTrue(pkg("files hello", "share/doc/hello").contains("bin/hello"));

        pkg("remove hello", "[ok] Removed hello");
        assertFalse(hello.exists() || lib("info/hello").exists());
        out = pkg("list installed", "hello-lib/1.0");
        assertFalse(out, out.contains("hello/1.0"));
        assertFalse(FileUtils.readText(lib("status")).contains("\"hello\""));
        out = pkg("search hello", "Found 2 package(s)");
        // Both packages are still found, but hello is no longer marked installed.
        assertFalse(out, out.contains("[i] hello "));
    }

    @Test
    public void upgradeLeavesHeldPackages() throws Exception {
        repo.add("hello", "1.9", "hello-lib", "bin/hello");
        pkg("update", "[ok] Index updated");
        pkg("install hello motd", "[ok] Installed hello motd");
        pkg("outdated", "All packages are up to date.");
        // 1.10 must rank above 1.9, so versions have to compare by number; as text "1.10" would
        // sort lower.
        repo.add("hello", "1.10", "hello-lib", "bin/hello2").add("motd", "1.1", null, "x");
        pkg("update", "[ok] Index updated");
        String out = pkg("outdated", "Outdated packages:");
        assertTrue(out, out.contains("hello 1.10") && out.contains("motd 1.1"));

        pkg("hold motd", "motd is now held");
        out = pkg("upgrade", "[ok] Upgrade complete");
        assertTrue(out, out.contains("motd is held") && out.contains("hello 1.10 installed"));
        out = pkg("outdated", "motd 1.1");
        assertFalse(out, out.contains("hello 1.10"));
        // The 1.10 archive has bin/hello2, so the file list shows the upgrade really replaced the
        // package.
        pkg("files hello", "bin/hello2");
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
        // Available counts the three stanzas in the index; the cache is empty right after clean.
        assertTrue(out, out.contains("Arch:       arm") && out.contains("Installed:  2 package(s)")
                && out.contains("Available:  3 package(s)") && out.contains("Cache size: 0 B"));
    }

    @Test
    public void missingDependencyAndBadChecksumFail() throws Exception {
        pkg("install", "usage: pkg install <name>...");
        // bad's archive is swapped after its stanza is written, so its index hash no longer
        // matches the served bytes.
        repo.add("needy", "1.0", "nowhere", "bin/needy").add("bad", "1.0", null, "bin/bad")
                .add("nosum", "1.0", null, "bin/nosum")
                .files.put("/pool/main/bad_1.0.gz", Repo.tgz("bin/evil"));
        String index = "/dists/stable/main/binary-arm/Packages";
        String text = new String(repo.files.get(index), StandardCharsets.UTF_8);
        // Drops the SHA256 line right before nosum's Filename line, keeping that line through $1.
        text = text.replaceFirst("SHA256: \\w+\n(Filename: nosum)", "$1"); // nosum has no hash
        repo.files.put(index, text.getBytes(StandardCharsets.UTF_8));
        pkg("update", "[ok] Index updated");

        pkg("install needy", "[fail] Missing: nowhere");
        pkg("install bad", "[fail] Install failed: signature verification failed for bad");
        pkg("install nosum", "[fail] Install failed: signature verification failed for nosum");
        assertEquals("", pkg("list installed", "").trim());

        // With verification turned off, the mismatched archive installs and its files are those of
        // the swapped tar.
        App.get().prefs().raw().edit().putBoolean(PrefUtils.KEY_VERIFY_SIGS, false).apply();
        pkg("install bad", "[ok] Installed bad");
        pkg("files bad", "bin/evil");
    }

    @Test
    public void postInstallOutputIsReadAndItsFailureFailsTheInstall() throws Exception {
        // A postinst placed at this path is run after install; loud prints 99999 bytes and must
        // still succeed, while broken exits with 3.
        repo.add("loud", "1.0", null, "var/lib/jolz/info/loud/postinst=head -c 99999 /dev/zero")
                .add("broken", "1.0", null, "var/lib/jolz/info/broken/postinst=exit 3");
        pkg("update", "[ok] Index updated");
        pkg("install loud", "[ok] Installed loud");
        pkg("install broken", "[fail] Install failed: post-install failed for broken");
        String out = pkg("list installed", "loud/1.0");
        assertFalse(out, out.contains("broken"));
    }
}

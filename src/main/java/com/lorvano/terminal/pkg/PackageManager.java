/*
 * Keeps a package prefix under the app's files directory and installs, removes and upgrades
 * packages in it, tracking installed entries in a JSON status file and available ones from
 * repository indexes. The operations that change packages (updateIndex, install, remove, upgrade,
 * and restoreFrom through install) are queued on one single-thread executor, so they run one at a
 * time in submission order and report to an optional Listener from that worker thread. An install
 * resolves dependencies, orders them, then for each package downloads into the cache, checks its
 * hash, unpacks into the prefix, runs any post-install script and rewrites the status file.
 * bootstrap is meant to run first, loading status, seeding repositories and writing shell configs.
 */
package com.lorvano.terminal.pkg;

import android.content.Context;

import com.lorvano.terminal.App;
import com.lorvano.terminal.util.FileUtils;
import com.lorvano.terminal.util.HashUtils;
import com.lorvano.terminal.util.JsonUtils;
import com.lorvano.terminal.util.Logger;
import com.lorvano.terminal.util.NetUtils;
import com.lorvano.terminal.util.PrefUtils;
import com.lorvano.terminal.util.StringUtils;
import com.lorvano.terminal.util.SysUtils;
import com.lorvano.terminal.util.ZipUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Central APT-like package manager. Manages the $PREFIX directory,
 * package metadata, repositories, downloads, installs, removals, upgrades.
 */
public final class PackageManager {

    /**
     * Callbacks arrive on the executor thread while a queued operation runs; percent is -1 when no
     * percentage applies, otherwise 0 to 100.
     */
    public interface Listener {
        void onProgress(String msg, int percent);
        void onStateChanged(State state);
        void onComplete(String msg, boolean ok);
    }

    /**
     * ERROR is set when an operation fails and stays until the next queued operation sets another
     * state.
     */
    public enum State { IDLE, FETCHING, DOWNLOADING, INSTALLING, REMOVING, UPGRADING, ERROR }

    private final Context ctx;
    private final PrefUtils prefs;
    private final File rootDir;
    private final File usrDir;
    private final File pkgDir;
    private final File cacheDir;
    private final File listsDir;
    private final File statusFile;
    private final String arch;

    /**
     * Copy-on-write so the worker can iterate repositories in updateIndex while other threads add
     * or remove mirrors.
     */
    private final List<Repository> repositories = new CopyOnWriteArrayList<>();
    /**
     * Keyed by package name; filled by loadStatus and installOne, emptied by remove, and written
     * out whole by saveStatus.
     */
    private final Map<String, PackageInfo> installed = new ConcurrentHashMap<>();
    /**
     * Filled only by updateIndex; when several repositories list the same name, the repository
     * iterated last wins.
     */
    private final Map<String, PackageInfo> available = new ConcurrentHashMap<>();
    /**
     * Consulted only by upgrades; saveStatus does not write it, so holds last only as long as this
     * object.
     */
    private final Set<String> held = ConcurrentHashMap.newKeySet();
    /**
     * One worker thread serialises every queued operation, so installed and available are changed
     * by one operation at a time.
     */
    private final ExecutorService exec = Executors.newSingleThreadExecutor();
    private final DependencyResolver resolver;
    /**
     * Not volatile; each post method copies it to a local first so a concurrent setListener(null)
     * cannot cause a null call between check and use.
     */
    private Listener listener;
    /**
     * Volatile so state() on a caller's thread sees the worker's latest value.
     */
    private volatile State state = State.IDLE;

    /**
     * Lays out the prefix as usr/ under the files directory, with package metadata under
     * usr/var/lib/jolz and downloads under usr/var/cache/jolz; App.get().prefs() must already be
     * usable here.
     */
    public PackageManager(Context ctx) {
        this.ctx = ctx;
        this.prefs = App.get().prefs();
        this.rootDir = ctx.getFilesDir();
        this.usrDir = new File(rootDir, "usr");
        this.pkgDir = new File(usrDir, "var/lib/jolz");
        this.cacheDir = new File(usrDir, "var/cache/jolz");
        this.listsDir = new File(usrDir, "var/lib/jolz/lists");
        this.statusFile = new File(pkgDir, "status");
        this.arch = detectArch();
        this.resolver = new DependencyResolver(this);

        // Creates the standard prefix directories; mkdirs results are ignored, so a failure shows
        // up later as a write error.
        for (File d : new File[]{usrDir, pkgDir, cacheDir, listsDir,
                new File(usrDir, "bin"), new File(usrDir, "lib"),
                new File(usrDir, "etc"), new File(usrDir, "share"),
                new File(usrDir, "var"), new File(usrDir, "tmp")}) {
            if (!d.exists()) d.mkdirs();
        }
    }

    /**
     * Maps the Android ABI to the architecture name used for repositories; an unknown ABI falls
     * back to "all".
     */
    private String detectArch() {
        switch (SysUtils.abi()) {
            case "arm64-v8a": return "aarch64";
            case "armeabi-v7a": return "arm";
            case "x86_64": return "x86_64";
            case "x86": return "i686";
            default: return "all";
        }
    }

    public String arch() {
        return arch;
    }

    /**
     * Order matters: installed status loads before repositories are seeded and configs written; an
     * exception from a later step stops the rest and is only logged.
     */
    public void bootstrap() {
        try {
            loadStatus();
            setupDefaultRepositories();
            writeDefaultConfigs();
        } catch (Exception e) {
            Logger.e("PackageManager", "bootstrap", e);
        }
    }

    private void setupDefaultRepositories() {
        // Seeds only an empty list, so calling bootstrap again does not duplicate repositories.
        if (!repositories.isEmpty()) return;
        for (Mirror m : Mirror.defaults()) {
            repositories.add(new Repository(m.name, m, "stable",
                new String[]{"main", "community", "extras"}, arch));
        }
    }

    public void setListener(Listener l) { this.listener = l; }

    /**
     * Returns the live list, so changes a caller makes to it change the manager's repositories.
     */
    public List<Repository> repositories() { return repositories; }

    /**
     * One entry per repository in list order, so a mirror used by two repositories appears twice.
     */
    public List<Mirror> mirrors() {
        List<Mirror> list = new ArrayList<>();
        for (Repository r : repositories) list.add(r.mirror);
        return list;
    }

    public void addMirror(Mirror m) {
        // A mirror added this way carries only the "main" component, unlike the defaults' three.
        repositories.add(new Repository(m.name, m, "stable", new String[]{"main"}, arch));
    }

    public void removeMirror(String name) {
        // Drops every repository with that name, not just the first.
        repositories.removeIf(r -> r.name.equals(name));
    }

    // ── Query ──

    public boolean isInstalled(String name) {
        // Reads only the in-memory map, which reflects the status file after bootstrap and each
        // later install or removal.
        return installed.containsKey(name);
    }

    public PackageInfo getInstalled(String name) {
        return installed.get(name);
    }

    public List<PackageInfo> installedPackages() {
        return new ArrayList<>(installed.values());
    }

    public List<PackageInfo> availablePackages() {
        return new ArrayList<>(available.values());
    }

    /**
     * The installed entry wins, so for an installed package this returns its recorded version, not
     * a newer indexed one.
     */
    public PackageInfo findPackage(String name) {
        PackageInfo pi = installed.get(name);
        if (pi != null) return pi;
        return available.get(name);
    }

    /**
     * Case-insensitive substring match over name and description of indexed packages only; an
     * empty term matches every indexed package.
     */
    public List<PackageInfo> search(String term) {
        List<PackageInfo> result = new ArrayList<>();
        for (PackageInfo pi : available.values()) {
            if (pi.name.toLowerCase(Locale.US).contains(term.toLowerCase(Locale.US)) ||
                    (pi.description != null && pi.description.toLowerCase(Locale.US).contains(term.toLowerCase(Locale.US)))) {
                result.add(pi);
            }
        }
        return result;
    }

    // ── Update ──

    public void updateIndex() {
        // Repositories are fetched one after another; a fetch that fails yields an empty string,
        // that repository is skipped and the update still reports success.
        exec.submit(() -> {
            setState(State.FETCHING);
            try {
                for (Repository repo : repositories) {
                    postProgress("Fetching " + repo.name + " index...", -1);
                    String content = fetchText(repo.packagesUrl());
                    if (!content.isEmpty()) {
                        repo.parsePackages(content);
                        // lastUpdate moves only for a repository whose index came back non-empty.
                        repo.lastUpdate = System.currentTimeMillis();
                        for (PackageInfo pi : repo.packages) {
                            // A fresh entry keeps the installed mark of the package it replaces.
                            pi.installed = isInstalled(pi.name);
                            available.put(pi.name, pi);
                        }
                    }
                }
                // Rewrites the installed status, which the mark refresh above does not change.
                saveStatus();
                setState(State.IDLE);
                postComplete("Index updated", true);
            } catch (Exception e) {
                Logger.e("PackageManager", "update", e);
                setState(State.ERROR);
                postComplete("Update failed: " + e.getMessage(), false);
            }
        });
    }

    // ── Install ──

    public void install(String... packages) {
        // Every requested name is resolved before anything is downloaded, so one missing
        // dependency aborts the whole request with nothing installed.
        exec.submit(() -> {
            setState(State.FETCHING);
            try {
                List<String> toInstall = new ArrayList<>();
                for (String pkg : packages) {
                    DependencyResolver.Resolution res = resolver.resolve(pkg);
                    if (!res.missing.isEmpty()) {
                        postComplete("Missing: " + String.join(", ", res.missing), false);
                        setState(State.ERROR);
                        return;
                    }
                    toInstall.addAll(res.toInstall);
                }
                // Dedupe and order
                Set<String> ordered = new LinkedHashSet<>(toInstall);
                // The LinkedHashSet keeps the first occurrence of each name shared between
                // resolutions; the resolver then fixes the final order, presumably placing
                // dependencies ahead of what needs them.
                List<String> ordList = new ArrayList<>(ordered);
                ordList = resolver.topologicalOrder(ordList);

                for (String name : ordList) {
                    // Each package is saved as installed as soon as it finishes, so an exception
                    // midway leaves the earlier ones installed and recorded.
                    installOne(name, false);
                }
                setState(State.IDLE);
                // The message names only what was asked for, not the dependencies pulled in.
                postComplete("Installed " + String.join(" ", packages), true);
            } catch (Exception e) {
                Logger.e("PackageManager", "install", e);
                setState(State.ERROR);
                postComplete("Install failed: " + e.getMessage(), false);
            }
        });
    }

    /**
     * An install skips what is installed; an upgrade takes the available (newer) entry and leaves
     * held packages alone.
     */
    private void installOne(String name, boolean upgrade) throws IOException {
        // An upgrade needs an indexed entry; an install accepts either map, though an installed
        // hit then stops at the check below.
        PackageInfo pi = upgrade ? available.get(name) : findPackage(name);
        if (pi == null) throw new IOException("package not found: " + name);
        if (upgrade && held.contains(name)) {
            postProgress(name + " is held", -1);
            return;
        }
        if (!upgrade && isInstalled(name)) {
            postProgress(name + " already installed", -1);
            return;
        }
        // Steps run download, hash check, unpack, script, record; if unpacking or the script
        // throws, files may already be in the prefix while the package stays unrecorded.
        setState(State.DOWNLOADING);
        File deb = downloadPackage(pi);
        // Verify signature if enabled
        if (prefs.isVerifySigs()) {
            if (!verifySignature(deb, pi)) throw new IOException("signature verification failed for " + name);
        }
        setState(State.INSTALLING);
        postProgress("Installing " + name + "...", 50);
        extractDeb(deb, pi);
        runPostInstall(pi);
        // The stored object is the one found above, often the same instance held in available, so
        // its marks are seen from both maps.
        installed.put(name, pi);
        pi.installed = true;
        pi.installedVersion = pi.version;
        saveStatus();
        postProgress(name + " " + pi.version + " installed", 100);
    }

    private File downloadPackage(PackageInfo pi) throws IOException {
        // Cache name is the index filename or name_version.deb, e.g. name "foo", version "1.2"
        // gives foo_1.2.deb.
        File dest = new File(cacheDir, pi.filename != null ? pi.filename : pi.name + "_" + pi.version + ".deb");
        // The cached file is reused only when a SHA-256 is known and matches; otherwise it is
        // fetched again and overwritten.
        if (dest.exists() && pi.sha256 != null) {
            String hash = HashUtils.sha256File(dest);
            if (hash.equalsIgnoreCase(pi.sha256)) {
                postProgress(pi.name + " cached", 100);
                return dest;
            }
        }
        postProgress("Downloading " + pi.name + "...", 0);
        Mirror mirror = pickMirror();
        String url = mirror.downloadUrl(pi.filename != null ? pi.filename : pi.name + "_" + pi.version + ".deb");

        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // The preference is taken as seconds and multiplied to milliseconds, e.g. 30 becomes
        // 30000.
        conn.setConnectTimeout(prefs.getNetTimeout() * 1000);
        conn.setReadTimeout(prefs.getNetTimeout() * 1000);
        conn.setRequestProperty("User-Agent", "jolz/1.0 (Linux; Android)");
        // -1 when the server sends no length; then no percentages are posted during the copy.
        int total = conn.getContentLength();
        // HttpURLConnection throws from getInputStream on an HTTP error status, and because the
        // input opens first the cache file is not truncated in that case.
        try (InputStream in = conn.getInputStream();
             OutputStream out = new FileOutputStream(dest)) {
            byte[] buf = new byte[8192];
            int read;
            long done = 0;
            while ((read = in.read(buf)) > 0) {
                out.write(buf, 0, read);
                done += read;
                // Long arithmetic keeps large sizes from overflowing, e.g. 4096 of 8192 bytes
                // gives 50.
                if (total > 0) postProgress("Downloading " + pi.name + "...", (int) (done * 100 / total));
            }
        } finally {
            conn.disconnect();
        }
        return dest;
    }

    private Mirror pickMirror() {
        // The mirror chosen with `pkg mirror select`, else the first repository's mirror
        String selected = prefs.getActiveMirror();
        // With no active mirror set, at least one repository must exist, or get(0) throws
        // IndexOutOfBoundsException and the caller reports a failure.
        return selected.isEmpty() ? repositories.get(0).mirror : new Mirror(selected, "selected");
    }

    private boolean verifySignature(File deb, PackageInfo pi) {
        // Only the SHA-256 is checked; a package with none fails
        if (pi.sha256 == null) return false;
        // Hashes the file that downloadPackage returned, so a fresh download whose hash differs
        // from the index is rejected before unpacking.
        String hash = HashUtils.sha256File(deb);
        return hash.equalsIgnoreCase(pi.sha256);
    }

    private void extractDeb(File deb, PackageInfo pi) throws IOException {
        // Gunzips the package into a staging data.tar, extracts its entries into the prefix and
        // keeps their paths as the package's list
        File staging = new File(cacheDir, pi.name + "_extract");
        // Clearing staging first keeps a data.tar from an earlier attempt from being reused.
        if (staging.exists()) FileUtils.deleteRecursive(staging);
        staging.mkdirs();
        if (!ZipUtils.gunzip(deb, new File(staging, "data.tar"))) {
            throw new IOException("extraction failed for " + pi.name);
        }
        File info = new File(usrDir, "var/lib/jolz/info/" + pi.name);
        if (!info.exists()) info.mkdirs();
        // tar's verbose output names each extracted path relative to the prefix, and with errors
        // merged in that text becomes the package's list, which remove later walks to delete
        // files.
        FileUtils.writeText(new File(info, "list"), run(new ProcessBuilder("/system/bin/tar",
                "-xvf", new File(staging, "data.tar").getAbsolutePath(), "-C",
                usrDir.getAbsolutePath()), "extraction failed for " + pi.name));
    }

    private void runPostInstall(PackageInfo pi) throws IOException {
        // Looked up where unpacking into the prefix puts an archive's
        // var/lib/jolz/info/<name>/postinst entry.
        File postinst = new File(usrDir, "var/lib/jolz/info/" + pi.name + "/postinst");
        if (!postinst.exists()) return;
        ProcessBuilder pb = new ProcessBuilder("/system/bin/sh", postinst.getAbsolutePath());
        pb.environment().put("JOLZ_PREFIX", usrDir.getAbsolutePath());
        pb.environment().put("JOLZ_PKG", pi.name);
        // A non-zero exit throws, which aborts installOne before the package is recorded.
        run(pb, "post-install failed for " + pi.name);
    }

    /** Runs pb, errors merged into its output, read to the end; throws failure on exit not 0. */
    private static String run(ProcessBuilder pb, String failure) throws IOException {
        // Output is drained fully before waitFor so a child writing more than the pipe holds
        // cannot block forever.
        Process p = pb.redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = p.getInputStream()) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            if (p.waitFor() == 0) return out.toString("UTF-8");
        } catch (InterruptedException e) {
            // An interrupted wait restores the interrupt flag and falls through to the same
            // failure exception.
            Thread.currentThread().interrupt();
        }
        throw new IOException(failure);
    }

    // ── Remove ──

    public void remove(String... packages) {
        // Per package: pre-remove script, delete listed files, delete the metadata directory,
        // unmark, save; names not installed are skipped with a message.
        exec.submit(() -> {
            setState(State.REMOVING);
            try {
                for (String name : packages) {
                    if (!isInstalled(name)) {
                        postProgress(name + " not installed", -1);
                        continue;
                    }
                    // Script failures are swallowed inside runPreRemove, so they never stop
                    // removal.
                    runPreRemove(installed.get(name));
                    for (String f : listFiles(name)) {
                        // Directories are kept because prefix directories such as bin are shared
                        // with other packages; a package with no list file deletes no files.
                        if (!new File(usrDir, f).isDirectory()) new File(usrDir, f).delete();
                    }
                    FileUtils.deleteRecursive(new File(usrDir, "var/lib/jolz/info/" + name));
                    // The entry exists because isInstalled was checked just above and only the
                    // worker removes entries.
                    installed.remove(name).installed = false;
                    // The index's entry, when it is another object, loses the mark too.
                    PackageInfo avail = available.get(name);
                    if (avail != null) avail.installed = false;
                    saveStatus();
                    postProgress(name + " removed", 100);
                }
                setState(State.IDLE);
                postComplete("Removed " + String.join(" ", packages), true);
            } catch (Exception e) {
                setState(State.ERROR);
                postComplete("Remove failed: " + e.getMessage(), false);
            }
        });
    }

    /**
     * Null or script-less packages are a no-op, and any failure is ignored.
     */
    private void runPreRemove(PackageInfo pi) {
        if (pi == null) return;
        File prerm = new File(usrDir, "var/lib/jolz/info/" + pi.name + "/prerm");
        if (!prerm.exists()) return;
        try {
            ProcessBuilder pb = new ProcessBuilder("/system/bin/sh", prerm.getAbsolutePath());
            pb.environment().put("JOLZ_PREFIX", usrDir.getAbsolutePath());
            run(pb, "pre-remove failed for " + pi.name);
        } catch (Exception ignored) {
        }
    }

    // ── Upgrade ──

    public void upgrade(String... packages) {
        exec.submit(() -> {
            setState(State.UPGRADING);
            try {
                List<String> toUpgrade;
                // With no names, every installed package whose indexed version compares higher
                // than its installed version is chosen, the same test outdated uses.
                if (packages == null || packages.length == 0) {
                    // upgrade all
                    toUpgrade = new ArrayList<>();
                    for (PackageInfo pi : new ArrayList<>(installed.values())) {
                        PackageInfo avail = available.get(pi.name);
                        if (avail != null && compareVersion(avail.version, pi.installedVersion) > 0) {
                            toUpgrade.add(pi.name);
                        }
                    }
                } else {
                    // Named packages go to installOne regardless of version, so an indexed one is
                    // reinstalled even at the same version, and dependencies are not resolved.
                    toUpgrade = Arrays.asList(packages);
                }
                for (String name : toUpgrade) {
                    // Held names are skipped inside installOne with a progress message rather than
                    // failing the run.
                    installOne(name, true);
                }
                setState(State.IDLE);
                postComplete("Upgrade complete", true);
            } catch (Exception e) {
                setState(State.ERROR);
                postComplete("Upgrade failed: " + e.getMessage(), false);
            }
        });
    }

    // ── Held packages ──

    public void hold(String name) { held.add(name); }
    public void unhold(String name) { held.remove(name); }
    public boolean isHeld(String name) { return held.contains(name); }

    // ── Clean ──

    public void cleanCache() {
        // listFiles gives null if the directory is missing or unreadable; this clears downloaded
        // archives and extraction staging alike.
        File[] files = cacheDir.listFiles();
        if (files == null) return;
        for (File f : files) {
            FileUtils.deleteRecursive(f);
        }
    }

    // ── Outdated ──

    public List<PackageInfo> outdated() {
        List<PackageInfo> result = new ArrayList<>();
        for (PackageInfo pi : installed.values()) {
            PackageInfo avail = available.get(pi.name);
            // Returns the newer indexed entries, not the installed ones.
            if (avail != null && compareVersion(avail.version, pi.installedVersion) > 0) {
                result.add(avail);
            }
        }
        return result;
    }

    public int compareVersion(String newV, String oldV) {
        // Null sorts below any version and two nulls are equal; only the sign of the result is
        // meaningful.
        if (newV == null && oldV == null) return 0;
        if (newV == null) return -1;
        if (oldV == null) return 1;
        // runs of digits compare as numbers (0.10 > 0.9), other characters one by one
        int i = 0, j = 0;
        while (i < newV.length() && j < oldV.length()) {
            // Trace "1.10" vs "1.9": runs 1 and 1 tie, the dots match, then 10 against 9 gives a
            // positive result; BigInteger avoids overflow and "01" equals "1".
            if (Character.isDigit(newV.charAt(i)) && Character.isDigit(oldV.charAt(j))) {
                int si = i, sj = j;
                while (i < newV.length() && Character.isDigit(newV.charAt(i))) i++;
                while (j < oldV.length() && Character.isDigit(oldV.charAt(j))) j++;
                int c = new BigInteger(newV.substring(si, i)).compareTo(new BigInteger(oldV.substring(sj, j)));
                if (c != 0) return c;
            } else if (newV.charAt(i) != oldV.charAt(j)) {
                // Differing non-digit characters, or a digit against a non-digit, compare by char
                // code, e.g. 'b' against 'a' gives 1.
                return newV.charAt(i) - oldV.charAt(j);
            } else {
                i++; j++;
            }
        }
        // When one side runs out, the longer remainder wins, e.g. "1.0" vs "1.0.1" gives 0 minus
        // 2, so -2.
        return (newV.length() - i) - (oldV.length() - j);
    }

    // ── Disk usage ──

    public long totalCacheSize() { return FileUtils.sizeRecursive(cacheDir); }
    /**
     * The cache lives under usr, so this total includes cached downloads and package metadata.
     */
    public long totalInstalledSize() { return FileUtils.sizeRecursive(usrDir); }

    // ── Dependencies ──

    public List<PackageInfo> depends(String name) {
        PackageInfo pi = findPackage(name);
        if (pi == null || pi.depends == null) return new ArrayList<>();
        List<PackageInfo> deps = new ArrayList<>();
        for (String d : pi.depends) {
            // Strips constraints by cutting at the first space or comparison sign, e.g. "foo (>=
            // 1.2)" and "foo>=1.2" both give "foo"; unknown dependencies are left out.
            PackageInfo dep = findPackage(d.split("[\\s<>=]")[0]);
            if (dep != null) deps.add(dep);
        }
        return deps;
    }

    public List<PackageInfo> rdepends(String name) {
        List<PackageInfo> result = new ArrayList<>();
        // Only indexed packages are searched; each dependent is added once thanks to the break.
        for (PackageInfo pi : available.values()) {
            if (pi.depends == null) continue;
            for (String d : pi.depends) {
                if (d.split("[\\s<>=]")[0].equals(name)) {
                    result.add(pi);
                    break;
                }
            }
        }
        return result;
    }

    // ── Info ──

    public String info(String name) {
        PackageInfo pi = findPackage(name);
        if (pi == null) return "Package " + name + " not found";
        return pi.detailLine();
    }

    // ── Files ──

    public List<String> listFiles(String name) {
        // Reads the list written from tar's output at install time; a package without one yields
        // an empty list.
        File info = new File(usrDir, "var/lib/jolz/info/" + name + "/list");
        if (!info.exists()) return new ArrayList<>();
        String content = FileUtils.readText(info);
        return content.isEmpty() ? new ArrayList<>() : StringUtils.splitLines(content);
    }

    // ── Backup/Restore ──

    public void backupTo(File out) {
        try {
            JSONObject json = new JSONObject();
            JSONArray arr = new JSONArray();
            for (PackageInfo pi : installed.values()) {
                // Each entry is name=version, e.g. "foo=1.2"; failures are only logged.
                arr.put(pi.name + "=" + pi.installedVersion);
            }
            json.put("installed", arr);
            json.put("arch", arch);
            json.put("timestamp", System.currentTimeMillis());
            FileUtils.writeText(out, json.toString(2));
        } catch (Exception e) {
            Logger.e("PackageManager", "backup", e);
        }
    }

    /**
     * Versions after "=" are dropped, so restore installs whatever the index offers; install is
     * queued, so this returns before anything is installed.
     */
    public void restoreFrom(File in) {
        try {
            JSONObject json = JsonUtils.parseOrEmpty(FileUtils.readText(in));
            JSONArray arr = json.optJSONArray("installed");
            if (arr == null) return;
            List<String> names = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) {
                // An entry without "=" is taken whole as the package name.
                String[] parts = arr.getString(i).split("=");
                names.add(parts[0]);
            }
            install(names.toArray(new String[0]));
        } catch (Exception e) {
            Logger.e("PackageManager", "restore", e);
        }
    }

    // ── Default config files ──

    private void writeDefaultConfigs() {
        // Write default config files under etc/ if missing
        File bashrc = new File(usrDir, "etc/bash.bashrc");
        // Each file is written only when absent, so edits a user makes survive later bootstraps;
        // inputrc and profile rely on etc existing already.
        if (!bashrc.exists()) {
            FileUtils.ensureDir(bashrc.getParentFile());
            FileUtils.writeText(bashrc, defaultBashrc());
        }
        File inputrc = new File(usrDir, "etc/inputrc");
        if (!inputrc.exists()) {
            FileUtils.writeText(inputrc, defaultInputrc());
        }
        File profile = new File(usrDir, "etc/profile");
        if (!profile.exists()) {
            FileUtils.writeText(profile, defaultProfile());
        }
    }

    // ── Status persistence ──

    private void loadStatus() {
        // Each stored entry becomes an installed PackageInfo whose installedVersion equals the
        // recorded version; an exception midway keeps the entries read so far.
        if (!statusFile.exists()) return;
        try {
            JSONArray arr = JsonUtils.parseArrayOrEmpty(FileUtils.readText(statusFile));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                PackageInfo pi = new PackageInfo(JsonUtils.getStr(o, "name", ""),
                        JsonUtils.getStr(o, "version", ""));
                pi.installed = true;
                pi.installedVersion = pi.version;
                pi.description = JsonUtils.getStr(o, "description", "");
                pi.arch = JsonUtils.getStr(o, "arch", "");
                pi.size = JsonUtils.getLong(o, "size", 0L);
                installed.put(pi.name, pi);
            }
        } catch (Exception e) {
            Logger.e("PackageManager", "loadStatus", e);
        }
    }

    private void saveStatus() {
        try {
            JSONArray arr = new JSONArray();
            for (PackageInfo pi : installed.values()) {
                JSONObject o = new JSONObject();
                o.put("name", pi.name);
                // Writes the installed version when known, falling back to the entry's version,
                // and the device arch when the entry has none.
                o.put("version", pi.installedVersion != null ? pi.installedVersion : pi.version);
                o.put("description", pi.description != null ? pi.description : "");
                o.put("arch", pi.arch != null ? pi.arch : arch);
                o.put("size", pi.size);
                arr.put(o);
            }
            // The whole file is rewritten from the map each call, after every install, removal and
            // index update.
            FileUtils.writeText(statusFile, arr.toString());
        } catch (Exception e) {
            Logger.e("PackageManager", "saveStatus", e);
        }
    }

    // ── Network ──

    private String fetchText(String url) {
        try {
            // An IOException becomes an empty string so one unreachable repository does not abort
            // updateIndex.
            return NetUtils.httpGet(url, prefs.getNetTimeout());
        } catch (IOException e) {
            Logger.w("PackageManager", "fetch " + url + ": " + e.getMessage());
            return "";
        }
    }

    // ── Helpers ──

    private void setState(State s) {
        // Stored before notifying, so a listener calling state() sees the new value.
        this.state = s;
        Listener l = listener;
        if (l != null) l.onStateChanged(s);
    }

    private void postProgress(String msg, int pct) {
        Listener l = listener;
        if (l != null) l.onProgress(msg, pct);
    }

    private void postComplete(String msg, boolean ok) {
        Listener l = listener;
        if (l != null) l.onComplete(msg, ok);
    }

    public State state() { return state; }
    public File prefixDir() { return usrDir; }
    public File cacheDir() { return cacheDir; }
    public File listsDir() { return listsDir; }

    // ── Default configs ──

    private String defaultBashrc() {
        // Bash prompt escapes wrap colour codes in \[ \] so line editing counts the prompt width
        // correctly; pkg and the short aliases route to jolz-pkg.
        return "# orrin x vale\n" +
                "export PS1='\\[\\e[1;32m\\]jolz\\[\\e[0m\\]:\\[\\e[1;34m\\]\\w\\[\\e[0m\\]$ '\n" +
                "alias ll='ls -la'\n" +
                "alias la='ls -A'\n" +
                "alias l='ls -CF'\n" +
                "alias ..='cd ..'\n" +
                "alias ...='cd ../..'\n" +
                "alias grep='grep --color=auto'\n" +
                "alias pkg='jolz-pkg'\n" +
                "alias upgrade='pkg upgrade'\n" +
                "alias update='pkg update'\n" +
                "alias install='pkg install'\n" +
                "alias search='pkg search'\n";
    }

    private String defaultInputrc() {
        // Readline settings; the two bindings map the common xterm Ctrl+Right and Ctrl+Left
        // sequences to word motion.
        return "# orrin x vale\n" +
                "set bell-style none\n" +
                "set completion-ignore-case on\n" +
                "set show-all-if-ambiguous on\n" +
                "set editing-mode emacs\n" +
                "\"\\e[1;5C\": forward-word\n" +
                "\"\\e[1;5D\": backward-word\n";
    }

    private String defaultProfile() {
        // $PREFIX is expanded by the shell from its environment; this file does not set it.
        return "# orrin x vale\n" +
                "export PATH=\"$PREFIX/bin:$PREFIX/sbin:$PATH\"\n" +
                "export TERM=xterm-256color\n" +
                "export LANG=en_US.UTF-8\n" +
                "export EDITOR=vim\n" +
                "export PAGER=less\n";
    }
}

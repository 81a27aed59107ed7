/*
 * Holds one repository's settings and the package list parsed from its Debian-style Packages
 * index. The two URL methods build the index and Release locations from the mirror url,
 * distribution, first component and architecture. parsePackages replaces the list with entries
 * read from index text, tagging each with this repository's name, and find and search then query
 * that list in memory. toJson summarizes the repository, giving the package count rather than the
 * packages.
 */
package com.lorvano.terminal.pkg;

import com.lorvano.terminal.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Metadata for one configured repository (Packages index + release info).
 */
public final class Repository {

    public final String name;
    public final Mirror mirror;
    public final String distribution;
    public final String[] components;
    public final String arch;
    /**
     * Left for callers to set; nothing here writes it, and toJson reports it as is.
     */
    public long lastUpdate;
    public final List<PackageInfo> packages = new ArrayList<>();

    public Repository(String name, Mirror mirror, String distribution, String[] components, String arch) {
        this.name = name;
        this.mirror = mirror;
        this.distribution = distribution;
        this.components = components;
        this.arch = arch;
    }

    public String packagesUrl() {
        // Adds a slash only when the mirror url lacks one, so "U" and "U/" both give
        // U/dists/<distribution>/<component>/binary-<arch>/Packages; only the first component is
        // used.
        return mirror.url + (mirror.url.endsWith("/") ? "" : "/")
                + "dists/" + distribution + "/" + components[0] + "/binary-" + arch + "/Packages";
    }

    public String releaseUrl() {
        return mirror.url + (mirror.url.endsWith("/") ? "" : "/")
                + "dists/" + distribution + "/Release";
    }

    /** Parse a Packages file (Debian-style control entries, RFC822 format). */
    public void parsePackages(String text) {
        // Clearing first makes each parse replace the previous list instead of adding to it.
        packages.clear();
        try (BufferedReader r = new BufferedReader(new StringReader(text))) {
            String line;
            PackageInfo current = null;
            while ((line = r.readLine()) != null) {
                // A blank line ends a stanza; repeated blank lines find current null and add
                // nothing.
                if (line.isEmpty()) {
                    if (current != null) {
                        current.repo = name;
                        packages.add(current);
                    }
                    current = null;
                    continue;
                }
                int colon = line.indexOf(':');
                // Lines without a colon, such as multi-line description continuations, are
                // skipped, so Description keeps only its first line.
                if (colon < 0) continue;
                String key = line.substring(0, colon).trim();
                // Splitting at the first colon keeps later colons in the value, e.g. a Homepage
                // url.
                String value = line.substring(colon + 1).trim();
                if (current == null) current = new PackageInfo();
                applyField(current, key, value);
            }
            // Flushes the last stanza when the text does not end with a blank line.
            if (current != null) {
                current.repo = name;
                packages.add(current);
            }
        } catch (IOException e) {
            // Packages added before the failure stay in the list.
            Logger.e("Repository", "parse", e);
        }
    }

    private void applyField(PackageInfo p, String key, String value) {
        // Keys not listed are ignored, and a repeated key overwrites the earlier value.
        switch (key) {
            case "Package":
                p.name = value;
                break;
            case "Version":
                p.version = value;
                break;
            case "Architecture":
                p.arch = value;
                break;
            case "Maintainer":
                p.maintainer = value;
                break;
            case "Description":
                p.description = value;
                break;
            case "Section":
                p.section = value;
                break;
            case "Priority":
                p.priority = value;
                break;
            case "Homepage":
                p.homepage = value;
                break;
            case "Essential":
                // Only "yes", in any case, counts as true; any other value is false.
                p.essential = "yes".equalsIgnoreCase(value);
                break;
            case "License":
                p.license = value;
                break;
            case "Depends":
                p.depends = splitList(value);
                break;
            case "Conflicts":
                p.conflicts = splitList(value);
                break;
            case "Replaces":
                p.replaces = splitList(value);
                break;
            case "Provides":
                p.provides = splitList(value);
                break;
            case "Recommends":
                p.recommends = splitList(value);
                break;
            case "Suggests":
                p.suggests = splitList(value);
                break;
            case "Size":
                try {
                    p.size = Long.parseLong(value);
                } catch (Exception ignored) {}
                break;
            case "SHA256":
                p.sha256 = value;
                break;
            case "Filename":
                p.filename = value;
                break;
        }
    }

    private String[] splitList(String value) {
        if (value == null || value.isEmpty()) return new String[0];
        // Debian dependency lists: "name (version), name2 | alt"
        String[] parts = value.split("\\s*,\\s*");
        List<String> out = new ArrayList<>();
        for (String p : parts) {
            // strip version constraints for matching
            String name = p.split("\\s+")[0].trim();
            if (!name.isEmpty()) out.add(name);
        }
        return out.toArray(new String[0]);
    }

    public PackageInfo find(String name) {
        // Linear scan returning the first entry with this exact name, or null if none matches.
        for (PackageInfo p : packages) if (p.name.equals(name)) return p;
        return null;
    }

    public List<PackageInfo> search(String query) {
        List<PackageInfo> out = new ArrayList<>();
        // Case-insensitive substring match on name or description; an empty query matches every
        // package.
        String q = query.toLowerCase(Locale.US);
        for (PackageInfo p : packages) {
            if (p.name.toLowerCase(Locale.US).contains(q)
                    || (p.description != null && p.description.toLowerCase(Locale.US).contains(q))) {
                out.add(p);
            }
        }
        return out;
    }

    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("name", name);
            o.put("mirror", mirror.url);
            o.put("distribution", distribution);
            o.put("arch", arch);
            o.put("packages", packages.size());
            o.put("lastUpdate", lastUpdate);
        } catch (Exception ignored) {}
        return o;
    }
}

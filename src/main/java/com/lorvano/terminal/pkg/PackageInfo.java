/*
 * Mutable record of one package's metadata fields and its install state, with a dependency-name
 * check and two text formats. Every field is public and may be null. The one-line format prints
 * nulls literally, while the detailed format skips most absent fields.
 */
package com.lorvano.terminal.pkg;

import java.util.Locale;

// parsed package metadata
public final class PackageInfo {
    public String name;
    public String version;
    public String arch;
    public String description;
    public String maintainer;
    public String homepage;
    public String license;
    public String[] depends;
    public String[] conflicts;
    public String[] provides;
    public String[] replaces;
    public String[] recommends;
    public String[] suggests;
    public String section;
    public String priority;
    public long size;
    public String sha256;
    public String filename;
    public boolean installed;
    public String installedVersion;
    public String repo;
    public boolean essential;

    public PackageInfo() {}

    public PackageInfo(String name, String version) {
        this.name = name;
        this.version = version;
    }

    // check if this package needs another
    public boolean hasDependencyOn(String pkgName) {
        if (depends == null) return false;
        for (String dep : depends) {
            // Whole names: "pkg (>= 1.0)" matches "pkg", but "libssl" does not match "lib".
            if (dep.split("[\\s<>=]")[0].equals(pkgName)) return true;
        }
        return false;
    }

    // format for listing
    public String shortLine() {
        // Nulls print as "null": name "curl", version "8.0", arch null and not installed give
        // "curl/8.0 null [available]".
        return String.format(Locale.US, "%s/%s %s [%s]",
                name, version, arch, installed ? "installed" : "available");
    }

    // detailed info
    public String detailLine() {
        StringBuilder sb = new StringBuilder();
        // Name and version are always written, even when null; the later fields appear only when
        // set.
        sb.append("Package: ").append(name).append('\n');
        sb.append("Version: ").append(version).append('\n');
        if (arch != null) sb.append("Architecture: ").append(arch).append('\n');
        if (description != null) sb.append("Description: ").append(description).append('\n');
        if (maintainer != null) sb.append("Maintainer: ").append(maintainer).append('\n');
        if (homepage != null) sb.append("Homepage: ").append(homepage).append('\n');
        if (license != null) sb.append("License: ").append(license).append('\n');
        if (section != null) sb.append("Section: ").append(section).append('\n');
        if (priority != null) sb.append("Priority: ").append(priority).append('\n');
        // A size of zero or below is treated as unknown and omitted.
        if (size > 0) sb.append("Size: ").append(size).append(" bytes\n");
        if (depends != null && depends.length > 0)
            sb.append("Depends: ").append(String.join(", ", depends)).append('\n');
        if (conflicts != null && conflicts.length > 0)
            sb.append("Conflicts: ").append(String.join(", ", conflicts)).append('\n');
        if (repo != null) sb.append("Repository: ").append(repo).append('\n');
        return sb.toString();
    }
}

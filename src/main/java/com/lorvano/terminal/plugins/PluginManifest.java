/*
 * Mutable holder for one plugin.json, filled field by field by PluginManager.parseManifest and
 * written back by saveManifest.
 */
package com.lorvano.terminal.plugins;

import java.util.ArrayList;
import java.util.List;

/**
 * Plugin metadata.
 */
public final class PluginManifest {
    public String id;
    public String name;
    public String version;
    public String author;
    public String description;
    public String type;
    public String mainClass;
    public String minApi;
    public String targetApi;
    public String homepage;
    public String license;
    /**
     * Defaults to true, matching parseManifest's default when the key is absent.
     */
    public boolean enabled = true;
    public List<String> permissions = new ArrayList<>();
    public List<String> provides = new ArrayList<>();
    public List<String> requires = new ArrayList<>();

    public boolean hasPermission(String p) {
        return permissions.contains(p);
    }

    public void addPermission(String p) {
        // Keeps the list free of duplicates, e.g. adding "shell" twice stores it once; comparison
        // is exact, so "SHELL" and "shell" are both kept.
        if (!permissions.contains(p)) permissions.add(p);
    }

    public boolean requiresAll(List<String> ids) {
        for (String id : ids) if (!requires.contains(id)) return false;
        return true;
    }

    public String summary() {
        return name + " v" + version + " (" + type + ")";
    }
}

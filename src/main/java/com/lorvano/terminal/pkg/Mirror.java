/*
 * Describes one package repository server and builds repository URLs under its base address, using
 * a dists/…/Packages index path and a pool/main download path. Priority, ping and sync times and
 * the enabled flag stay mutable for callers. defaults() builds a new list on each call, with four
 * official entries and one unofficial one.
 */
package com.lorvano.terminal.pkg;

import java.util.ArrayList;
import java.util.List;

// mirror server configuration
public final class Mirror {
    public final String url;
    public final String name;
    public final String country;
    public final boolean official;
    public int priority = 50;
    public long lastPing = 0;
    public long lastSync = 0;
    public boolean enabled = true;

    public Mirror(String url, String name) {
        this.url = url;
        this.name = name;
        this.country = "";
        this.official = false;
    }

    public Mirror(String url, String name, String country, boolean official) {
        this.url = url;
        this.name = name;
        this.country = country;
        this.official = official;
    }

    // package repository urls
    public String packagesUrl() {
        // A slash is added only when the base lacks one, so a base ending in "/eu" gives
        // "/eu/dists/stable/main/binary-all/Packages".
        return url + (url.endsWith("/") ? "" : "/") + "dists/stable/main/binary-" + arch() + "/Packages";
    }

    public String downloadUrl(String packageFilename) {
        // The filename is appended as is, so a filename that includes subdirectories lands beneath
        // pool/main.
        return url + (url.endsWith("/") ? "" : "/") + "pool/main/" + packageFilename;
    }

    public String arch() {
        // we use 'all' for universal packages
        return "all";
    }

    // default mirror list
    public static List<Mirror> defaults() {
        List<Mirror> list = new ArrayList<>();
        list.add(new Mirror("https://packages.jolz.example", "jolz-main", "CDN", true));
        list.add(new Mirror("https://packages.jolz.example/asia", "jolz-asia", "Asia", true));
        list.add(new Mirror("https://packages.jolz.example/eu", "jolz-eu", "Europe", true));
        list.add(new Mirror("https://packages.jolz.example/us", "jolz-us", "USA", true));
        list.add(new Mirror("https://mirrors.nightowl.example/jolz", "nightowl-mirror", "CDN", false));
        return list;
    }

    @Override public String toString() {
        return name + " (" + url + ")";
    }
}

/*
 * Holds the manifest given at construction and the PluginApi passed to onLoad, clearing it again
 * in onUnload; enable and disable do nothing, and subclasses still supply typeId.
 */
package com.lorvano.terminal.plugins;

/**
 * Convenience base.
 */
public abstract class BasePlugin implements Plugin {

    protected PluginApi api;
    protected PluginManifest manifest;

    public BasePlugin(PluginManifest manifest) {
        this.manifest = manifest;
    }

    @Override
    public void onLoad(PluginApi api) { this.api = api; }

    @Override
    public void onUnload() { this.api = null; }

    @Override
    public PluginManifest manifest() { return manifest; }

    @Override
    public void onDisable() {}

    @Override
    public void onEnable() {}
}

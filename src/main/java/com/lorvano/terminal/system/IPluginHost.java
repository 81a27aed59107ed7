package com.lorvano.terminal.system;

/**
 * Plugin host operations backed by the PluginManager.
 */
public interface IPluginHost {
    /**
     * Returns installed plugins as a JSON array string.
     */
    String listPlugins();
    /**
     * Arguments go in and the result comes back as JSON strings.
     */
    String executePlugin(String id, String command, String argsJson);
    void registerCallback(IPluginHostCallback cb);
    void unregisterCallback(IPluginHostCallback cb);
}

/*
 * Receives a plugin id with a JSON payload string.
 */
package com.lorvano.terminal.system;

public interface IPluginHostCallback {
    void onPluginEvent(String id, String payloadJson);
}

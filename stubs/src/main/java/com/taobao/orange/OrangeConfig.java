/*
 * Stand-in for the remote-config client and its config server; not the real client. It keeps each
 * namespace's configs in memory, and push() stands for the server sending new configs.
 */
package com.taobao.orange;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrangeConfig {

    private static final OrangeConfig INSTANCE = new OrangeConfig();

    private final Map<String, Map<String, String>> mConfigs = new HashMap<>();
    private final Map<String, List<OConfigListener>> mListeners = new HashMap<>();

    private OrangeConfig() {
    }

    public static OrangeConfig getInstance() {
        return INSTANCE;
    }

    /**
     * A copy of the namespace's configs, or null when none has arrived.
     */
    public synchronized Map<String, String> getConfigs(String namespace) {
        Map<String, String> configs = mConfigs.get(namespace);
        return configs == null ? null : new HashMap<>(configs);
    }

    public synchronized void registerListener(String[] namespaces, OConfigListener listener, boolean append) {
        for (String namespace : namespaces) {
            List<OConfigListener> listeners = mListeners.get(namespace);
            if (listeners == null) {
                listeners = new ArrayList<>();
                mListeners.put(namespace, listeners);
            }
            listeners.add(listener);
        }
    }

    /**
     * Stands for the server's push: stores the namespace's new configs, then tells the listeners
     * registered for that namespace.
     */
    public void push(String namespace, Map<String, String> configs) {
        List<OConfigListener> listeners;
        synchronized (this) {
            mConfigs.put(namespace, new HashMap<>(configs));
            List<OConfigListener> registered = mListeners.get(namespace);
            listeners = registered == null ? new ArrayList<OConfigListener>() : new ArrayList<>(registered);
        }
        for (OConfigListener listener : listeners) {
            listener.onConfigUpdate(namespace, new HashMap<>(configs));
        }
    }
}

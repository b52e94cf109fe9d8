/*
 * Stand-in for the remote-config client's listener type; not the real client.
 */
package com.taobao.orange;

import java.util.Map;

/**
 * Told when a namespace it was registered for receives new configs.
 */
public interface OConfigListener {
    void onConfigUpdate(String group, Map<String, String> config);
}

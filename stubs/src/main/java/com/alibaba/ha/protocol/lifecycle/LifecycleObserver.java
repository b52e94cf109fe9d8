/*
 * Stand-in for the host's lifecycle protocol type; not the real protocol.
 */
package com.alibaba.ha.protocol.lifecycle;

import android.app.Activity;

/**
 * Told by the host when the app comes to the foreground or goes to the background.
 */
public interface LifecycleObserver {
    void onBackground(Activity activity);

    void onForeground(Activity activity);
}

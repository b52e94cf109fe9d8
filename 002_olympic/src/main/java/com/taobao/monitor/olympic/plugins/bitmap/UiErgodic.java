/*
 * Walks a view tree from the given root view.
 */
package com.taobao.monitor.olympic.plugins.bitmap;

import android.view.View;

public interface UiErgodic {
    void ergodic(View view);
}

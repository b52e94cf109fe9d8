/*
 * Callback applied to each view visited by a tree walk.
 */
package com.taobao.monitor.olympic.plugins.bitmap;

import android.view.View;

public interface UiAnalyzer {
    void analysis(View view);
}

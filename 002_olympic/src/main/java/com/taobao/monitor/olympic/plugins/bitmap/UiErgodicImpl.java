/*
 * Walks a view tree depth-first, parent before children, and passes every view to the given
 * UiAnalyzer. The walk starts from the android content container when it exists under the root,
 * and from the root itself otherwise.
 */
package com.taobao.monitor.olympic.plugins.bitmap;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

import com.taobao.monitor.olympic.common.Global;
import com.taobao.monitor.olympic.logger.Logger;

public class UiErgodicImpl implements UiErgodic {
    private final UiAnalyzer uiAnalyzer;

    public UiErgodicImpl(UiAnalyzer uiAnalyzer) {
        this.uiAnalyzer = uiAnalyzer;
    }

    @Override
    public void ergodic(View root) {
        View worker = null;
        // Starting at the content view skips decor views outside the content area; -1 means the id
        // lookup threw.
        if (ID.CONTENT_ID != -1) {
            worker = root.findViewById(ID.CONTENT_ID);
        }
        if (worker == null){
            worker = root;
        }
        innerErgodic(worker);
    }

    private void innerErgodic(View child) {
        uiAnalyzer.analysis(child);
        if (child instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) child;
            int count = viewGroup.getChildCount();
            for (int i = 0; i < count; i++) {
                View childView = viewGroup.getChildAt(i);
                // A null child ends the loop for all remaining siblings, not just that one.
                if (childView == null) {
                    break;
                }
                innerErgodic(childView);
            }
        }
    }

    private static class ID {
        /**
         * Resolved once, when ID is first used, from the global context's resources; it stays -1
         * if the lookup throws.
         */
        private final static int CONTENT_ID;

        static {
            Resources resources = Global.instance().context().getResources();
            int temp = -1;
            try {
                temp = resources.getIdentifier("content", "id", "android");
            } catch (Throwable e) {
                Logger.printThrowable(e);
            } finally {
                CONTENT_ID = temp;
            }
        }
    }

}

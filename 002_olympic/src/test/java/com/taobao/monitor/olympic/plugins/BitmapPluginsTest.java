package com.taobao.monitor.olympic.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.taobao.monitor.olympic.OlympicPerformanceCompat;
import com.taobao.monitor.olympic.ViolationError;
import com.taobao.monitor.olympic.ViolationRecorder;
import com.taobao.monitor.olympic.plugins.bitmap.OverBitmapViolation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BitmapPluginsTest {

    /**
     * Three 100x100 image views: a shown one with a 2000x2000 bitmap, a shown one with a bitmap
     * that fits, and a hidden one with a bitmap that fits.
     */
    public static class ImageActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout root = new FrameLayout(this);
            // At ARGB_8888 a 2000x2000 bitmap takes 2000*2000*4 = 16,000,000 bytes, drawn into a
            // 100x100 view.
            root.addView(imageView(2000, View.VISIBLE), new FrameLayout.LayoutParams(100, 100));
            root.addView(imageView(100, View.VISIBLE), new FrameLayout.LayoutParams(100, 100));
            root.addView(imageView(100, View.GONE), new FrameLayout.LayoutParams(100, 100));
            setContentView(root);
        }

        private ImageView imageView(int bitmapSize, int visibility) {
            ImageView view = new ImageView(this);
            // Each view gets its own square bitmap of bitmapSize pixels on each side.
            view.setImageBitmap(Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888));
            view.setVisibility(visibility);
            return view;
        }
    }

    @Test
    public void overSizeBitmapIsReportedOnPauseWithTheViewSize() {
        ViolationRecorder recorder = ViolationRecorder.reset();
        OlympicPerformanceCompat.setPerformancePolicy(
                new OlympicPerformanceCompat.Policy.Builder().detectOverBitmap().build());

        // setup runs create, start and resume. The check runs only on the pause that follows.
        Robolectric.buildActivity(ImageActivity.class).setup().pause();

        List<ViolationError> errors = recorder.ofType("HA_BIG_BITMAP");
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).getThrowable() instanceof OverBitmapViolation);
        String info = errors.get(0).getThrowable().getMessage();
        assertTrue(info, info.contains("ViewSize=100*100") && info.contains("ImageSize=2000*2000"));
    }

    @Test
    public void bitmapHeldByAViewThatIsNotShownIsReported() {
        ViolationRecorder recorder = ViolationRecorder.reset();
        OlympicPerformanceCompat.setPerformancePolicy(
                new OlympicPerformanceCompat.Policy.Builder().detectHoldBitmap().build());

        Robolectric.buildActivity(ImageActivity.class).setup().pause();

        List<ViolationError> errors = recorder.ofType("HA_BIG_BITMAP");
        assertEquals(1, errors.size());
        assertEquals(ImageActivity.class.getName(), errors.get(0).getMessage());
        // The hidden view is the third child of its parent.
        assertEquals(2, errors.get(0).getThrowable().getStackTrace()[0].getLineNumber());
    }
}

/*
 * Flags images that take far more memory than the view showing them. For each view from the tree
 * walker, analysis checks the background and, for an ImageView, also the src. checkDrawable
 * returns a map of sizes only when both the KB limit and the area ratio are exceeded. createError
 * turns that map into an HA_BIG_BITMAP ViolationError sent to OlympicPerformanceMode.onOverBitmap.
 * The static helpers hasBitmap, getRealDrawable, viewId and view2Stack are also used by the holder
 * plugin.
 */
package com.taobao.monitor.olympic.plugins.bitmap;

import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

import com.taobao.monitor.olympic.OlympicPerformanceMode;
import com.taobao.monitor.olympic.ViolationError;
import com.taobao.monitor.olympic.common.Switcher;
import com.taobao.monitor.olympic.common.ViolationType;
import com.taobao.monitor.olympic.logger.Logger;
import com.taobao.monitor.olympic.utils.ObjectInvoker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class OverBitmapAnalyzer implements UiAnalyzer {
    private final String mPageName;
    /**
     * Page name and URL only label reports; createError trims the URL with WebPathUtils.
     */
    private final String mPageUrl;
    /**
     * 每个点为4bytes,实际宽高的点数对比和控件分布的点数，不应大于1.5
     */
    private static final double IMG_SIZE_THRESHOLD = 2.25;

    public OverBitmapAnalyzer(String pageName,String pageUrl) {
        mPageName = pageName;
        mPageUrl = pageUrl;
    }

    @Override
    public void analysis(View view) {
        innerAnalysis(view);
    }

    private void innerAnalysis(View view) {
        //background
        final Drawable background = getRealDrawable(view.getBackground());
        // Background and src are checked independently, so one ImageView can produce two reports.
        if (background != null) {
            Map<String, String> hashMap = checkDrawable(view, background);
            if (null != hashMap) {
                HashMap<String, String> infoMap = new HashMap<>(hashMap);
                infoMap.put("type", "background");
                infoMap.put("viewId", viewId(view));
                OlympicPerformanceMode.onOverBitmap(createError(view, infoMap));
            }
        }
        //src
        if (view instanceof ImageView) {
            ImageView imageView = (ImageView) view;
            Drawable drawable = getRealDrawable(imageView.getDrawable());
            if (drawable != null) {
                Map<String, String> hashMap = checkDrawable(view, drawable);
                if (null != hashMap) {
                    HashMap<String, String> infoMap = new HashMap<>(hashMap);
                    infoMap.put("type", "image");
                    infoMap.put("viewId", viewId(view));
                    // src is only added for image reports; it is empty when neither a loader URL
                    // nor a resource name is found.
                    infoMap.put("src", imageUrl(imageView));
                    OlympicPerformanceMode.onOverBitmap(createError(view, infoMap));
                }
            }
        }

    }

    private Map<String, String> checkDrawable(View view, Drawable drawable) {
        // Drawables without a bitmap, and null, are never reported.
        if (!hasBitmap(drawable)) {
            return null;
        }
        //控件大小
        int width = view.getMeasuredWidth();
        int height = view.getMeasuredHeight();
        //图片实际大小
        int bitmapWidth = drawable.getIntrinsicWidth();
        int bitmapHeight = drawable.getIntrinsicHeight();
        //图片分布的点数
        int bitmapSize = bitmapWidth * bitmapHeight;
        //KB,规定报错的阈值
        int bitmapSizeKB = bitmapSize * 4 / 1024;
        // Both tests must hold. Example: a 1080*1920 bitmap is 2073600 pixels, or 8100 KB. In a
        // 200*200 view the area limit is 90000, so it is reported.
        if (bitmapSizeKB >= Switcher.value("BitmapSize", 512)//阈值KB
            && bitmapSize > width * height * IMG_SIZE_THRESHOLD) {


            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("Drawable", drawable.getClass().getSimpleName());
            hashMap.put("ViewSize", width + "*" + height);
            hashMap.put("ImageSize", bitmapWidth + "*" + bitmapHeight + "=" + bitmapSizeKB + "KB");
            return hashMap;
        }
        return null;
    }

    /**
     * Returns false for null because instanceof is false for null, and callers rely on this
     * instead of null checks.
     */
    static boolean hasBitmap(Drawable drawable) {
        /**
         * AnimatedImageDrawable 仅在 9.0 之后可用
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return (drawable instanceof BitmapDrawable
                || drawable instanceof NinePatchDrawable
                || drawable instanceof AnimationDrawable
                || drawable instanceof AnimatedImageDrawable);
        } else {
            return (drawable instanceof BitmapDrawable
                || drawable instanceof NinePatchDrawable
                || drawable instanceof AnimationDrawable);
        }

    }


    /**
     * Tries the image loader's URL first and falls back to the resource name. Each step catches
     * its own failure, so the fallback still runs when the reflective call fails.
     */
    private String imageUrl(ImageView imageView) {
        String imageUrl = "";
        ObjectInvoker imageInvoker = ObjectInvoker.wrap(imageView);
        try {
            if (isTaoImageView(imageView)) {
                imageUrl = imageInvoker.invoke("getImageUrl").toObject();
                // A scheme-relative URL starting with // gets http: prepended.
                if (imageUrl != null && imageUrl.startsWith("//")) {
                    imageUrl = HTTP_PREFIX + imageUrl;
                }
            }
        } catch (Exception e) {
            Logger.throwException(e);
        }
        try {
            if (TextUtils.isEmpty(imageUrl)) {
                // Reads ImageView's mResource field by reflection; only ids above 0xffff are
                // resolved, so 0 (no resource set) is skipped.
                int resource = imageInvoker.get("mResource").toObject();
                if (RES_ID < resource) {
                    try {
                        //the drawable may has offectd by user who cause this expection
                        imageUrl = imageView.getResources().getResourceName(resource);
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            Logger.throwException(e);
        }
        return imageUrl;
    }

    /**
     * Ids at or below this value, such as 0 or View.NO_ID (-1), are not treated as resource ids.
     */
    private final static int RES_ID = 0xffff;

    /**
     * Returns the resource name in package:type/entry form for ids above 0xffff. For any other id,
     * or when the lookup fails, it returns NoResId.
     */
    static String viewId(View view) {

        final int viewId = view.getId();

        if (RES_ID < viewId) {
            try {
                return view.getResources().getResourceName(viewId);

            } catch (Exception e) {
                e.getStackTrace();
            }
        }

        return "NoResId";
    }

    /**
     * Unwraps one layer of DrawableWrapper on API 23 and later, where that class exists; null
     * passes through unchanged.
     */
    static Drawable getRealDrawable(Drawable drawable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (drawable instanceof DrawableWrapper) {
                drawable = ((DrawableWrapper) drawable).getDrawable();
            }
        }
        return drawable;
    }

    private static final String HTTP_PREFIX = "http:";

    /**
     * Climbs the class hierarchy until ImageView or Object and matches simple names only, so
     * subclasses of either named view also match.
     */
    private boolean isTaoImageView(ImageView imageView) {
        Class<?> clazz = imageView.getClass();
        while (clazz != Object.class && clazz != ImageView.class) {
            String className = clazz.getSimpleName();
            if ("TUrlImageView".equals(className) ||
                "LoadableImageView".equals(className)) {
                return true;
            }
            clazz = clazz.getSuperclass();
        }
        return false;
    }


    /**
     * The attribute map's toString becomes the violation text. The builder message adds the page
     * name, the trimmed URL and the view id.
     */
    private ViolationError createError(View view, Map<String, String> attributes) {
        OverBitmapViolation violation = new OverBitmapViolation(attributes.toString());
        violation.setStackTrace(view2Stack(view));
        ViolationError.Builder builder = new ViolationError.Builder(ViolationType.HA_BIG_BITMAP);
        // getUrlPath returns null for a null page URL, which concatenates as the text null.
        builder.setMessage("图片内存远超控件实际大小"+mPageName+", url:"+ WebPathUtils.getUrlPath(mPageUrl)+"viewId:"+attributes.get("viewId"));
        builder.setThrowable(violation);
        builder.setExceptionMessage(mPageName + "_viewId:" + attributes.get("viewId"));
        return builder.build();
    }

    /**
     * Encodes the view's position as stack frames, one per ancestor ViewGroup, nearest first. Each
     * frame uses the ancestor's class as the class name and the child's index in it as the line
     * number. For example, a view at index 2 of a LinearLayout gives
     * LinearLayout.view(SubIndex:2). The loop stops at the first parent that is not a ViewGroup,
     * such as the window root, or null when the view is detached.
     */
    static StackTraceElement[] view2Stack(View target) {
        ArrayList<StackTraceElement> stackTraceElements = new ArrayList<>();
        ViewParent viewParent = target.getParent();
        while (viewParent instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) viewParent;
            StackTraceElement stackTraceElement = new StackTraceElement(
                parent.getClass().getSimpleName(),
                "view",
                "SubIndex",
                parent.indexOfChild(target));

            stackTraceElements.add(stackTraceElement);
            // Climbs one level, so the next frame records this parent's index within its own
            // parent.
            target = parent;
            viewParent = target.getParent();
        }
        return stackTraceElements.toArray(new StackTraceElement[0]);
    }
}

/*
 * Reads the head of the main looper's message queue by reflection and turns it into a string key
 * of hash code plus due time, or an idle marker. The queue is found once, in the static block:
 * directly on API 23 and later, or through the looper's field before that. Any failure turns the
 * proxy off for good, and every later call then returns the idle marker.
 */
package com.taobao.monitor.olympic.plugins.block;

import android.os.Build;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.taobao.monitor.olympic.utils.ObjectInvoker;

class MessageQueueProxy {

    private static ObjectInvoker sMessageQueueInvoker;
    private static boolean sSuccess = false;

    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            sMessageQueueInvoker = ObjectInvoker.wrap(Looper.getMainLooper().getQueue());
            sSuccess = true;
        } else {
            try {
                sMessageQueueInvoker = ObjectInvoker.wrap(Looper.getMainLooper()).get("mQueue");
                sSuccess = true;
            } catch (Exception e) {
                sSuccess = false;
            }
        }
    }

    static Message getCurrentMessage() {
        if (sSuccess) {
            try {
                return sMessageQueueInvoker.get("mMessages").toObject();
            } catch (Exception e) {
                sSuccess = false;
                return null;
            }
        }
        return null;
    }

    static final String NULL_MESSAGE_HASH_CODE = "NULL_MESSAGE_HASH_CODE";

    /**
     * 生成Message的hashcode
     * <p>
     * Message的hashcode：采用hashcode+when的方式
     * <p>
     * 如果链表mMessage为空，则说明当前MainLooper处于闲置状态，直接返回NULL_MESSAGE_HASH_CODE即可
     */
    static String messageHashCode() {
        Message currentMessage = MessageQueueProxy.getCurrentMessage();
        long currentTime = SystemClock.uptimeMillis();
        //若Message的执行时间大于当前时间，则说明需要过一段时间后执行，暂不判断为卡顿
        if (null != currentMessage && currentTime > currentMessage.getWhen()) {
            // Example: a head due at 5000 read at uptime 5200 gives its hash code followed by
            // 5000; read at 4800 it gives the idle marker.
            return currentMessage.hashCode() + "" + currentMessage.getWhen();
        }
        return NULL_MESSAGE_HASH_CODE;
    }

}

package com.taobao.monitor.olympic.plugins.bitmap;

public class WebPathUtils {

    public static String getUrlPath(String url) {
        if (url == null) {
            return null;
        }
        //去掉参数
        int i = url.indexOf("?");
        if (i != -1) {
            url = url.substring(0, i);
        }
        //去掉http:或者https:
        if(url.startsWith("https://")){
            url = url.substring("https:".length());
        }
        if(url.startsWith("http://")){
            url = url.substring("http:".length());
        }
        return url;
    }
}

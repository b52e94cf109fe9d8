/*
 * Keeps configuration values in a static map and reads them back as typed values with a default
 * supplied by the caller. update merges in the given entries, overwriting keys that already exist
 * and keeping the others; a null map is ignored. Each value overload returns the stored object if
 * it already has the requested boxed type and parses it if it is a String. It returns the default
 * for a missing key, any other type, or a failed parse, which is logged. The overload is chosen by
 * the static type of def, so value(k, 5) and value(k, 5L) read the same entry differently.
 */
package com.taobao.monitor.olympic.common;

import com.taobao.monitor.olympic.logger.Logger;

import java.util.HashMap;
import java.util.Map;

public class Switcher {
    private static Map<String, Object> sMap = new HashMap<>();

    public static void update(Map<String, Object> map) {
        if (map == null) return;
        sMap.putAll(map);
    }

    /**
     * An Integer 5 returns 5 and the String "12" returns 12. The String "abc" logs a
     * NumberFormatException and returns def, and a Long 5L is neither Integer nor String, so it
     * also returns def.
     */
    public static int value(String key, int def) {
        Object object = sMap.get(key);
        if (object != null) {
            try {
                if (object instanceof Integer) {
                    return  (Integer) object;
                } else if (object instanceof String) {
                    return  Integer.valueOf((String) object);
                }
            } catch (Exception e) {
                Logger.printThrowable(e);
            }
        }
        return def;
    }

    /**
     * Only an exact Long or a String is accepted. An Integer 7 stored here returns def, not 7.
     */
    public static long value(String key, long def) {
        Object object = sMap.get(key);
        if (object != null) {
            try {
                if (object instanceof Long) {
                    return  (Long) object;
                } else if (object instanceof String) {
                    return  Long.valueOf((String) object);
                }
            } catch (Exception e) {
                Logger.printThrowable(e);
            }
        }
        return def;
    }

    /**
     * The String "1.5" gives 1.5, while a Float stored under the key is not a Double and returns
     * def.
     */
    public static double value(String key, double def) {
        Object object = sMap.get(key);
        if (object != null) {
            try {
                if (object instanceof Double) {
                    return  (Double) object;
                } else if (object instanceof String) {
                    return  Double.valueOf((String) object);
                }
            } catch (Exception e) {
                Logger.printThrowable(e);
            }
        }
        return def;
    }

    /**
     * A Double stored under the key is not a Float and returns def; a String such as "0.25" is
     * parsed.
     */
    public static float value(String key, float def) {
        Object object = sMap.get(key);
        if (object != null) {
            try {
                if (object instanceof Float) {
                    return  (Float) object;
                } else if (object instanceof String) {
                    return  Float.valueOf((String) object);
                }
            } catch (Exception e) {
                Logger.printThrowable(e);
            }
        }
        return def;
    }

    /**
     * Only a String is returned as stored; any other type returns def, with no conversion.
     */
    public static String value(String key, String def) {
        Object object = sMap.get(key);
        if (object != null) {
            try {
                if (object instanceof String) {
                    return  (String) object;
                }
            } catch (Exception e) {
                Logger.printThrowable(e);
            }
        }
        return def;
    }

    /**
     * A String is parsed without regard to case, so "TRUE" gives true. Any other text, such as
     * "yes", gives false rather than def.
     */
    public static boolean value(String key, boolean def) {
        Object object = sMap.get(key);
        if (object != null) {
            try {
                if (object instanceof Boolean) {
                    return  (Boolean) object;
                } else if (object instanceof String) {
                    return  Boolean.valueOf((String) object);
                }
            } catch (Exception e) {
                Logger.printThrowable(e);
            }
        }
        return def;
    }
}

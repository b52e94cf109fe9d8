package com.taobao.monitor.olympic.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reflection helper: reads and writes fields and calls methods of one object, or of a class's
 * statics, whatever their visibility. Members are looked up on the class and its superclasses.
 * Every failure is thrown as an unchecked exception.
 */
public class ObjectInvoker {

    private final Object mObject;
    private final Class<?> mClass;

    private ObjectInvoker(Object object, Class<?> cls) {
        this.mObject = object;
        this.mClass = cls;
    }

    /**
     * Wraps an instance; a null one wraps nothing, and only toObject() can be used on it.
     */
    public static ObjectInvoker wrap(Object object) {
        return new ObjectInvoker(object, object == null ? null : object.getClass());
    }

    /**
     * Wraps the static members of a class.
     */
    public static ObjectInvoker wrap(Class<?> cls) {
        return new ObjectInvoker(null, cls);
    }

    public ObjectInvoker get(String name) {
        try {
            return wrap(findField(name).get(mObject));
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public void set(String name, Object value) {
        try {
            findField(name).set(mObject, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public ObjectInvoker invoke(String name, Object... args) {
        try {
            return wrap(findMethod(name, args).invoke(mObject, args));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T toObject() {
        return (T) mObject;
    }

    private Field findField(String name) {
        for (Class<?> cls = mClass; cls != null; cls = cls.getSuperclass()) {
            try {
                Field field = cls.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new RuntimeException(new NoSuchFieldException(name + " in " + mClass));
    }

    private Method findMethod(String name, Object[] args) {
        for (Class<?> cls = mClass; cls != null; cls = cls.getSuperclass()) {
            for (Method method : cls.getDeclaredMethods()) {
                if (method.getName().equals(name) && accepts(method.getParameterTypes(), args)) {
                    method.setAccessible(true);
                    return method;
                }
            }
        }
        throw new RuntimeException(new NoSuchMethodException(name + " in " + mClass));
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            if (args[i] == null) {
                if (types[i].isPrimitive()) {
                    return false;
                }
            } else if (!box(types[i]).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        } else if (type == boolean.class) {
            return Boolean.class;
        } else if (type == int.class) {
            return Integer.class;
        } else if (type == long.class) {
            return Long.class;
        } else if (type == float.class) {
            return Float.class;
        } else if (type == double.class) {
            return Double.class;
        } else if (type == byte.class) {
            return Byte.class;
        } else if (type == short.class) {
            return Short.class;
        }
        return Character.class;
    }
}

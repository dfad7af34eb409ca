/*
 * Calls public methods and reads declared boolean fields by name through reflection, so callers
 * can reach members that may not exist at compile time. The overloads without explicit parameter
 * types derive them from each argument's runtime class and then fall through to the four-argument
 * forms. Those forms do the lookup and swallow every exception, returning null (or false for
 * fields) when the member is missing or the call fails.
 */
package com.melsavio.feedbacklib.phoenixos_sdk;

import java.lang.reflect.Field;

public class ObjectHelper {
    public static Object invokeMethod(Object o, String name) {
        return invokeMethod(o, name, null);
    }

    /**
     * Parameter types come from getClass, so a boxed argument such as Integer is looked up as
     * Integer, not int; pass explicit classes to match primitive parameters.
     */
    public static Object invokeMethod(Object o, String name, Object[] values) {
        if (values == null || values.length == 0) {
            return invokeMethod(o, name, null, null);
        }
        Class<?>[] classes = new Class[values.length];
        for (int i = 0; i < values.length; i++) {
            classes[i] = values[i].getClass();
        }

        return invokeMethod(o, name, classes, values);
    }

    public static Object invokeMethod(Object object, String methodName, Class<?>[] paramsClass, Object[] params) {
        Object retval = null;
        try {
            retval = object.getClass().getMethod(methodName, paramsClass).invoke(object, params);
        } catch (Exception e) {
        }
        return retval;
    }

    /**
     * Same type derivation as invokeMethod, but the class is loaded by its full name and the
     * method is invoked with a null receiver.
     */
    public static Object invokeStaticMethod(String fullClassName, String name, Object[] values) {
        if (values == null || values.length == 0) {
            return invokeStaticMethod(fullClassName, name, null, null);
        }
        Class<?>[] classes = new Class[values.length];
        for (int i = 0; i < values.length; i++) {
            classes[i] = values[i].getClass();
        }

        return invokeStaticMethod(fullClassName, name, classes, values);
    }

    public static Object invokeStaticMethod(String fullName, String methodName, Class<?>[] paramsClass, Object[] params) {
        Object retval = null;
        try {
            retval = Class.forName(fullName).getMethod(methodName, paramsClass).invoke(null, params);
        } catch (Exception e) {
        }
        return retval;
    }

    /**
     * getDeclaredField sees only fields declared on the object's own class, not inherited ones;
     * setAccessible lets private fields be read.
     */
    public static boolean getBooleanFieldValue(Object o, String fieldName) {
        boolean value = false;
        try {
            Field field = o.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            value = field.getBoolean(o);
        } catch (Exception e) {
        }
        return value;
    }
}

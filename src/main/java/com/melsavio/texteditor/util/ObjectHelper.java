/*
 * Calls instance or static methods and reads boolean fields by reflection, and turns any failure
 * into a null or false result. The shorter overloads work out parameter types from the argument
 * values, then delegate to the four-argument forms. Those forms look up a public method and invoke
 * it.
 */
package com.melsavio.texteditor.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ObjectHelper {
    public static Object invokeMethod(Object object, String methodName) {
        return invokeMethod(object, methodName, null);
    }

    public static Object invokeMethod(Object object, String methodName, Object[] paramsValue) {
        Object object_ret = null;

        if (paramsValue == null || paramsValue.length == 0) {
            object_ret = invokeMethod(object, methodName, null, null);
        } else {
            Class[] paramsClass = new Class[paramsValue.length];

            for (int i = 0; i < paramsValue.length; i++) {
                // Uses each argument's runtime class, so every value must be non-null. A method
                // with a primitive or supertype parameter is not matched: passing 1 for setX(int)
                // looks up setX(Integer), finds nothing and returns null.
                paramsClass[i] = paramsValue[i].getClass();
            }

            object_ret = invokeMethod(object, methodName, paramsClass, paramsValue);
        }

        return object_ret;
    }

    public static Object invokeMethod(Object object, String methodName, Class[] paramsClass, Object[] paramsValue) {
        Object object_ret = null;
        Class<?> objectClass = null;
        try {
            objectClass = object.getClass();
            // getMethod sees only public methods, including inherited ones. Null parameter arrays
            // mean a method with no parameters.
            Method method = objectClass.getMethod(methodName, paramsClass);
            object_ret = method.invoke(object, paramsValue);
        } catch (Exception e) {
        }
        // Null stands both for a failed lookup or call and for a method that is void or returns
        // null.
        return object_ret;
    }

    public static Object invokeStaticMethod(String className, String methodName, Object[] paramsValue) {
        Object object_ret = null;

        if (paramsValue == null || paramsValue.length == 0) {
            object_ret = invokeStaticMethod(className, methodName, null, null);
        } else {
            Class[] paramsClass = new Class[paramsValue.length];

            for (int i = 0; i < paramsValue.length; i++) {
                // Same runtime-class rule as in invokeMethod, so null values and primitive
                // parameters do not work here either.
                paramsClass[i] = paramsValue[i].getClass();
            }

            object_ret = invokeStaticMethod(className, methodName, paramsClass, paramsValue);
        }

        return object_ret;
    }

    public static Object invokeStaticMethod(String className, String methodName, Class[] paramsClass, Object[] paramsValue) {
        Object object_ret = null;
        Class<?> classForCall = null;
        try {
            // The class is loaded by its fully qualified name, and the method is then invoked with
            // a null receiver.
            classForCall = Class.forName(className);
            Method method = classForCall.getMethod(methodName, paramsClass);
            object_ret = method.invoke(null, paramsValue);
        } catch (Exception e) {
        }
        return object_ret;
    }

    public static boolean getBooleanFieldValue(Object object, String fieldName) {
        boolean value = false;
        try {
            // getDeclaredField searches only the object's own class, not its superclasses.
            // setAccessible allows private fields. A missing field, or a field not of primitive
            // boolean type, gives false.
            Field field = object.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            value = field.getBoolean(object);
        } catch (Exception e) {
        }
        return value;
    }
}

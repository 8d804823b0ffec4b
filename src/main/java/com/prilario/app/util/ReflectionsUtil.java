package com.prilario.app.util;

import java.lang.reflect.Method;

/**
 * Reflection helper of the DAOs, which turn every declared field of an entity into a column.
 */
public class ReflectionsUtil {

    /**
     * Calls the public getter "get" + propertyName (first letter upper case) of obj and returns its
     * value. Returns null when there is no such getter or it cannot be called, so fields without a
     * getter are skipped by the DAOs.
     */
    public static Object invokeGetter(Object obj, String propertyName) {
        String getterName = "get" + Character.toUpperCase(propertyName.charAt(0)) + propertyName.substring(1);
        try {
            Method getter = obj.getClass().getMethod(getterName);
            return getter.invoke(obj);
        } catch (Exception e) {
            return null;
        }
    }
}

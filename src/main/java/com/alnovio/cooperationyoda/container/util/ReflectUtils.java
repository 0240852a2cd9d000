/*
 * Reads and writes object fields by name through reflection, reaching private and inherited fields
 * by walking up the superclass chain until a class declares the name. A dotted path such as
 * "a.b.c" is resolved one segment at a time, each segment read from the value the previous segment
 * returned. getFieldValue hands back the value together with its Field and owning object, so the
 * setter can reuse the final lookup to write into the innermost object.
 */
package com.alnovio.cooperationyoda.container.util;

import android.text.TextUtils;

import java.lang.reflect.Field;

public class ReflectUtils {


    /**
     * For "a.b" this reads obj.a and then reads b from that value; a null value partway along
     * makes the next checkEmpty throw IllegalArgumentException.
     */
    public static Object getFieldValues(Object obj, String fieldName) {
        if (!fieldName.contains(".")) {
            return getFieldValue(obj, fieldName)[0];
        }
        String[] fields = fieldName.split("\\.");
        Object curObj = getFieldValue(obj, fields[0])[0];
        for (int i = 1; i < fields.length; i++) {
            curObj = getFieldValue(curObj, fields[i])[0];
        }
        return curObj;
    }

    /**
     * The returned array holds the value at index 0, the Field at index 1 and the object it was
     * read from at index 2. The search starts at the runtime class, so a subclass field hides a
     * superclass field with the same name.
     */
    private static Object[] getFieldValue(Object object, String fieldName) {
        checkEmpty(object, fieldName);
        Class cls = object.getClass();
        while (cls != null) {
            try {
                Field declaredField = cls.getDeclaredField(fieldName);
                declaredField.setAccessible(true);
                return new Object[]{declaredField.get(object), declaredField, object};
            } catch (NoSuchFieldException e) {
                cls = cls.getSuperclass();
                // Reached only after Object itself lacked the field, meaning no class in the chain
                // declares it.
                if (cls == null) {
                    throw new RuntimeException("No field " + fieldName + " in " + object.getClass());
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    private static void checkEmpty(Object object, String fieldName) {
        if (object == null || TextUtils.isEmpty(fieldName)) {
            throw new IllegalArgumentException("object or fieldName is null");
        }
    }


    /**
     * For "a.b.c" the walk reads a and then b, and it keeps the Field for c and its owner, the
     * value of a.b. The assignment therefore lands on that nested object itself.
     */
    public static void setFieldValues(Object obj, String fieldName, Object value) {
        if (!fieldName.contains(".")) {
            setFieldValue(obj, fieldName, value);
            return;
        }
        String[] fields = fieldName.split("\\.");
        Object[] values = getFieldValue(obj, fields[0]);
        for (int i = 1; i < fields.length; i++) {
            values = getFieldValue(values[0], fields[i]);
        }
        if (values.length <= 2) {
            throw new IllegalArgumentException("can not set value to field " + fieldName);
        }
        Field field = (Field) values[1];
        Object target = values[2];
        try {
            field.setAccessible(true);
            field.set(target, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Can not set field " + fieldName + " in " + target.getClass(), e);
        }
    }


    /**
     * Uses the same superclass search as getFieldValue, but here an IllegalAccessException is
     * rethrown as a RuntimeException.
     */
    private static void setFieldValue(Object object, String fieldName, Object value) {
        checkEmpty(object, fieldName);
        Class cls = object.getClass();
        while (cls != null) {
            try {
                Field declaredField = cls.getDeclaredField(fieldName);
                declaredField.setAccessible(true);
                declaredField.set(object, value);
                return;
            } catch (NoSuchFieldException e) {
                cls = cls.getSuperclass();
                if (cls == null) {
                    throw new RuntimeException("No field " + fieldName + " in " + object.getClass());
                }
            } catch (IllegalAccessException e) {
                throw new RuntimeException("Can not set field " + fieldName + " in " + object.getClass(), e);
            }
        }
    }

}

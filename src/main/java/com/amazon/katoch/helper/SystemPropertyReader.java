/*
 * Reads Android system properties by looking up android.os.SystemProperties.get(String) once
 * through reflection and invoking it for each key.
 */
package com.amazon.katoch.helper;

import android.content.Context;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

@Singleton
public class SystemPropertyReader {
    private final Class systemPropertiesClass;
    private final Method getMethod;


    @Inject
    public SystemPropertyReader(final Context context) {
        // A missing class or method makes construction throw, so injection of this class fails.
        try {
            systemPropertiesClass = context.getClassLoader().loadClass("android.os.SystemProperties");
            getMethod = systemPropertiesClass.getMethod("get", String.class);
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            throw new RuntimeException(e);
        }

    }

    public String getSystemProperty(final String key) {
        try {
            // The method is static, so the receiver argument is ignored; errors raised inside it
            // are rethrown unchecked.
            return (String) getMethod.invoke(systemPropertiesClass, key);
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }
}

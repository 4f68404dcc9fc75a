/*
 * Static wrappers over java.lang.Class reflection, each returning what the JDK call gives for the
 * class passed in. supertypes merges getSuperclass and getInterfaces into one list.
 */
package reflect.bridge;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The reflection reads behind the class function objects.
 */
abstract class KotlinClassReflect {
    /**
     * Includes non-public constructors, but only those declared by this class.
     */
    static Constructor<?>[] constructors(Class<?> cls) {
        return cls.getDeclaredConstructors();
    }

    static Field[] declaredFields(Class<?> cls) {
        return cls.getDeclaredFields();
    }

    static Method[] declaredMethods(Class<?> cls) {
        return cls.getDeclaredMethods();
    }

    static Class<?> enclosingClass(Class<?> cls) {
        return cls.getEnclosingClass();
    }

    /** The superclass, when there is one, then the directly implemented interfaces. */
    static List<Class<?>> supertypes(Class<?> cls) {
        List<Class<?>> types = new ArrayList<>();
        // Object, interfaces, primitives and void have no superclass. For an interface, the list
        // therefore holds only its direct superinterfaces.
        if (cls.getSuperclass() != null) {
            types.add(cls.getSuperclass());
        }
        types.addAll(Arrays.asList(cls.getInterfaces()));
        return types;
    }
}

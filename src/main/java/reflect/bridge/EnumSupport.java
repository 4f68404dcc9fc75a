package reflect.bridge;

/**
 * Enum reads behind the enum function object.
 */
abstract class EnumSupport {
    /** The constants of an enum class; null for any other class. */
    static Object[] enumConstants(Class<?> cls) {
        return cls.getEnumConstants();
    }
}

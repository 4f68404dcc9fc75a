/*
 * Looks up an enum constant by name when the enum class is known only at runtime.
 */
package reflect.bridge;

abstract class EnumUtils {

    @SuppressWarnings("unchecked")
    public static Object enumValueOf(Class<?> enumClass, String value) {
        // The raw Class cast lets Enum.valueOf accept a Class<?>; it throws
        // IllegalArgumentException if the class is not an enum or has no constant with that name.
        return Enum.valueOf((Class) enumClass, value);
    }
}

/*
 * Function adapter that casts its argument to Class and returns KotlinClassReflect.declaredFields
 * for it; a non-Class argument throws ClassCastException.
 */
package reflect.bridge;

import functions.UnaryFunction;

class DeclaredFieldsFunction implements UnaryFunction {

    public static final DeclaredFieldsFunction INSTANCE = new DeclaredFieldsFunction();

    public DeclaredFieldsFunction() {}

    @Override
    public Object invoke(final Object cls) {
        return KotlinClassReflect.declaredFields((Class<?>) cls);
    }
}

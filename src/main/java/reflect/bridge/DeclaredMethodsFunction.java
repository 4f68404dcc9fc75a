/*
 * Function adapter that casts its argument to Class and returns KotlinClassReflect.declaredMethods
 * for it; a non-Class argument throws ClassCastException.
 */
package reflect.bridge;

import functions.UnaryFunction;

class DeclaredMethodsFunction implements UnaryFunction {

    public static final DeclaredMethodsFunction INSTANCE = new DeclaredMethodsFunction();

    public DeclaredMethodsFunction() {}

    @Override
    public Object invoke(final Object cls) {
        return KotlinClassReflect.declaredMethods((Class<?>) cls);
    }
}

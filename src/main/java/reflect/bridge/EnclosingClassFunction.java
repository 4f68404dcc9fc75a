/*
 * Function adapter that casts its argument to Class and returns KotlinClassReflect.enclosingClass
 * for it; a non-Class argument throws ClassCastException.
 */
package reflect.bridge;

import functions.UnaryFunction;

class EnclosingClassFunction implements UnaryFunction {

    public static final EnclosingClassFunction INSTANCE = new EnclosingClassFunction();

    public EnclosingClassFunction() {}

    @Override
    public Object invoke(final Object cls) {
        return KotlinClassReflect.enclosingClass((Class<?>) cls);
    }
}

/*
 * Function adapter that casts its argument to Class and returns KotlinClassReflect.constructors
 * for it; a non-Class argument throws ClassCastException.
 */
package reflect.bridge;

import functions.UnaryFunction;

class ConstructorsFunction implements UnaryFunction {

    public static final ConstructorsFunction INSTANCE = new ConstructorsFunction();

    public ConstructorsFunction() {}

    @Override
    public Object invoke(final Object cls) {
        return KotlinClassReflect.constructors((Class<?>) cls);
    }
}

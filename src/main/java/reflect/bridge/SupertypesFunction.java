/*
 * Function adapter that casts its argument to Class and returns KotlinClassReflect.supertypes for
 * it; other arguments throw ClassCastException.
 */
package reflect.bridge;

import functions.UnaryFunction;

class SupertypesFunction implements UnaryFunction {

    public static final SupertypesFunction INSTANCE = new SupertypesFunction();

    public SupertypesFunction() {}

    @Override
    public Object invoke(final Object cls) {
        return KotlinClassReflect.supertypes((Class<?>) cls);
    }
}

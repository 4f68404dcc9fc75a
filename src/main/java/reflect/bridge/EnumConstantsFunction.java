/*
 * Function adapter that casts its argument to Class and returns EnumSupport.enumConstants for it;
 * other arguments throw ClassCastException.
 */
package reflect.bridge;

import functions.UnaryFunction;

class EnumConstantsFunction implements UnaryFunction {

    public static final EnumConstantsFunction INSTANCE = new EnumConstantsFunction();

    public EnumConstantsFunction() {}

    @Override
    public Object invoke(final Object cls) {
        return EnumSupport.enumConstants((Class<?>) cls);
    }
}

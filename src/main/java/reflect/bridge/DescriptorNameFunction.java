/*
 * Function adapter that casts its argument to n1_2 and returns
 * KotlinDescriptorUtils.descriptorName for it; an argument of any other type throws
 * ClassCastException.
 */
package reflect.bridge;

import functions.UnaryFunction;
import kotlin.reflect.jvm.internal.impl.descriptors.n1_2;

class DescriptorNameFunction implements UnaryFunction {

    public static final DescriptorNameFunction INSTANCE = new DescriptorNameFunction();

    public DescriptorNameFunction() {}

    @Override
    public Object invoke(final Object descriptor) {
        return KotlinDescriptorUtils.descriptorName((n1_2) descriptor);
    }
}

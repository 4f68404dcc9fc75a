/*
 * Function adapter that casts its argument to n1_2 and returns
 * KotlinDescriptorUtils.descriptorKind for it; an argument of any other type throws
 * ClassCastException.
 */
package reflect.bridge;

import functions.UnaryFunction;
import kotlin.reflect.jvm.internal.impl.descriptors.n1_2;

class DescriptorKindFunction implements UnaryFunction {

    public static final DescriptorKindFunction INSTANCE = new DescriptorKindFunction();

    public DescriptorKindFunction() {}

    @Override
    public Object invoke(final Object descriptor) {
        return KotlinDescriptorUtils.descriptorKind((n1_2) descriptor);
    }
}

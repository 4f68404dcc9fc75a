/*
 * Two static reads on an n1_2 descriptor, returning its kind and its name typed as Object.
 */
package reflect.bridge;

import kotlin.reflect.jvm.internal.impl.descriptors.n1_2;

/**
 * Reads behind the descriptor function objects.
 */
abstract class KotlinDescriptorUtils {
    static Object descriptorKind(n1_2 descriptor) {
        return descriptor.getKind();
    }

    static Object descriptorName(n1_2 descriptor) {
        return descriptor.getName();
    }
}

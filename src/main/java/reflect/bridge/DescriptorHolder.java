package reflect.bridge;

import kotlin.reflect.jvm.internal.impl.descriptors.f_2;

/**
 * 能获取描述符的反射对象
 */
public interface DescriptorHolder {

    /**
     * 获取反射中的描述符
     */
    f_2 getDescriptor();
}

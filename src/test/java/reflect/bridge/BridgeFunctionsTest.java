/*
 * Checks that each reflection function's INSTANCE.invoke returns the same result as the matching
 * Class call on the nested Sample class or the Color enum. It also checks that the descriptor
 * functions return the kind and the name an n1_2 object reports.
 */
package reflect.bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.io.Serializable;
import java.util.List;

import kotlin.reflect.jvm.internal.impl.descriptors.n1_2;

public class BridgeFunctionsTest {
    enum Color { RED, GREEN }

    /**
     * Sample has two constructors, a superclass and two interfaces, which fixes the counts and
     * lists the functions must return.
     */
    static class Sample extends Number implements Serializable, Comparable<Sample> {
        int count;

        Sample() {
        }

        Sample(int count) {
            this.count = count;
        }

        public int compareTo(Sample other) {
            return Integer.compare(count, other.count);
        }

        public int intValue() { return count; }
        public long longValue() { return count; }
        public float floatValue() { return count; }
        public double doubleValue() { return count; }
    }

    @Test
    public void classFunctionsReturnTheReflectionResults() {
        // Both declared constructors are returned, the package-private no-argument one included.
        assertEquals(2, ((Object[]) ConstructorsFunction.INSTANCE.invoke(Sample.class)).length);
        assertArrayEquals(Sample.class.getDeclaredFields(), (Object[]) DeclaredFieldsFunction.INSTANCE.invoke(Sample.class));
        assertArrayEquals(Sample.class.getDeclaredMethods(), (Object[]) DeclaredMethodsFunction.INSTANCE.invoke(Sample.class));
        assertEquals(BridgeFunctionsTest.class, EnclosingClassFunction.INSTANCE.invoke(Sample.class));
        // A top-level class has no enclosing class, so the function returns null.
        assertNull(EnclosingClassFunction.INSTANCE.invoke(BridgeFunctionsTest.class));
        // The superclass comes first, then the interfaces in declaration order; the generic
        // Comparable is reported as its raw class.
        assertEquals(List.of(Number.class, Serializable.class, Comparable.class), SupertypesFunction.INSTANCE.invoke(Sample.class));
        // An interface without super-interfaces gives an empty list; Object is not added.
        assertEquals(List.of(), SupertypesFunction.INSTANCE.invoke(Runnable.class));
        assertArrayEquals(new Object[] {Color.RED, Color.GREEN}, (Object[]) EnumConstantsFunction.INSTANCE.invoke(Color.class));
        assertEquals(Color.GREEN, EnumUtils.enumValueOf(Color.class, "GREEN"));
    }

    @Test
    public void descriptorFunctionsReadKindAndName() {
        // An anonymous n1_2 whose getKind and getName return plain strings, which the two
        // functions must return unchanged.
        n1_2 descriptor = new n1_2() {
            public Object getKind() { return "FAKE_OVERRIDE"; }
            public Object getName() { return "count"; }
        };
        assertEquals("FAKE_OVERRIDE", DescriptorKindFunction.INSTANCE.invoke(descriptor));
        assertEquals("count", DescriptorNameFunction.INSTANCE.invoke(descriptor));
    }
}

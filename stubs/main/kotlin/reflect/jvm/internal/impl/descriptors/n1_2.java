// Stand-in for a shrunk kotlin-reflect descriptor type (obfuscated name, in no served artifact):
// a member descriptor with its kind and name.
package kotlin.reflect.jvm.internal.impl.descriptors;

public interface n1_2 {
    Object getKind();

    Object getName();
}

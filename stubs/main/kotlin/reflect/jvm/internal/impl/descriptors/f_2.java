// Stand-in for a shrunk kotlin-reflect descriptor type (obfuscated name, in no served artifact);
// the app calls none of its members.
package kotlin.reflect.jvm.internal.impl.descriptors;

public interface f_2 {
}

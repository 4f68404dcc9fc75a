/*
 * Holds three fixed Android string resource ids as compile-time constants.
 */
package com.chat.push;

public abstract class PushStringIds {

    // String resource ids
    public static final int firstStringRes = 2131952349;
    public static final int secondStringRes = 2131952350;
    public static final int thirdStringRes = 2131952351;
}

/*
 * Declares an abstract class that has no fields or methods.
 */
package com.galbedex.rtc;

public abstract class RtcPlaceholderFoxtrot {
}

/*
 * Declares an empty abstract base type that has no fields or methods.
 */
package com.galbedex.rtc;

public abstract class RtcBaseEntity {
}

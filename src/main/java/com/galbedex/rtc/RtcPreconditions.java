/*
 * Returns true only when the flag is set and the value is not blank.
 */
package com.galbedex.rtc;

abstract class RtcPreconditions {
    static boolean isFlagSetWithValue(boolean flag, String value) {
        return flag && !RtcJsonUtil.isBlank(value);
    }
}

package com.galbedex.rtc;

import app.network.RetrofitClient;

/**
 * Hands RtcCallApi the call-control service on the app's Retrofit; without a base URL Retrofit
 * throws, which RtcCallApi reports as an unconfigured call service.
 */
abstract class RtcCallServiceProvider {
    static RtcCallService getService() {
        return (RtcCallService) RetrofitClient.getInstance().create(RtcCallService.class);
    }
}

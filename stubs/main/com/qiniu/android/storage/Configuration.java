// Stand-in for com.qiniu.android.storage.Configuration of the Qiniu upload SDK 8.x (only 7.5.2 is
// served, which lacks resumeUploadVersion and concurrent upload): the settings an UploadManager uses.
package com.qiniu.android.storage;

import com.qiniu.android.common.Zone;

public final class Configuration {
    /** Resumable uploads in parts that the storage joins on completion; the only kind here. */
    public static final int RESUME_UPLOAD_VERSION_V2 = 1;

    Zone zone;
    boolean useHttps = true;
    boolean allowBackupHost = true;
    int chunkSize = 2 << 20;
    int putThreshold = 4 << 20;
    int resumeUploadVersion = RESUME_UPLOAD_VERSION_V2;
    boolean useConcurrentResumeUpload;
    int concurrentTaskCount = 3;
    int connectTimeout = 10;
    int writeTimeout = 30;
    int responseTimeout = 10;
    int retryMax = 1;
    Recorder recorder;
    KeyGenerator keyGen;

    private Configuration() {
    }

    public static final class Builder {
        private final Configuration config = new Configuration();

        public Builder zone(Zone zone) { config.zone = zone; return this; }

        public Builder useHttps(boolean useHttps) { config.useHttps = useHttps; return this; }

        public Builder allowBackupHost(boolean allow) { config.allowBackupHost = allow; return this; }

        public Builder chunkSize(int size) { config.chunkSize = size; return this; }

        /** Files larger than this go up in parts. */
        public Builder putThreshold(int size) { config.putThreshold = size; return this; }

        public Builder resumeUploadVersion(int version) { config.resumeUploadVersion = version; return this; }

        public Builder useConcurrentResumeUpload(boolean concurrent) { config.useConcurrentResumeUpload = concurrent; return this; }

        public Builder concurrentTaskCount(int count) { config.concurrentTaskCount = count; return this; }

        /** Seconds, as the other timeouts. */
        public Builder connectTimeout(int seconds) { config.connectTimeout = seconds; return this; }

        public Builder writeTimeout(int seconds) { config.writeTimeout = seconds; return this; }

        public Builder responseTimeout(int seconds) { config.responseTimeout = seconds; return this; }

        /** Further tries of one request after a failure worth retrying. */
        public Builder retryMax(int times) { config.retryMax = times; return this; }

        public Builder recorder(Recorder recorder, KeyGenerator keyGen) {
            config.recorder = recorder;
            config.keyGen = keyGen;
            return this;
        }

        public Configuration build() {
            return config;
        }
    }
}

/*
 * Collects microphone and send-path signals for one call attempt and turns them into a yes/no
 * readiness verdict or a single diagnostic. Callback methods set flags and track peak levels under
 * the instance lock. reset has to run at the start of each attempt, because between resets the
 * flags only become true and the levels only rise.
 */
package com.galbedex.rtc;

final class RtcAudioCaptureGuard {
    enum Diagnostic {
        READY,
        PERMISSION_DENIED,
        CAPTURE_DEVICE_FAILED,
        CAPTURE_NOT_STARTED,
        SEND_NOT_STARTED,
        SYSTEM_MIC_MUTED,
        SILENT_OR_PRIVACY,
        WAITING
    }

    private boolean permissionGranted;

    private boolean captureOpened;

    /**
     * Zero means the capture device opened cleanly; any other value is reported as
     * CAPTURE_DEVICE_FAILED once the device has opened.
     */
    private int captureErrorCode;

    private boolean engineReady;

    private boolean captureStarted;

    private boolean frameSent;

    private boolean sendStarted;

    private boolean voiceDetected;

    /**
     * Holds peak levels seen since reset, not the latest samples.
     */
    private double captureLevel;

    private double sendLevel;

    private double playbackLevel;

    synchronized void reset(boolean permissionGranted) {
        this.permissionGranted = permissionGranted;
        captureOpened = false;
        captureErrorCode = 0;
        engineReady = false;
        captureStarted = false;
        frameSent = false;
        sendStarted = false;
        voiceDetected = false;
        captureLevel = 0.0d;
        sendLevel = 0.0d;
        playbackLevel = 0.0d;
    }

    synchronized void onCaptureOpened(int errorCode) {
        captureOpened = true;
        captureErrorCode = errorCode;
    }

    synchronized void updateEngineState(boolean permissionGranted, int errorCode) {
        // Readiness comes from the arguments alone; the permission recorded by reset is not
        // consulted here.
        engineReady = permissionGranted && errorCode == 0;
    }

    synchronized void onCaptureStarted() {
        captureStarted = true;
    }

    synchronized void onSendStarted() {
        sendStarted = true;
    }

    synchronized void onFrameSent() {
        frameSent = true;
    }

    synchronized void recordLevels(double captured, double sent, double played) {
        // NaN and infinite readings are ignored; readings of 0.2 then 0.1 leave captureLevel at
        // 0.2.
        if (Double.isFinite(captured)) captureLevel = Math.max(captureLevel, captured);
        if (Double.isFinite(sent)) sendLevel = Math.max(sendLevel, sent);
        if (Double.isFinite(played)) playbackLevel = Math.max(playbackLevel, played);
    }

    synchronized void onVoiceLevel(float normalized) {
        // Only a normalized level above 0.5 counts as voice, and once set the flag stays true
        // until reset.
        if (Float.isFinite(normalized) && normalized > 0.5f) {
            voiceDetected = true;
        }
    }

    synchronized boolean isVoiceDetected() {
        return voiceDetected;
    }

    synchronized boolean isReady() {
        // A path counts as producing if its start callback fired or a positive level was recorded;
        // a playback level also counts for the send side.
        boolean capturePathProduced = captureStarted || captureLevel > 0.0d;
        boolean sendFrameProduced = sendStarted || sendLevel > 0.0d || playbackLevel > 0.0d;
        return permissionGranted
                && captureOpened
                && captureErrorCode == 0
                && engineReady
                && capturePathProduced
                && sendFrameProduced
                && frameSent;
    }

    /**
     * Checks run in a fixed order and the first failing one wins, so a device error is reported
     * ahead of a missing engine, and mute or silence only once both paths are producing. Unlike
     * isReady, frameSent is not consulted here.
     */
    synchronized Diagnostic diagnose(boolean microphoneMuted) {
        if (!permissionGranted) {
            return Diagnostic.PERMISSION_DENIED;
        }
        if (captureOpened && captureErrorCode != 0) {
            return Diagnostic.CAPTURE_DEVICE_FAILED;
        }
        if (!captureOpened || !engineReady) {
            return Diagnostic.WAITING;
        }
        if (!captureStarted && captureLevel <= 0.0d) {
            return Diagnostic.CAPTURE_NOT_STARTED;
        }
        if (!sendStarted && sendLevel <= 0.0d && playbackLevel <= 0.0d) {
            return Diagnostic.SEND_NOT_STARTED;
        }
        if (microphoneMuted) {
            return Diagnostic.SYSTEM_MIC_MUTED;
        }
        if (!voiceDetected) {
            return Diagnostic.SILENT_OR_PRIVACY;
        }
        return Diagnostic.READY;
    }
}

package capture;

/**
 * A confirmed capture: type 1 is a JPEG photo, 2 an MP4 video; path is the file's absolute path.
 */
public final class CaptureResult {
    public final int type;
    public final String path;

    public CaptureResult(int type, String path) {
        this.type = type;
        this.path = path;
    }
}

package ag.common.tools;

/**
 * Downloads an image (a screenshot of the stream) into the download folder; the listener gets
 * the path of the file and whether it worked.
 */
public class DownloadImageFromURL extends DownloadFileFromURL {
    private final static String TAG = DownloadImageFromURL.class.getSimpleName();

    public DownloadImageFromURL(Complete listener) {
        this.fileName = "/image.jpg";
        setLoader(listener);
    }
}

package gkey.gaimap.tools;

/** What the socket client calls on the marker photo screen while it saves. */
public interface PhotoCaptureListener {
    void closeActivity();

    void uploadChunk(int chunkIndex);

    void saveComments(String url);
}

/*
 * A chat upload waiting to be sent, created only through its builder. Each instance gets an id
 * from a static atomic counter, so ids are distinct and increasing within the process, even across
 * threads. Only message can be changed after build.
 */
package gkey.gaimap.models;

import android.net.Uri;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A chat picture ("C", from uri) or voice recording ("V", from path) waiting to be uploaded.
 * The id is also the id of its local chat row.
 */
public class OutgoingMessage {

    /**
     * Seeded with the millisecond clock when the class loads. With a seed of 1000, the first three
     * messages get ids 1001, 1002 and 1003.
     */
    private static final AtomicLong nextId = new AtomicLong(System.currentTimeMillis());

    /**
     * Assigned when the builder creates its instance, before any builder setter runs.
     */
    private final long id = nextId.incrementAndGet();
    private String fileName;
    private String path;
    private int state;
    private String type;
    private Uri uri;
    private String message;

    public long getId() { return id; }
    public String getFileName() { return fileName; }
    public String getPath() { return path; }
    public String getType() { return type; }
    public Uri getUri() { return uri; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }

    public static class OutgoingMessageBuilder {
        /**
         * The builder fills this one instance and build returns the same object. A later setter
         * call on the builder therefore changes a message that was already built.
         */
        private final OutgoingMessage m = new OutgoingMessage();

        public OutgoingMessageBuilder fileName(String fileName) { m.fileName = fileName; return this; }
        public OutgoingMessageBuilder path(String path) { m.path = path; return this; }
        public OutgoingMessageBuilder state(int state) { m.state = state; return this; }
        public OutgoingMessageBuilder type(String type) { m.type = type; return this; }
        public OutgoingMessageBuilder uri(Uri uri) { m.uri = uri; return this; }
        public OutgoingMessage build() { return m; }
    }
}

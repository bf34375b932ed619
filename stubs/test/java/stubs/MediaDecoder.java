package stubs;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Stand-in for the device's media decoder under Robolectric (whose MediaPlayer plays nothing): a
 * source plays when its data can be read, over HTTP through the stand-in servers or from a file,
 * for the duration its FLV header's onMetaData gives (10 s without one). A source that can't be
 * read fails to open, as a dead stream does. Call start() in each sandbox.
 */
public final class MediaDecoder {
    private static final int PREPARE_MILLIS = 200;

    /** The sources opened since start(), in order. */
    public static final java.util.List<String> opened = new java.util.ArrayList<String>();

    private MediaDecoder() {
    }

    public static void start() {
        opened.clear();
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            opened.add(source(dataSource));
            byte[] head = readHead(source(dataSource));
            return head == null ? null : new ShadowMediaPlayer.MediaInfo(duration(head), PREPARE_MILLIS);
        });
    }

    private static String source(DataSource dataSource) {
        try {
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            return (String) field.get(dataSource);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The first bytes of the source, or null when it can't be read. */
    private static byte[] readHead(String source) {
        try {
            InputStream in;
            if (source.startsWith("http://")) {
                HttpURLConnection connection = (HttpURLConnection) new URL(source).openConnection();
                connection.setRequestProperty("Range", "bytes=0-1023");
                if (connection.getResponseCode() / 100 != 2) {
                    return null;
                }
                in = connection.getInputStream();
            } else {
                in = new FileInputStream(source.startsWith("file://") ? source.substring(7) : source);
            }
            try {
                byte[] buffer = new byte[1024];
                int n = in.readNBytes(buffer, 0, buffer.length);
                return java.util.Arrays.copyOf(buffer, n);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** The AMF number after "duration" in an FLV header, in ms. */
    private static int duration(byte[] head) {
        String text = new String(head, StandardCharsets.ISO_8859_1);
        int at = text.indexOf("duration");
        if (at >= 0 && at + 17 <= head.length && head[at + 8] == 0) {
            return (int) (ByteBuffer.wrap(head, at + 9, 8).getDouble() * 1000);
        }
        // Without a duration in the first 1024 bytes, a source lasts 10 s here, whatever its real
        // length.
        return 10000;
    }
}

package okhttp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class abTest {

    @Test
    public void aBodyMadeFromBytesReadsBackThoseBytes() throws Exception {
        byte[] content = "slideshow".getBytes("UTF-8");
        MediaType type = MediaType.parse("text/plain");
        ab body = ab.a(type, content);
        assertEquals(type, body.a());
        assertEquals(content.length, body.b());

        ByteArrayOutputStream read = new ByteArrayOutputStream();
        InputStream in = body.c();
        for (int b = in.read(); b != -1; b = in.read()) {
            read.write(b);
        }
        body.close();
        assertArrayEquals(content, read.toByteArray());
    }
}

package okhttp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class ResponseBodyTest {

    @Test
    public void aBodyMadeFromBytesReadsBackThoseBytes() throws Exception {
        byte[] content = "slideshow".getBytes("UTF-8");
        MediaType type = MediaType.parse("text/plain");
        ResponseBody body = ResponseBody.create(type, content);
        assertEquals(type, body.contentType());
        assertEquals(content.length, body.contentLength());

        ByteArrayOutputStream read = new ByteArrayOutputStream();
        InputStream in = body.byteStream();
        for (int b = in.read(); b != -1; b = in.read()) {
            read.write(b);
        }
        body.close();
        assertArrayEquals(content, read.toByteArray());
    }
}

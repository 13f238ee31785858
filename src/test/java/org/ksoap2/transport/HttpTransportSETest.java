/*
 * Runs a JDK HttpServer on a loopback port for each test and sends a SOAP 1.1 click report to it
 * through HttpTransportSE. The handler records the SOAPAction and Content-Type headers and the
 * full request body into fields. It then answers with an empty SOAP envelope and the status code
 * held in the status field. The tests read these fields after call returns, checking the posted
 * request and that a 500 reply raises IOException.
 */
package org.ksoap2.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpTransportSETest {
    private HttpServer server;
    private String url;
    /**
     * Defaults to 200; a test changes it before calling to make the handler reply with another
     * code.
     */
    private int status = 200;
    private String soapAction;
    private String contentType;
    private String body;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the OS choose a free port; the real port is read back after start to build
        // url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ws.asmx", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The handler runs on the server's thread and stores into fields that the test
                // reads after call has returned.
                soapAction = exchange.getRequestHeaders().getFirst("SOAPAction");
                contentType = exchange.getRequestHeaders().getFirst("Content-Type");
                InputStream in = exchange.getRequestBody();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                // Reads until read returns -1, so bodies longer than the 1024-byte buffer are
                // captured whole.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
                body = bytes.toString("UTF-8");
                byte[] answer = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body/></soap:Envelope>".getBytes("UTF-8");
                // Giving the exact byte count sends a fixed Content-Length for the reply.
                exchange.sendResponseHeaders(status, answer.length);
                exchange.getResponseBody().write(answer);
                exchange.close();
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/ws.asmx";
    }

    @After
    public void stopServer() {
        // stop(0) closes the server without waiting for exchanges to finish, freeing it for the
        // next test.
        server.stop(0);
    }

    // Built as GlobalMenuAdapter's ClickCountTask builds its click report.
    private SoapSerializationEnvelope clickReport(String packageName) {
        // One property, packagename, goes into a clickcount_bypackagename request in the
        // ns_songlist namespace.
        SoapObject request = new SoapObject("ns_songlist", "clickcount_bypackagename");
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        PropertyInfo prInfo = new PropertyInfo();
        prInfo.setName("packagename");
        prInfo.setValue(packageName);
        request.addProperty(prInfo);
        envelope.setOutputSoapObject(request);
        envelope.dotNet = true;
        return envelope;
    }

    @Test
    public void callPostsTheEnvelopeWithItsSoapAction() throws Exception {
        // 3 * 60 * 1000 is a 180,000 ms timeout.
        new HttpTransportSE(url, 3 * 60 * 1000).call("ns_songlist/clickcount_bypackagename", clickReport("com.example.app"));

        // The SOAPAction header is expected wrapped in double quotes.
        assertEquals("\"ns_songlist/clickcount_bypackagename\"", soapAction);
        assertTrue(contentType, contentType.startsWith("text/xml"));
        // These checks pin ksoap2's output: the v prefix on the envelope, id o0 and c:root 1 on
        // the request element, and i:type d:string on the property.
        assertTrue(body, body.contains("<v:Envelope "));
        assertTrue(body, body.contains("<clickcount_bypackagename id=\"o0\" c:root=\"1\" xmlns=\"ns_songlist\">"));
        assertTrue(body, body.contains("<packagename i:type=\"d:string\">com.example.app</packagename>"));
    }

    @Test
    public void aServerErrorThrowsIOException() throws Exception {
        // Set before the call so the handler answers 500.
        status = 500;
        try {
            new HttpTransportSE(url, 3 * 60 * 1000).call("ns_songlist/clickcount_bypackagename", clickReport("com.example.app"));
            fail("no IOException");
        } catch (IOException expected) {
            // The recorded body shows the request reached the server before the error status was
            // turned into an exception.
            assertTrue(body.contains("com.example.app"));
        }
    }
}

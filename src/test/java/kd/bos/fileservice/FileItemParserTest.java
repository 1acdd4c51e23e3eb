/*
 * Builds a real multipart body with HttpClient's MultipartEntityBuilder and feeds it to
 * FileItemParser.parseHttpRequest through a proxy HttpServletRequest. It then checks the parsed
 * FileItem's fields and content, and the temp file the item keeps in the JUnit temp directory
 * until close. request serves the body from memory and answers only the request methods listed in
 * its switch.
 */
package kd.bos.fileservice;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileItemParserTest {

    @TempDir
    File tempDir;

    @Test
    void multipartRequestBecomesFileItemWhoseCloseDropsTheTempFile() throws Exception {
        // 300 KiB of 'x', enough that the part is held in a file under tempDir, as the count of
        // one file below shows.
        byte[] content = new byte[300 * 1024];
        Arrays.fill(content, (byte) 'x');
        // RFC6532 mode writes the UTF-8 file name as is. The Windows-style "C:\dir\报告.txt" must
        // come back as just "报告.txt", and the padded " true " still reads as true.
        HttpEntity entity = MultipartEntityBuilder.create().setMode(HttpMultipartMode.RFC6532)
                .addTextBody("url", "/attach/报告.txt", ContentType.TEXT_PLAIN.withCharset(StandardCharsets.UTF_8))
                .addTextBody("createNewFileWhenExists", " true ")
                .addTextBody("appId", "app1").addTextBody("fId", "f1").addTextBody("type", "t1").addTextBody("pageId", "p1")
                .addBinaryBody("file", content, ContentType.APPLICATION_OCTET_STREAM, "C:\\dir\\报告.txt").build();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        entity.writeTo(body);

        FileItem item = FileItemParser.parseHttpRequest(request(entity.getContentType().getValue(), body.toByteArray()),
                tempDir.getPath());
        // counted right away: a GC during the read below lets DiskFileItem.finalize delete the temp file too
        assertEquals(1, tempDir.listFiles().length);
        assertEquals("报告.txt", item.getFileName());
        assertEquals("/attach/报告.txt", item.getPath());
        assertTrue(item.isCreateNewFileWhenExists());
        assertEquals("app1|f1|t1|p1", item.getAppId() + "|" + item.getFId() + "|" + item.getType() + "|" + item.getPageId());
        assertArrayEquals(content, IOUtils.toByteArray(item.getInputStream()));
        // Closing the item removes its temp file, leaving tempDir empty.
        item.close();
        assertEquals(0, tempDir.listFiles().length);
    }

    private static HttpServletRequest request(String contentType, byte[] body) {
        ByteArrayInputStream in = new ByteArrayInputStream(body);
        // Reads straight from the in-memory body. isFinished relies on
        // ByteArrayInputStream.available, which is the exact count of bytes left. The empty
        // setReadListener leaves only blocking reads.
        ServletInputStream stream = new ServletInputStream() {
            public int read() {
                return in.read();
            }

            public int read(byte[] b, int off, int len) {
                return in.read(b, off, len);
            }

            public boolean isFinished() {
                return in.available() == 0;
            }

            public boolean isReady() {
                return true;
            }

            public void setReadListener(ReadListener listener) {
            }
        };
        // Any method not in the switch returns null, so the test depends on the parser needing
        // only these.
        return (HttpServletRequest) Proxy.newProxyInstance(FileItemParserTest.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getContentType":
                            return contentType;
                        case "getMethod":
                            return "POST";
                        case "getCharacterEncoding":
                            return "UTF-8";
                        case "getContentLength":
                            return body.length;
                        // The long method gets a Long: a proxy returning an Integer for a
                        // primitive long return type would throw ClassCastException.
                        case "getContentLengthLong":
                            return (long) body.length;
                        case "getInputStream":
                            return stream;
                        case "getHeader":
                            // Header names are matched ignoring case, and every other header is
                            // absent.
                            return "Content-Type".equalsIgnoreCase((String) args[0]) ? contentType : null;
                        default:
                            return null;
                    }
                });
    }
}

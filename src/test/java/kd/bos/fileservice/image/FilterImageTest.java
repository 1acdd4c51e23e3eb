/*
 * Uploads a small PNG through the image file service to the stub image server and fetches it
 * through the image download filter running in Jetty. It then checks both the served picture and
 * the JSON error for a path that was never stored.
 */
package kd.bos.fileservice.image;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.StubServers;
import kd.bos.fileservice.filter.FilterJetty;

/** ImageDownLoadFilter at /attachment/downloadImage/* of example/webapp/WEB-INF/web.xml. */
class FilterImageTest {

    @Test
    void servesTheStoredPictureAndAnswersAMissingOneWithTheError() throws Exception {
        // Started first so imageServer.url is set before the image service is used.
        StubServers.image();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4×3 picture encoded as PNG; its exact bytes are compared with what the filter serves.
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", png);
        String path = FileServiceFactory.getImageFileService()
                .upload(new FileItem("logo.png", "/filtertest/logo.png", new ByteArrayInputStream(png.toByteArray())));

        // The path that upload returns is appended to the filter prefix, so a path such as
        // /filtertest/logo.png is requested as /attachment/downloadImage/filtertest/logo.png.
        HttpURLConnection image = FilterJetty.get("/attachment/downloadImage" + path);
        assertArrayEquals(png.toByteArray(), StubServers.read(image.getInputStream()));
        assertEquals("max-age=3600", image.getHeaderField("Cache-Control"));
        assertEquals("image/png", image.getContentType());

        HttpURLConnection missing = FilterJetty.get("/attachment/downloadImage/filtertest/none.png");
        JSONObject error = JSON.parseObject(new String(StubServers.read(missing.getInputStream()), StandardCharsets.UTF_8));
        assertEquals("error", error.getString("status"));
        assertTrue(error.getString("description").startsWith("downloadImage fail:") && error.getString("description").contains("file is not exist"),
                error.getString("description"));
        // Spaces are removed and case is lowered, so application/json;charset=utf-8 matches
        // whatever spacing or case the header uses.
        assertEquals("application/json;charset=utf-8", missing.getContentType().replace(" ", "").toLowerCase());
        assertEquals("no-store", missing.getHeaderField("Cache-Control"));
        assertEquals("no-cache", missing.getHeaderField("Pragma"));
        // Expires must parse as the date 0; the default of -1 tells an absent header apart.
        assertEquals(0L, missing.getHeaderFieldDate("Expires", -1L));
    }
}

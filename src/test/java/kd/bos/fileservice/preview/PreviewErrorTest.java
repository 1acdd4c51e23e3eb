package kd.bos.fileservice.preview;

import static kd.bos.fileservice.preview.PreviewServers.*;
import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.fileservice.FileService;
import kd.bos.util.ConfigurationUtil;

class PreviewErrorTest {
    private static FileService service;

    @BeforeAll
    static void start() throws Exception {
        service = service();
    }

    @Test
    void failedConversionsGiveTheMessageOfTheirStatus() throws Exception {
        byte[] encrypted = new byte[512];
        System.arraycopy(new byte[] {(byte) 0xD0, (byte) 0xCF, 0x11, (byte) 0xE0, (byte) 0xA1, (byte) 0xB1, 0x1A, (byte) 0xE1}, 0, encrypted, 0, 8);
        // an empty extension is a bad request, a missing document cannot be downloaded
        assertError("云盘服务响应401,URL传参错误", service.preview("report.", "/preview/none/report.", null));
        assertError("云盘服务响应402,云盘服务下载文档失败", service.preview("gone.docx", "/preview/none/gone.docx", null));
        assertError("云盘服务响应502,文件已被加密", service.preview("locked.docx", upload(service, "locked.docx", encrypted), null));
        assertError("云盘服务响应503,文件转换失败", service.preview("broken.docx", upload(service, "broken.docx", "no zip".getBytes()), null));
    }

    @Test
    void previewServerNotConfiguredOrDown() throws Exception {
        String path = upload(service, "plan.docx", docx("plan"));
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String url = System.getProperty(PREVIEW_URL);
        try {
            ConfigurationUtil.setProperty(PREVIEW_URL, null);
            assertError("访问云盘接口服务的ip没有配置,或是配置的地址不可用", service.preview("plan.docx", path, null));
            ConfigurationUtil.setProperty(PREVIEW_URL, "http://127.0.0.1:" + closedPort);
            assertError("访问云盘接口服务的ip没有配置,或是配置的地址不可用", service.preview("plan.docx", path, null));
        } finally {
            ConfigurationUtil.setProperty(PREVIEW_URL, url);
        }
        assertEquals("pdf_success", service.preview("plan.docx", path, null).get("status"));
    }

    @Test
    void missingFilesAndMissingWpsServerAreErrors() throws Exception {
        Map<String, Object> picture = service.preview("gone.png", "/preview/none/gone.png", null);
        assertError("file is not exist", picture);
        Map<String, Object> wps = service.previewWPS("gone.docx", "/preview/none/gone.docx", null, wpsConfig());
        assertEquals("error", wps.get("status"));
        assertTrue(String.valueOf(wps.get("description")).contains("file is not exist"), String.valueOf(wps));
        String path = upload(service, "w.docx", docx("w"));
        Map<String, Object> noServer = service.previewWPS("w.docx", path, null, Collections.emptyMap());
        assertEquals("error", noServer.get("status"));
        assertTrue(String.valueOf(noServer.get("description")).contains("wps.preview.url"));
    }

    private static void assertError(String message, Map<String, Object> result) {
        assertEquals("error", result.get("status"), String.valueOf(result));
        Map<?, ?> error = (Map<?, ?>) result.get("result");
        assertEquals("error", error.get("status"));
        assertTrue(String.valueOf(error.get("description")).contains(message), String.valueOf(error));
    }
}

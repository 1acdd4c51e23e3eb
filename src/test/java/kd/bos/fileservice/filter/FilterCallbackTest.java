package kd.bos.fileservice.filter;

import static kd.bos.fileservice.StubServers.read;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

/** The WPS and OnlyOffice callback filters, each at its URL of example/webapp/WEB-INF/web.xml. */
class FilterCallbackTest {

    /** URL -> action method, for the filters that answer errors through WpsUtil */
    private static final String[][] WPS_UTIL = {
            {"/wps/v1/3rd/file/new", "createNewFileForWps"}, {"/wps/v1/3rd/user/info", "getUserInfoForWps"},
            {"/wps/v1/3rd/file/history", "history"}, {"/wps/v1/3rd/file/online", "online"},
            {"/wps/v1/3rd/file/rename", "renameForWps"}, {"/wps/v1/3rd/file/save", "saveFileForWps"},
            {"/wps/v1/3rd/file/version/3", "version"}};

    /** the filters with their own private error writer */
    private static final String[][] OWN_WRITER = {
            {"/wps/v1/3rd/file/info", "fileInfoForWps"}, {"/wps/v1/3rd/onnotify", "onNotifyForWps"},
            {"/onlyoffice/callback", "onlyOfficeEditCallback"}};

    @Test
    void wpsUtilFiltersReachTheirActionAndAnswerItsFailure() throws Exception {
        check(WPS_UTIL);
    }

    @Test
    void ownWriterFiltersReachTheirActionAndAnswerItsFailure() throws Exception {
        check(OWN_WRITER);
    }

    private static void check(String[][] urls) throws Exception {
        for (String[] url : urls) {
            JSONObject answer = JSON.parseObject(read(FilterJetty.get(url[0] + "?fileId=f1&name=a.docx").getInputStream()));
            assertEquals(url[1], answer.getString("action"), url[0]);
            assertEquals(url[0], answer.getString("uri"));
            assertEquals("f1", answer.getJSONObject("parameters").getString("fileId"));

            // the action throws without fileId: the filter answers the error with the no-cache headers
            HttpURLConnection failed = FilterJetty.get(url[0]);
            JSONObject error = JSON.parseObject(new String(read(failed.getInputStream()), StandardCharsets.UTF_8));
            assertEquals("error", error.getString("status"), url[0]);
            // the stack trace goes to the log, not to the caller
            assertEquals("get file info failed: " + url[1] + ": parameter fileId is missing",
                    error.getString("description"), url[0]);
            assertEquals("text/html;charset=utf-8", failed.getContentType().replace(" ", "").toLowerCase());
            assertEquals("no-store", failed.getHeaderField("Cache-Control"));
            assertEquals("no-cache", failed.getHeaderField("Pragma"));
            assertEquals(0L, failed.getHeaderFieldDate("Expires", -1L));
        }
    }
}

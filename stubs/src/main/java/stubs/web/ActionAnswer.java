/*
 * Helper of the web-action stand-ins kd.bos.web.actions.AttachmentAction and
 * kd.bos.svc.attachment.wps.action.WpsAttachAction (not a stand-in itself): answers a JSON object
 * that names what the action received (action, HTTP method, URI, parameters, content type, body
 * length), and throws when the request lacks the parameter fileId, so that the filters' error
 * answers can be seen.
 */
package stubs.web;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSON;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.util.StringUtils;

public final class ActionAnswer {
    public static final String FILE_ID = "fileId";

    private ActionAnswer() {
    }

    public static void answer(String action, HttpServletRequest request, HttpServletResponse response) throws IOException {
        // parameters first: a form body is read as parameters, any other body is counted below
        Map<String, String> parameters = new TreeMap<>();
        for (Map.Entry<String, String[]> entry : request.getParameterMap().entrySet()) {
            parameters.put(entry.getKey(), String.join(",", entry.getValue()));
        }
        if (StringUtils.isEmpty(parameters.get(FILE_ID))) {
            throw new KDException(BosErrorCode.paramError, action + ": parameter " + FILE_ID + " is missing");
        }
        byte[] body = IOUtils.toByteArray(request.getInputStream());
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("action", action);
        answer.put("method", request.getMethod());
        answer.put("uri", request.getRequestURI());
        answer.put("parameters", parameters);
        answer.put("contentType", request.getContentType());
        answer.put("bodyLength", body.length);
        response.setContentType("application/json;charset=utf-8");
        response.getOutputStream().write(JSON.toJSONBytes(answer));
    }
}

/*
 * Answers an OnlyOffice edit callback by handing the request straight to an action method that is
 * loaded by name, and never passes the request down the filter chain. init looks up the class and
 * method once and stores them in two fields that every doFilter call reuses, so init must succeed
 * before any request arrives. When the reflective call fails, doFilter logs the cause and writes a
 * small JSON error object to the response instead.
 */
package kd.bos.fileservice.filter;

import com.alibaba.fastjson.JSON;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * onlyoffice文件编辑结果回传
 */
public class OnlyOfficeEditFilter implements Filter {
    public static final String ACTION_CLASS = "kd.bos.web.actions.AttachmentAction";
    public static final String ACTION_METHOD = "onlyOfficeEditCallback";
    private static final Log logger = LogFactory.getLog(OnlyOfficeEditFilter.class);

    /**
     * Created once in init and shared by every request this filter instance handles, so the action
     * method may run on it from several threads at once.
     */
    private Object actionObject;
    private Method actionMethod;

    /**
     * Needs a public no-argument constructor and a public method taking (HttpServletRequest,
     * HttpServletResponse). Any failure, such as a missing class, is wrapped in a RuntimeException
     * so the filter cannot start.
     */
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        try {
            Class<?> clazz = Class.forName(ACTION_CLASS);
            this.actionObject = clazz.newInstance();
            this.actionMethod = clazz.getMethod(ACTION_METHOD, HttpServletRequest.class, HttpServletResponse.class);
        } catch (Exception e) {
            throw new RuntimeException("Init " + ACTION_CLASS + " failed", e);
        }
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException {
        HttpServletRequest httpRequest = (HttpServletRequest) servletRequest;
        HttpServletResponse httpResponse = (HttpServletResponse) servletResponse;
        try {
            // The action writes the response itself, and any value it returns is ignored.
            actionMethod.invoke(actionObject, httpRequest, httpResponse);
        } catch (IllegalAccessException e) {
            writeErrorMessage(httpResponse, "reflect invoke " + ACTION_CLASS + "#" + ACTION_METHOD +" error:" + e.getMessage());
        } catch (InvocationTargetException e) {
            // The wrapped exception is what the action itself threw. If its message is null, the
            // description reads "get file info failed: null".
            String msg = String.format("get file info failed: %s", e.getTargetException().getMessage());
            // Only Exception causes are logged with their stack trace. An Error cause is still
            // reported to the client but is not logged.
            if(e.getTargetException() instanceof Exception){
                logger.error(msg, e.getTargetException());
            }
            writeErrorMessage(httpResponse, msg);
        }
    }

    @Override
    public void destroy() {

    }

    /**
     * Sends an object with the keys status, which is always "error", and description, which holds
     * the message. Headers turn off caching, and Expires 0 means the epoch.
     */
    private void writeErrorMessage(HttpServletResponse servletResponse, String message) throws IOException {
        Map<String, String> result = new HashMap<>();
        result.put("status", "error");
        result.put("description", message);
        servletResponse.setContentType("text/html;charset=utf-8");
        servletResponse.setHeader("Cache-Control", "no-cache");
        servletResponse.setHeader("Cache-Control", "no-store");
        servletResponse.setHeader("Pragma", "no-cache");
        servletResponse.setDateHeader("Expires", 0L);
        // Closing the writer also closes the response output stream, so nothing more can be
        // written after this call.
        try (OutputStreamWriter writer = new OutputStreamWriter(new BufferedOutputStream(servletResponse.getOutputStream()), "utf-8")) {
            writer.write(JSON.toJSONString(result));
            writer.flush();
        } catch (IOException e) {
            throw e;
        }
    }
}

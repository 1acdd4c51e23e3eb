/*
 * Serves a WPS history request by passing it to an action method loaded by name and invoked on a
 * single instance shared by all requests. The request never continues down the filter chain. init
 * fills both fields once, and each doFilter call reads them, so a failed init leaves the filter
 * unusable. A reflective failure is logged and turned into an error response through
 * WpsUtil.writeErrorMessage.
 */
package kd.bos.fileservice.filter;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.fileservice.filter.util.WpsUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class WpsHistoryFilter implements Filter {
    public static final String ACTION_CLASS = "kd.bos.svc.attachment.wps.action.WpsAttachAction";
    public static final String ACTION_METHOD = "history";
    private static final Log logger = LogFactory.getLog(WpsHistoryFilter.class);

    private Object actionObject;
    private Method actionMethod;

    /**
     * The action class needs a public no-argument constructor and a public method taking the two
     * HTTP types. Otherwise a RuntimeException stops the filter from starting.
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
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) servletRequest;
        HttpServletResponse httpResponse = (HttpServletResponse) servletResponse;
        try {
            // The action is responsible for the response, and anything it returns is ignored.
            actionMethod.invoke(actionObject, httpRequest, httpResponse);
        } catch (IllegalAccessException e) {
            WpsUtil.writeErrorMessage(httpResponse, "reflect invoke " + ACTION_CLASS + "#" + ACTION_METHOD + " error:" + e.getMessage());
        } catch (InvocationTargetException e) {
            // The description uses the exception the action threw, with "null" if it has no
            // message.
            String msg = String.format("get file info failed: %s", e.getTargetException().getMessage());
            // An Error cause is sent to the client but not logged.
            if (e.getTargetException() instanceof Exception) {
                logger.error(msg, e.getTargetException());
            }
            WpsUtil.writeErrorMessage(httpResponse, msg);
        }
    }

    @Override
    public void destroy() {

    }
}

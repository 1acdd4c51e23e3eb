/*
 * Serves images named by the URL path by delegating to the downloadImage method of an action class
 * loaded by name. init creates one shared instance of that class and resolves the method. doFilter
 * hands each request to downloadImage, which takes the part of the servlet path after PATTERN,
 * exposes it as the request's path parameter through a request wrapper, and invokes the action
 * reflectively. Successful responses are marked cacheable for an hour, while failures become a
 * JSON error body with no-cache headers written by writeErrorMessage. The filter chain is never
 * continued.
 */
package kd.bos.fileservice.image;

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
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 图片下载拦截器
 */
public class ImageDownLoadFilter implements Filter
{

    public static final String IMAGE_ACTION_CLASS = "kd.bos.web.actions.ImageAction";

    public static final String IMAGE_DOWNLOAD = "downloadImage";

    public static final String PATTERN = "/attachment/downloadImage";

    private static final Log logger = LogFactory.getLog(ImageDownLoadFilter.class);

    private Object imageActionObj;

    private Method downloadImageMethod;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException
    {
        try
        {
            Class clazz = Class.forName(IMAGE_ACTION_CLASS);
            // Created once here and reused for every request, so any state the action holds is
            // shared across concurrent requests.
            imageActionObj = clazz.newInstance();
            downloadImageMethod = clazz.getMethod(IMAGE_DOWNLOAD, HttpServletRequest.class,
                    HttpServletResponse.class);
        }
        catch (Exception e)
        {
            throw new RuntimeException("Init " + IMAGE_ACTION_CLASS + " fail", e);
        }
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
            throws IOException, ServletException
    {
        // Every request ends here; filterChain is not called, so later filters and the servlet
        // never see it.
        this.downloadImage( servletRequest,  servletResponse);
    }

    @Override
    public void destroy()
    {

    }

    public void downloadImage(ServletRequest servletRequest, ServletResponse servletResponse) throws IOException{
        HttpServletRequest httpRequest = (HttpServletRequest) servletRequest;
        HttpServletResponse httpResponse = (HttpServletResponse) servletResponse;

        String servletPath = httpRequest.getServletPath();
        // Strips the mapping prefix by length: a servlet path of /attachment/downloadImage/a/b.png
        // gives /a/b.png. The path must start with PATTERN, and one shorter than PATTERN makes
        // substring throw.
        final String path = servletPath.substring(PATTERN.length());
        // Set before the action runs, so the header is in place before the action can commit the
        // response by writing its body.
        httpResponse.setHeader("Cache-Control", "max-age=3600");
        try
        {
            // The anonymous wrapper makes getParameter("path") return the value taken from the
            // URL, overriding any query or form parameter of that name; every other parameter
            // comes from the original request.
            downloadImageMethod.invoke(imageActionObj, new HttpServletRequestWrapper(httpRequest) {
                @Override
                public String getParameter(String name) {
                    if ("path".equals(name)) {
                        return path;
                    }
                    return super.getParameter(name);
                }
            }, httpResponse);
        }
        catch (IllegalAccessException e)
        {
            writeErrorMessage(httpResponse,
                    "reflect invoke " + IMAGE_ACTION_CLASS + "#" + IMAGE_DOWNLOAD + " error:" + e.getMessage());
        }
        catch (InvocationTargetException e)
        {
            // Unwraps the exception the action threw, so its message, not the reflection
            // wrapper's, is logged and returned.
            String msg = String.format("downloadImage fail:%s", e.getTargetException().getMessage());
            logger.error(msg, e.getTargetException());
            writeErrorMessage(httpResponse, msg);
        }
    }

    /**
     * Builds a two-entry map, status=error and description=message, and writes it as UTF-8 JSON;
     * setHeader overwrites any earlier value under the same name, so the max-age=3600 set in
     * downloadImage does not reach an error response.
     */
    private void writeErrorMessage(HttpServletResponse servletResponse,String message) throws IOException
    {
        Map<String, String> result = new HashMap<String, String>();
        result.put("status", "error");
        result.put("description", message);
        servletResponse.setContentType("application/json;charset=utf-8");
        servletResponse.setHeader("Cache-Control", "no-cache");
        servletResponse.setHeader("Cache-Control", "no-store");
        servletResponse.setHeader("Pragma", "no-cache");
        servletResponse.setDateHeader("Expires", 0);

        // The writer wraps the response output stream, so closing it at the end of the block also
        // closes that stream and ends the body.
        try (OutputStreamWriter writer = new OutputStreamWriter(
                new BufferedOutputStream(servletResponse.getOutputStream()), "utf-8")) {
            writer.write(JSON.toJSONString(result));
            writer.flush();
        } catch (IOException e) {
            throw e;
        }
    }
}

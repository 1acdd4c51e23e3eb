/*
 * Handles each request itself by reflectively calling saveFileForWps on an action class loaded by
 * name, instead of passing the request along the chain. init must run first: it loads the class,
 * creates one instance with its no-argument constructor and looks up the public method taking the
 * HTTP request and response. doFilter then invokes that method on the shared instance for every
 * request. Failures inside the call are logged and turned into an error body by WpsUtil, and
 * filterChain is never called, so nothing after this filter runs.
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

public class WpsUpdateFileFilter implements Filter
{

	public static final String ACTION_CLASS = "kd.bos.svc.attachment.wps.action.WpsAttachAction";

	public static final String ACTION_METHOD = "saveFileForWps";

	private static final Log logger = LogFactory.getLog(WpsUpdateFileFilter.class);

	private Object actionObject;

	private Method actionMethod;

	@Override
	public void init(FilterConfig filterConfig) throws ServletException
	{
		try
		{
			Class<?> clazz = Class.forName(ACTION_CLASS);
			// One instance is kept and shared by every request this filter handles.
			actionObject = clazz.newInstance();
			actionMethod = clazz.getMethod(ACTION_METHOD, HttpServletRequest.class, HttpServletResponse.class);
		}
		catch (Exception e)
		{
			// Any load or lookup failure stops the filter from starting; without it, actionMethod
			// would stay null and every doFilter would throw.
			throw new RuntimeException("Init " + ACTION_CLASS + " failed", e);
		}
	}

	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
			throws IOException, ServletException
	{
		HttpServletRequest httpRequest = (HttpServletRequest) servletRequest;
		HttpServletResponse httpResponse = (HttpServletResponse) servletResponse;
		try
		{
			actionMethod.invoke(actionObject, httpRequest, httpResponse);
		}
		catch (IllegalAccessException e)
		{
			WpsUtil.writeErrorMessage(httpResponse,
					"reflect invoke " + ACTION_CLASS + "#" + ACTION_METHOD + " error:" + e.getMessage());
		}
		catch (InvocationTargetException e)
		{
			// The action's own exception is unwrapped from the reflection wrapper, so the log and
			// the response carry its message.
			String msg = String.format("get file info failed: %s", e.getTargetException().getMessage());
			logger.error(msg, e.getTargetException());
			WpsUtil.writeErrorMessage(httpResponse, msg);
		}
	}

	@Override
	public void destroy()
	{
	}

}

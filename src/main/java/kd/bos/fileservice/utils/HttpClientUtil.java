/*
 * Sends GET and POST requests through Apache HttpClient and returns the response body as a string.
 * doGet copies headers onto a caller-built HttpGet. doPost builds an HttpPost, and
 * assemblyHeadersParams fills its headers and entity as a URL-encoded form, a multipart form or a
 * raw string body. Both paths end in sendRequest, which builds a new client per call with the
 * given timeout, executes the request, reads the entity and closes the client. The class shares no
 * state beyond its logger.
 */
package kd.bos.fileservice.utils;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.api.Probe;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.GzipDecompressingEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class HttpClientUtil {
	private static Log logger = LogFactory.getLog(HttpClientUtil.class);

	/**
	 * 创建httpclient.
	 */
	public static CloseableHttpClient getCloseableHttpsClients(String timeouts) {
		// The timeout is in milliseconds and is used for connect, socket read and pool wait alike;
		// null or empty gives 60000, and "30000" gives 30 seconds. A non-numeric value throws
		// NumberFormatException here, before the try block.
		int timeout = StringUtils.isNotEmpty(timeouts) ? Integer.parseInt(timeouts) : 60000;

		SSLConnectionSocketFactory scsf;
		try {
			scsf = SSLConnectionSocketFactory.getSocketFactory();
			return HttpClients.custom()
					.setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(timeout)
							.setSocketTimeout(timeout).setConnectionRequestTimeout(timeout).build())
					.setSSLSocketFactory(scsf).build();
		} catch (Exception e) {
			logger.error(e);
			// Any failure while building the client is logged and surfaced as a KDException with
			// the file service error code.
			throw new KDException(BosErrorCode.fileserviceException, new Object[]{e});
		}

	}

	/**
	 * 发送get请求
	 *
	 * @param get
	 * @param header
	 * @param timeout
	 */
	public static String doGet(HttpGet get, Map<String, String> header, String timeout)
			throws IOException, ParseException {
		// A null header map leaves the request unchanged.
		assemblyHeaders(get, header);
		return sendRequest(get, timeout);
	}

	/**
	 * 发送post请求
	 *
	 * @param url
	 * @param header
	 * @param postParam
	 * @param postBody
	 * @param isUrlEncodeParam 是否作为表单参数，true则把参数作为表单提交；false则把参数直接扔到body里
	 * @param isMultilData
	 * @param timeout
	 */
	public static String doPost(String url, Map<String, String> header, Map<String, Object> postParam,
			String postBody, boolean isUrlEncodeParam, boolean isMultilData, String timeout)
			throws IOException, ParseException {
		HttpPost post = new HttpPost(url);
		assemblyHeadersParams(post, header, postParam, postBody, isUrlEncodeParam, isMultilData);
		// No HttpContext is used for POST, so the plain execute path is taken.
		return sendRequest(post, null, timeout);
	}


	public static String sendRequest(HttpRequestBase method, String timeOut) throws IOException, ParseException {
		return sendRequest(method, null, timeOut);
	}

	/**
	 * 发送请求
	 *
	 * @param method
	 * @param httpContext
	 * @param timeout
	 */
	public static String sendRequest(HttpRequestBase method, HttpContext httpContext, String timeout)
			throws IOException, ParseException {
		long starTime = System.currentTimeMillis();
		String ret = null;
		// A new client is created for every call and closed in the finally block, so connections
		// are never reused across calls.
		HttpClient httpClient = getCloseableHttpsClients(timeout);
		try {
			Probe.touch("http");
			HttpResponse httpResponse;
			if (null == httpContext) {
				httpResponse = httpClient.execute(method);
			} else {
				httpResponse = httpClient.execute(method, httpContext);
			}
			HttpEntity entity = httpResponse.getEntity();

			if (200 == httpResponse.getStatusLine().getStatusCode()) {
				// Only 200 responses are checked. The header's string form is "name: value", so
				// this matches a value of exactly gzip, in any case, but not a list such as "gzip,
				// deflate".
				if (entity.getContentEncoding() != null
						&& "Content-Encoding: gzip".equalsIgnoreCase(entity.getContentEncoding().toString())) {
					httpResponse.setEntity(new GzipDecompressingEntity(httpResponse.getEntity()));
					entity = httpResponse.getEntity();
				}
			} else {
				// On a non-200 status only the code is logged; the body is still read and
				// returned, so a non-null result does not mean success.
				logger.error(
						"HttpClient sendRequest 请求失败，状态码：" + httpResponse.getStatusLine().getStatusCode());
			}

			// EntityUtils uses the charset from the entity's content type, falling back to
			// ISO-8859-1 when none is given.
			ret = EntityUtils.toString(entity);

		} catch (Exception e) {
			logger.error("HttpClient Request Exception:", e);
			// The exception is logged and rethrown unchanged, so callers still see the original
			// IOException or runtime exception.
			throw e;
		} finally {
			HttpClientUtils.closeQuietly(httpClient);
		}
		// Elapsed time is logged only when the request completes without an exception.
		logger.debug("HttpClient 本次访问耗时：" + (System.currentTimeMillis() - starTime));
		return ret;
	}

	public static void assemblyHeaders(HttpGet get, Map<String, String> header) {
		if (header == null) {
			return;
		}
		for (Map.Entry<String, String> entry : header.entrySet()) {
			get.setHeader(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * There are three body modes. With isFormParam true and isMultilData false the body is
	 * URL-encoded. With both true it is multipart. With isFormParam false it is a string body
	 * taken from postBody, or from postParam serialized as JSON when postBody is empty.
	 */
	public static void assemblyHeadersParams(HttpPost post, Map<String, String> header,
			Map<String, Object> postParam, String postBody, boolean isFormParam, boolean isMultilData) {
		if (header != null) {
			for (Map.Entry<String, String> entry : header.entrySet()) {
				post.setHeader(entry.getKey(), entry.getValue());
			}
		}

		try {

			if (isFormParam) {
				if (!isMultilData) {
					// 设置请求参数
					List<NameValuePair> nvps = new ArrayList<>();
					if (postParam != null) {
						for (Map.Entry<String, Object> entry : postParam.entrySet()) {
							// Values are cast to String, so a non-String value throws
							// ClassCastException, which is wrapped at the end of this method.
							nvps.add(new BasicNameValuePair(entry.getKey(), (String) entry.getValue()));
						}
					}
					// A null or empty parameter map still yields an empty form entity.
					post.setEntity(new UrlEncodedFormEntity(nvps, "utf-8"));
				} else {
					// In multipart mode a null parameter map leaves the request with no entity at
					// all.
					if (postParam != null) {
						// 创建请求参数
						MultipartEntityBuilder builder = MultipartEntityBuilder.create();
						builder.setCharset(Charset.forName("UTF-8"));
						builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

						// 文件流的文件名以 "<key>FileName&" 为键放在参数中，该键本身不作为文本参数提交
						for (Map.Entry<String, Object> entry : postParam.entrySet()) {
							// For example, {"file": stream, "fileFileName&": "a.pdf", "name": "x"}
							// yields a binary part "file" with file name a.pdf and a text part
							// name=x. A stream with no matching name key is sent as "FileName".
							if (entry.getValue() instanceof InputStream) {
								String key = entry.getKey();
								String fileName = (String) postParam.get(key + "FileName&");
								builder.addBinaryBody(key, (InputStream) entry.getValue(),
										ContentType.DEFAULT_BINARY, fileName != null ? fileName : "FileName");
							} else if (!entry.getKey().endsWith("FileName&")) {
								builder.addTextBody(entry.getKey(), (String) entry.getValue(),
										ContentType.TEXT_PLAIN);
							}
						}
						post.setEntity(builder.build());
					}
				}
			} else {
				StringEntity paramEntity;
				if (StringUtils.isEmpty(postBody)) {
					// StringEntity(String) defaults to text/plain with ISO-8859-1, so the body is
					// encoded in that charset.
					paramEntity = new StringEntity(JSON.toJSONString(postParam));
				} else {
					paramEntity = new StringEntity(postBody);
				}
				post.setEntity(paramEntity);
			}

		} catch (Exception e) {
			logger.error("post set entity error,exp:", e);
			// Any failure while building the entity, such as a bad cast or encoding, is logged and
			// rethrown as a KDException carrying the cause's message.
			throw new KDException(e, BosErrorCode.fileserviceException, "post set entity error:" + e.getMessage());
		}
	}

}

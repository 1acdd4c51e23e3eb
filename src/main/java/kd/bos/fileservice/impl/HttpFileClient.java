/*
 * Uploads files to and downloads them from an HTTP file server using Apache HttpClient. Each
 * public transfer method builds its own client through getHttpClient. That client picks its SSL
 * trust material from system properties, keyed by the target host, and falls back to the JVM
 * defaults. Uploads go out as a multipart POST with a JSON "header" part, and the JSON reply is
 * parsed into a map. Downloads hand back the response body as a stream that closes the client
 * along with itself, so the caller owns the connection until that stream is closed.
 */
package kd.bos.fileservice.impl;

import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

import kd.bos.api.Probe;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.ResolveUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.bos.util.resource.Resources;

import org.apache.commons.io.FilenameUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;

/**
 * Holds no instance state; every method is static and builds or closes its own HTTP client.
 */
public class HttpFileClient {
    private static final String FILESERVER_CLIENT_READ_TIMEOUT = "fileserver.client.readTimeout";
    private static final String FILESERVER_CLIENT_CONNECT_TIMEOUT = "fileserver.client.connectTimeout";
    private final static String FILESERVER_SSL_KEYSTORE_KEY = "fileserver.ssl.keystore";
    private final static String FILESERVER_SSL_KEYPASS_KEY = "fileserver.ssl.keypass";

    private static Log log = LogFactory.getLog(HttpFileClient.class);

    /**
     * Puts a fixed "magic" entry into the caller's header map before serialising it, so that map
     * is changed as a side effect. The input stream, response and client are closed on every path,
     * so the caller must not reuse in afterwards. uploadTimeout becomes the socket (read) timeout,
     * while the connect timeout comes from fileserver.client.connectTimeout with a default of
     * 5000.
     */
    public static Map<String, String> sendFile(String uploadUrl, int uploadTimeout, InputStream in, Map<String, String> header) throws InterruptedException {

        int connectTimeout = Integer.parseInt(System.getProperty(FILESERVER_CLIENT_CONNECT_TIMEOUT, "5000"));
        header.put("magic", "kdcomicinternal");
        String headerStr = ResolveUtils.resolveJson(header);
        CloseableHttpClient httpClient = null;
        CloseableHttpResponse response = null;
        try {
            httpClient = getHttpClient(uploadUrl);
          //set the timeouts
            RequestConfig.Builder requestConfigBuilder = RequestConfig.custom()
                    .setConnectTimeout(connectTimeout).setSocketTimeout(uploadTimeout);
            RequestConfig requestConfig = requestConfigBuilder.build();
            HttpPost httpPost = new HttpPost(uploadUrl);
            httpPost.setConfig(requestConfig);

            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            // The file part is always named "file" with the fixed filename "filename1"; the real
            // file name travels inside the JSON header part.
            builder.addBinaryBody("file", in, ContentType.MULTIPART_FORM_DATA, "filename1");
            builder.addTextBody("header", headerStr, ContentType.APPLICATION_JSON);
            httpPost.setEntity(builder.build());
            String ticket=header.get("ticket");
            // A "ticket" entry in the header map is also sent as a ticket cookie, on top of its
            // copy inside the JSON part.
            if(ticket!=null) {
            	httpPost.addHeader("Cookie","ticket="+ticket);
            }
            Probe.touch("http");
            response = httpClient.execute(httpPost);
            HttpEntity resEntity = response.getEntity();
            // The body is read in full as UTF-8 before the status is checked, so an error
            // response's text can be put in the exception.
            String respStr = EntityUtils.toString(resEntity, "UTF-8");
            EntityUtils.consume(resEntity);
            int code  = response.getStatusLine().getStatusCode();
            // 非网络或服务端异常，需要明确返回失败
            if(code!=200) {
                throw new KDException(BosErrorCode.uploadFailed, respStr);
            }
            return ResolveUtils.resolveJson(respStr);
        }catch (Exception e) {
            log.error(e);
            throw new KDException(BosErrorCode.uploadFailed, e.getMessage());
        }finally {
            //关闭连接
            if(in!=null) {
                try {
                    in.close();
                } catch (IOException e) {
                    log.error(e);
                }
            }
           if(response!=null) {
               try {
                   response.close();
               }catch (IOException e) {
                   log.error(e);
               }
           }
            if(httpClient!=null) {
                try{
                    httpClient.close();
                }catch (IOException e) {
                    log.error(e);
                }
            }
        }
    }


    /**
     * Builds the JSON argument map from the item and then copies headers over it, so caller
     * entries win on key clashes (for example a caller "version"). The item is closed in the
     * finally block on every path.
     */
    public static void uploadToFileServer(FileItem item, Map<String, String> headers, String httpUploadUrlPrefix) {
        Map<String, String> arg = new HashMap<>();
        arg.put("version", FileServiceVersion.VERSION1.toString());
        arg.put("url", item.getPath());
        arg.put("fileName", item.getFileName());
        arg.put("createNewFileWhenExists", String.valueOf(item.isCreateNewFileWhenExists()));
        if (headers != null) {
            arg.putAll(headers);
        }
        try {
            // A name without a dot is rejected before anything is sent: "report" fails while
            // "report.pdf" passes. A null file name skips this check.
            if(item.getFileName()!=null&&item.getFileName().indexOf(".")==-1)
            {
                throw new KDException(BosErrorCode.uploadFailed, "upload file " + item.getPath()+ Resources.getString(" failed. description: 文件扩展名不能为空",
                        "AbstractFileService_0", "bos-fileservice-sdk", new Object[0]));
            }
            // The fixed 10000 is passed to sendFile as the socket timeout for this upload.
            Map<String, String> result=sendFile(httpUploadUrlPrefix, /*timeout*/10000, item.getInputStream(),arg);
            // 客户端关闭连接
            item.close();
            if (result == null) {
                throw new KDException(BosErrorCode.uploadFailed, "upload timeout within 8 seconds" + item.getPath());
            }
        } catch (KDException e) {
            throw e;
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.uploadFailed, "upload " + item.getPath() + " failed.");
        }
        finally {
            item.close();
        }
    }

    /**
     * On success the returned map holds "INPUT_STREAM" (the body, wrapped by closeClientOnClose)
     * and "header" (the response headers). The client stays open until the caller closes that
     * stream. If a header name repeats, only the last value is kept.
     */
    public static Map<String, Object> getFileStreamAndHeader(String url,int connectionTimeout, int readTimeout, Map<String, String> header) throws KDException {
        HashMap<String, Object> result = new HashMap<>();
        CloseableHttpClient client = null;
        try {
            client = getHttpClient(url);
            HttpGet get = new HttpGet(url);
            //set the timeouts
            RequestConfig.Builder requestConfigBuilder = RequestConfig.custom()
                    .setConnectTimeout(connectionTimeout).setSocketTimeout(readTimeout);
            RequestConfig requestConfig =requestConfigBuilder.build();
            get.setConfig(requestConfig);

            if (header != null) {
                for (Map.Entry<String, String> entry : header.entrySet()) {
                    get.setHeader(entry.getKey(), entry.getValue());
                }
            }
            Probe.touch("http");
            HttpResponse response = client.execute(get);
            // On any status other than 200 the body text becomes the downloadFailed message; the
            // catch below then closes the client.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                HttpEntity resEntity = response.getEntity();
                String respStr = EntityUtils.toString(resEntity, "utf-8");
                throw new KDException(BosErrorCode.downloadFailed,  respStr);
            }

            Map<String, String> headerMap = new HashMap<>();
            for (Header h : response.getAllHeaders()) {
                headerMap.put(h.getName(), h.getValue());
            }
            result.put("INPUT_STREAM", closeClientOnClose(response.getEntity().getContent(), client));
            result.put("header", headerMap);
            return result;
        } catch (Exception e) {
            // Closes the client only on failure, because on success its ownership has moved into
            // the returned stream.
            HttpClientUtils.closeQuietly(client);
            throw new KDException(e, BosErrorCode.downloadFailed,  url + "error," + e.getMessage());
        }
    }


    /**
     * 返回的流关闭时一并关闭为它创建的客户端
     */
    public static InputStream closeClientOnClose(InputStream in, CloseableHttpClient client) {
        // The client is closed in finally, so it is released even when closing the wrapped stream
        // throws.
        return new FilterInputStream(in) {
            @Override
            public void close() throws IOException {
                try {
                    super.close();
                } finally {
                    client.close();
                }
            }
        };
    }

    /**
     * useSystemProperties lets JVM-wide HTTP settings apply. The connection-request and connect
     * timeouts both use the connect timeout, and the socket timeout uses the read timeout; each
     * call returns a new client that the caller must close.
     */
    public static CloseableHttpClient getHttpClient(String url) {
        int connectTimeout = HttpFileClient.getConnectTimeout();
        int readTimeout = HttpFileClient.getReadTimeout();
        SSLConnectionSocketFactory ssf =getSslConnectionSocketFactory(getConfigKeyRegion(url));

        return HttpClientBuilder.create().useSystemProperties()
                .setDefaultRequestConfig(RequestConfig.custom()
                        .setConnectionRequestTimeout(connectTimeout)
                        .setConnectTimeout(connectTimeout)
                        .setSocketTimeout(readTimeout)
                        .build()).setSSLSocketFactory(ssf).build();
    }
    /**
     * The keystore branch is taken when either the path or the password property is set. The
     * stored password is decoded with Encrypters.decode before the keystore, of the JVM default
     * type, is loaded as trust material only. Any failure is logged and rethrown as
     * fileserviceException.
     */
    private static SSLConnectionSocketFactory getSslConnectionSocketFactory(String keyRegion) {
        String keystorePath = getProperty(FILESERVER_SSL_KEYSTORE_KEY, keyRegion);
        String keystorePass = getProperty(FILESERVER_SSL_KEYPASS_KEY, keyRegion);
        boolean sslTrust=StringUtils.isEmpty(keystorePath)&&StringUtils.isEmpty(keystorePass);
        try {
            SSLConnectionSocketFactory scsf;
            if(!sslTrust) {
                KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                try (FileInputStream ins = new FileInputStream(FilenameUtils.normalize(keystorePath))) {
                    keystorePass= Encrypters.decode(keystorePass);
                    trustStore.load(ins, keystorePass.toCharArray());
                }
                SSLContext sslcontext = SSLContexts.custom().loadTrustMaterial(trustStore, null).build();
                scsf = new SSLConnectionSocketFactory(sslcontext, SSLConnectionSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            }else{  //未配置证书时使用系统默认的证书校验
                scsf= SSLConnectionSocketFactory.getSystemSocketFactory();
            }
            return scsf;
        } catch (Exception e) {
            log.error(e);
            throw new KDException(BosErrorCode.fileserviceException,e);
        }
    }
    /**
     * Looks up the host-specific key first and falls back to the global key when that is unset or
     * empty. For example, for host a.b.c it tries fileserver.ssl.keystore.a_b_c and then
     * fileserver.ssl.keystore.
     */
    private static String getProperty(String key, String region) {
        String value = System.getProperty(key + "." + region);
        if (StringUtils.isEmpty(value)) {
            return System.getProperty(key);
        } else {
            return value;
        }
    }
    /**
     * Turns the URL host into a property suffix by replacing dots with underscores. A malformed
     * URL gives an empty region, so the host-specific lookup uses the key followed by a bare dot
     * before falling back.
     */
    private static String getConfigKeyRegion(String url){
        String region;
        try {
            URL u = new URL(url);
            String host = u.getHost();
            region = host.replaceAll("\\.", "_");
        } catch (Exception e) {
            region = "";
        }
        return region;
    }
    /**
     * Same as getHttpClient(url), except that a positive readTimeOut overrides the property; zero
     * or a negative value falls back to getReadTimeout().
     */
    public static CloseableHttpClient getHttpClient(int readTimeOut,String url) {
        int connectTimeout = HttpFileClient.getConnectTimeout();
        if(readTimeOut<=0){
            readTimeOut = HttpFileClient.getReadTimeout();
        }
        SSLConnectionSocketFactory ssf =getSslConnectionSocketFactory(getConfigKeyRegion(url));
        return HttpClientBuilder.create().useSystemProperties()
                .setDefaultRequestConfig(RequestConfig.custom()
                        .setConnectionRequestTimeout(connectTimeout)
                        .setConnectTimeout(connectTimeout)
                        .setSocketTimeout(readTimeOut)
                        .build()).setSSLSocketFactory(ssf).build();
    }

    /**
     * Closes the response before the client. Each is null-checked, and IOExceptions are only
     * logged, so cleanup never throws.
     */
    public static void closeClientAndResponse(CloseableHttpClient client, CloseableHttpResponse response) {
        if(response!=null) {
            try {
                response.close();
            }catch (IOException e) {
                log.error(e);
            }
        }
        if(client!=null) {
            try{
                client.close();
            }catch (IOException e) {
                log.error(e);
            }
        }
    }
    /**
     * Re-reads the property on every call; a non-integer value throws NumberFormatException.
     */
    public static int getConnectTimeout() {
        return Integer.parseInt(System.getProperty(HttpFileClient.FILESERVER_CLIENT_CONNECT_TIMEOUT, "5000"));
    }
    public static int getReadTimeout() {
        // Defaults to 10000 when fileserver.client.readTimeout is unset.
        return Integer.parseInt(System.getProperty(HttpFileClient.FILESERVER_CLIENT_READ_TIMEOUT, "10000"));
    }
}

/*
 * Picks a reachable server in rotation from a system property that separates addresses with "||".
 * The constructor parses the property, builds one HTTP client per address in a shared map, and
 * re-parses whenever the configuration changes. select advances a shared atomic counter and probes
 * the chosen address with a GET. On failure it rebuilds that address's client, probes once more,
 * then moves on until each address has been tried once. An empty property throws at construction,
 * but after a later change it is only stored and thrown from select.
 */
package kd.bos.fileservice.multiserver;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.impl.HttpFileClient;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.StringUtils;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * The type Round robin server selector.
 */
public class RoundRobinDispatcher implements Dispatcher {
    /**
     * The Servers.
     * 服务集群
     */
    private List<String> servers = new ArrayList<>(6);
    /**
     * The Servers map.
     * 服务集群的连接池
     */
    private Map<String, CloseableHttpClient> serversMap = new ConcurrentHashMap<>(6);
    /**
     * The Atomic index.
     * 记录索引的对象
     */
    private AtomicInteger atomicIndex = new AtomicInteger(0);
    /**
     * The Logger.
     */
    private static Log logger = LogFactory.getLog(RoundRobinDispatcher.class);

    private final ErrorCode configErrorCode;
    /**
     * 初始化错误
     */
    private KDException error;


  /**
   * Instantiates a new Round robin server selector.
   *
   */
  public RoundRobinDispatcher(String configKey, ErrorCode configErrorCode) {
    this.configErrorCode = configErrorCode;
    // init runs with throwNow set, so a dispatcher whose property is empty at construction is
    // never created.
    this.init(configKey);
    //监听配置变更
    ConfigurationUtil.observeChange(configKey, (key, newValue) ->this.reInit(configKey, false));
  }

  /**
   * Init.
   */
  private void init(String configKey) {
    this.reInit(configKey, true);
  }

  private void reInit(String configKey, boolean throwNow){
    String value = System.getProperty(configKey);
    if (StringUtils.isEmpty(value)) {
      if (throwNow) {
        throw new KDException(configErrorCode, new Object[]{"server config " + configKey + " is required"});
      }
      // A change that empties the value keeps the old server list but makes every select throw
      // this stored error until a non-empty value arrives.
      error = new KDException(configErrorCode, new Object[]{"server config " + configKey + " is required"});
      return;
    }
    error = null;
    List<String> newServers = new ArrayList<>(6);
    if (value.contains("||")) {
      String[] split = value.split("\\|\\|");
      for (String s : split) {
        newServers.add(s.trim());
      }
    } else {
      newServers.add(value.trim());
    }
    //把地址路由赋值给全局变量,保证地址在使用过程中不会被修改
    this.servers = newServers;
    //实例化地址对应的连接池，关闭被替换的和不再配置的旧连接池
    newServers.forEach(uri -> HttpClientUtils.closeQuietly(this.serversMap.put(uri, HttpFileClient.getHttpClient(uri))));
    new ArrayList<>(this.serversMap.keySet()).stream().filter(uri -> !newServers.contains(uri))
        .forEach(uri -> HttpClientUtils.closeQuietly(this.serversMap.remove(uri)));
  }

  @Override
  public String select() {
    KDException ex = error;
    if (ex != null) {
      throw ex;
    }
    // i counts addresses probed. With three servers, at most three consecutive slots starting from
    // the next rotation position are tried before the exception.
    String server = this.getNext();
    int len = this.servers.size();
    int i = 1;
    //从轮询节点开始，去连接Server,如果服务不可用，则一直轮询
    while (!this.isConnect(server)) {
      if (i >= len) {
        throw new KDException(configErrorCode, new Object[]{"The config of server is unavailable!"});
      }
      i++;
      server = this.getNext();
    }
    return server;
  }

  @Override
  public List<String> getServers() {
    // Returns a copy, so callers cannot change the list that select rotates over.
    List<String> servers = new ArrayList<>(this.servers.size());
    servers.addAll(this.servers);
    return servers;
  }

  /**
   * Gets next.
   * 获得服务地址
   * @return the next
   */
  private String getNext() {
    int oldIdx;
    int next;
    do {
      oldIdx = atomicIndex.get();
      // Wrapping to 0 instead of overflowing keeps next % size non-negative. The first call after
      // construction moves the counter from 0 to 1, so with 3 servers it picks index 1; a counter
      // of 4 becomes 5 and gives index 2.
      next = oldIdx >= Integer.MAX_VALUE ? 0 : oldIdx + 1;
    } while (!this.atomicIndex.compareAndSet(oldIdx, next));
    //用服务数量进行取模，得到非负的服务索引；只读一次servers，配置变更时下标仍在同一列表内
    List<String> servers = this.servers;
    int index = next % servers.size();
    return servers.get(index);
  }

  /**
   * Is connect boolean.
   *
   * @param uri uri地址
   * @return the boolean
   */
  private boolean isConnect(String uri) {
    // Both probes count any completed response as reachable, whatever its status code; only an
    // exception counts as a failure.
    CloseableHttpClient httpClient = serversMap.get(uri);
    try {
      HttpGet httpget = new HttpGet();
      httpget.setURI(new URI(uri));
      CloseableHttpResponse httpresponse = httpClient.execute(httpget);
      EntityUtils.consume(httpresponse.getEntity());
      return true;
    } catch (Exception e) {
      //重新赋值链接池,再判断一次
      this.reInitClient(uri);
      return this.isConnectExceptInit(uri);
    }
  }

  /**
   * Is connect except init boolean.
   *
   * @param uri the uri
   * @return the boolean
   */
  private boolean isConnectExceptInit(String uri) {
    CloseableHttpClient httpClient = serversMap.get(uri);
    try {
      HttpGet httpget = new HttpGet();
      httpget.setURI(new URI(uri));
      CloseableHttpResponse httpresponse = httpClient.execute(httpget);
      EntityUtils.consume(httpresponse.getEntity());
      return true;
    } catch (Exception e) {
      logger.error("The server connection is unavailable:" + uri + ":" + e, e);
      return false;
    }
  }

    /**
     * 再次对改服务生成连接池
     *
     * @param uri the uri
     */
    private synchronized void reInitClient(String uri) {
        // Puts a fresh client from HttpFileClient.getHttpClient into the map and closes the one it
        // replaces; isConnectExceptInit's retry reads that new entry.
        HttpClientUtils.closeQuietly(serversMap.put(uri, HttpFileClient.getHttpClient(uri)));
    }
}

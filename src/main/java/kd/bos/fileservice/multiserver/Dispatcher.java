package kd.bos.fileservice.multiserver;

import java.util.List;

/**
 * The interface Dispatcher.
 * 服务选择器
 */
public interface Dispatcher {
  /**
   * Select string.
   * 使用策略,选择一个可用的服务
   *
   * @return the selected server
   */
  String select();

  /**
   * Gets all servers.
   *
   * @return the servers
   */
  List<String> getServers();
}

/*
 * Keeps one RoundRobinDispatcher per configuration key in a static concurrent map. Every caller
 * asking for the same key shares that dispatcher's server list, rotation index and connection
 * pools.
 */
package kd.bos.fileservice.multiserver;

import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.ErrorCode;

/**
 * The type Dispatcher factory.
 */
public class DispatcherFactory {
  private static ConcurrentHashMap<String, Dispatcher> instancesMap = new ConcurrentHashMap<>();

  /**
   * 建立新的dispatcher,同一个key值返回同一实例
   *
   * @param configKey the config key
   * @param configErrorCode the config error code
   * @return dispatcher
   */
  public static Dispatcher build(String configKey, ErrorCode configErrorCode) {
    // For a key that already has a dispatcher, the error code passed here is ignored and the first
    // caller's code stays in use.
    return instancesMap.computeIfAbsent(configKey, key -> new RoundRobinDispatcher(configKey, configErrorCode));
  }
}

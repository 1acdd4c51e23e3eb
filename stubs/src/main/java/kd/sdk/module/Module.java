/*
 * Stand-in for the SDK marker interface kd.sdk.module.Module.
 */
package kd.sdk.module;

public interface Module {
}

/*
 * Stand-in for the SDK marker annotation kd.sdk.annotation.SdkInternal.
 */
package kd.sdk.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Documented
@Retention(RetentionPolicy.CLASS)
public @interface SdkInternal {
}

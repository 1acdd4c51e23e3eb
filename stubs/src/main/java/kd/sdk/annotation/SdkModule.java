/*
 * Stand-in for the SDK annotation kd.sdk.annotation.SdkModule that names a module's packages.
 */
package kd.sdk.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SdkModule {
    String name();

    String[] includePackages() default {};

    String desc() default "";
}

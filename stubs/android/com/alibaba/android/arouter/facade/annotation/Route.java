/*
 * Stand-in for ARouter's @Route annotation: the router library is not served by a registry. Only
 * path is used by the app. Kept at runtime so the stand-in router can read it by reflection (the
 * real router reads routes generated at build time instead).
 */
package com.alibaba.android.arouter.facade.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Route {
    String path();
}

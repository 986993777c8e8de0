/*
 * Stand-in for the BSP deploy utility of the host platform (not served by Maven Central):
 * only the member that the project calls, reading the process environment.
 */
package com.huawei.bsp.deploy.util;

public final class SystemUtil {
    private SystemUtil() {
    }

    public static String getenv(String name) {
        return System.getenv(name);
    }
}

/*
 * Stand-in for the KMC key type of the BSP encryption CBB (not served by Maven Central).
 */
package com.huawei.bsp.encrypt.cbb;

public enum KeyType {
    LOCAL
}

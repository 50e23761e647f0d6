/*
 * Holds string keys for Intent extras that carry order data, such as the lock MAC, creation time
 * and lock password, between screens. Each key is a full string under com.dortevex.cloudpark.
 */
package com.dortevex.cloudpark.order;

public class OrderConstant
{
    public static final String EXTRA_PHONEHOLDER_ORDER_DATA = "com.dortevex.cloudpark.EXTRA_PHONEHOLDER_ORDER_DATA";

    // 蓝牙解锁
    public static final String EXTRA_ORDER_BLUETOOTH_VALUE = "com.dortevex.cloudpark.EXTRA_ORDER_BLUETOOTH_VALUE";

    // 智能锁MAC
    public static final String EXTRA_ORDER_MAC = "com.dortevex.cloudpark.EXTRA_ORDER_MAC";

    // 创建时间
    public static final String EXTRA_ORDER_TIME = "com.dortevex.cloudpark.EXTRA_ORDER_TIME";

    // 车位锁的密码
    public static final String EXTRA_ORDER_PASSWORD = "com.dortevex.cloudpark.EXTRA_ORDER_PASSWORD";

}

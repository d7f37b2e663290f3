package com.calmeto.main.request;

/**
 * 公共全局值
 */
public class ApiValues {

    /**
     * 用于存放应用全局共享的数据值
     */
    public static String sharedValue = "";
}

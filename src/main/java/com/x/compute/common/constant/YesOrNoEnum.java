/*
 * Maps a Boolean to its Chinese yes or no label; null and false both give NO's label.
 */
package com.x.compute.common.constant;

/**
 * 是否
 */
public enum YesOrNoEnum {
    YES("是"),
    NO("否");

    private final String chineseValue;

    YesOrNoEnum(String chineseValue) {
        this.chineseValue = chineseValue;
    }

    public static String getChineseValue(Boolean value) {
        return (Boolean.TRUE.equals(value) ? YES : NO).chineseValue;
    }
}

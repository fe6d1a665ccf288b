/*
 * Enumerates variable types, each with an integer code that MyBatis-Plus stores through @EnumValue
 * and a default used when a formula yields null.
 */
package com.x.compute.common.constant;

import com.baomidou.mybatisplus.annotation.EnumValue;

/**
 * 变量类型，以序号存储（与ComputeTemp的Integer类型varType一致）
 */
public enum VarTypeEnum {
    /**
     * 数值
     */
    NUMBER(0, 0),
    /**
     * 文本
     */
    STRING(1, ""),
    /**
     * 日期
     */
    DATE(2, "");

    @EnumValue
    private final int code;

    /**
     * 计算结果为空时的缺省值
     */
    public final Object defaultValue;

    VarTypeEnum(int code, Object defaultValue) {
        this.code = code;
        this.defaultValue = defaultValue;
    }
}

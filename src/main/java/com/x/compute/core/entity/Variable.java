package com.x.compute.core.entity;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 表中注册的变量
 */
@Data
@AllArgsConstructor
public class Variable {
    /**
     * 表id
     */
    private String tableId;

    /**
     * 表中文名
     */
    private String tableName;

    /**
     * 变量名
     */
    private String name;

    /**
     * 变量描述
     */
    private String desc;
}

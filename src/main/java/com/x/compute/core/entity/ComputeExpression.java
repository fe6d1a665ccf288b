package com.x.compute.core.entity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 动态解析表达式
 *
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class ComputeExpression {
    /**
     * 表达式
     */
    private String expression;

    /**
     * 原始表达式
     */
    private String originalExpression;
}

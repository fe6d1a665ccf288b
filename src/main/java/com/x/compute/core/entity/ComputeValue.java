package com.x.compute.core.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 变量计算前后的值
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ComputeValue {
    /**
     * 原值
     */
    private String oldValue;

    /**
     * 新值
     */
    private String newValue;
}

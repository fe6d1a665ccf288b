/*
 * Gives each row of a column data source a settable Long id.
 */
package com.x.compute.core.entity;

/**
 * 行数据集合中的一行，由ColumnVarHandle.dataSource返回；实现类需声明id字段
 */
public interface ComputeColumn {

    Long getId();

    void setId(Long id);
}

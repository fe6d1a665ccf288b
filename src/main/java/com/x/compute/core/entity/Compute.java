package com.x.compute.core.entity;

import com.baomidou.mybatisplus.annotation.FieldStrategy;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.x.compute.common.constant.VarTypeEnum;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * 计算表达式记录
 *
 */
@AllArgsConstructor
@NoArgsConstructor
@Data
@Builder
@Accessors(chain = true)
@TableName("compute")
public class Compute {
    /**
     * 主键
     */
    private Long id;

    /**
     * 表单id
     */
    private Long formId;

    /**
     * 表id
     */
    private String tableId;

    /**
     * 数据id
     */
    private String businessId;

    /**
     * 变量名
     */
    private String var;

    /**
     * 变量类型，参考：{@link VarTypeEnum}
     */
    private VarTypeEnum varType;

    /**
     * 变量全名
     */
    private String varFullName;

    /**
     * 变量的值
     */
    private String varValue;

    /**
     * 变量引用的值
     */
    @TableField(updateStrategy = FieldStrategy.IGNORED)
    private String referenceValueMap;

    /**
     * 表达式
     */
    private String expression;

    /**
     * 原始表达式
     */
    @TableField(updateStrategy = FieldStrategy.IGNORED)
    private String originalExpression;

    /**
     * 计算表达式的参照变量
     */
    @TableField(updateStrategy = FieldStrategy.IGNORED)
    private String referenceVar;

    /**
     * 创建时间
     */
    private Date createTime;

    /**
     * 更新时间
     */
    private Date updateTime;

    /**
     * 删除状态
     */
    private Boolean deleted;
}

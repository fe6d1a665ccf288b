package com.x.compute.core.entity;

import com.baomidou.mybatisplus.annotation.FieldStrategy;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import java.util.Date;

/**
 * <p>
 * 计算资产公式表
 * </p>
 */
@Data
@EqualsAndHashCode(callSuper = false)
@TableName("compute_temp")
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Accessors(chain = true)
public class ComputeTemp {

    /**
     * 主键id
     */
    private Long id;

    /**
     * 表格id
     */
    private Long formId;

    /**
     * 变量集id
     */
    private String tableId;

    /**
     * 业务id
     */
    private String businessId;

    /**
     * 变量名
     */
    private String var;
    
    /**
     * 变量类型
     */
    private Integer varType;

    /**
     * 变量中文名
     */
    private String varFullName;
    
    /**
     * 变量值
     */
    private String varValue;
    
    /**
     * 变量参考值组装Map（更新时允许置空）
     */
    @TableField(updateStrategy = FieldStrategy.IGNORED)
    private String referenceValueMap;
    
    /**
     * 计算公式
     */
    private String expression;

    /**
     * 前端展示的原始计算公式
     */
    @TableField(updateStrategy = FieldStrategy.IGNORED)
    private String originalExpression;
    
    /**
     * 参考变量
     */
    @TableField(updateStrategy = FieldStrategy.IGNORED)
    private String referenceVar;

    /**
     * 记录创建日期
     */
    private Date createTime;

    /**
     * 修改日期
     */
    private Date updateTime;
    
    /**
     * 删除标识
     */
    private Boolean deleted;
}

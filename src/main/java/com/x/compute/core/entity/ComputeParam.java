/*
 * Carries one variable's formula request: table id, business id, variable name, value type and
 * expression must be present, while id and the original display expression may be absent.
 */
package com.x.compute.core.entity;

import com.x.compute.common.constant.VarTypeEnum;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ComputeParam {

    //  ========================================================== 主键
    /**
     * 主键
     */
    private Long id;

    //  ========================================================== 业务
    /**
     * 表id
     */
    @NotBlank(message = "表格id不能为空")
    private String tableId;
    /**
     * 业务主键
     */
    @NotBlank(message = "业务id不能为空")
    private String businessId;
    /**
     * 变量名
     */
    @NotBlank(message = "变量不能为空")
    private String var;
    /**
     * 变量值类型
     */
    @NotNull(message = "变量值类型不能为空")
    private VarTypeEnum varType;
    /**
     * 计算公式
     */
    @NotBlank(message = "计算公式不能为空")
    private String expression;
    /**
     * 前端展示的原始计算公式
     */
    private String originalExpression;
}

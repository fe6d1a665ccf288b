package com.x.compute.core.util;

import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;

import com.x.compute.common.constant.VarTypeEnum;
import com.x.compute.common.constant.YesOrNoEnum;
import com.x.compute.core.annotation.ComputeVar;
import com.x.compute.core.context.VariableContext;
import com.x.compute.core.entity.ComputeExpression;
import com.x.compute.core.entity.ComputeParam;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builders for ComputeParam. Every build draws a fresh snowflake id, so two calls for the same
 * variable yield different ids.
 */
public class ComputeParamUtils {

    private static final Logger log = LogManager.getLogger(ComputeParamUtils.class);

    private ComputeParamUtils() { throw new IllegalStateException("Utility class"); }

    /**
     * 构建 ComputeParam 对象
     *
     * @param businessId
     * @param varType
     * @param expression
     * @return
     */
    public static ComputeParam buildVar(String businessId, String tableId, String var,
        VarTypeEnum varType, ComputeExpression expression) {
        // Keeps the original expression alongside the computed one; the String overload below
        // leaves it unset.
        return ComputeParam.builder().id(IdUtil.getSnowflakeNextId()).businessId(businessId.toString()).var(var)
            .tableId(tableId).expression(expression.getExpression()).varType(varType)
            .originalExpression(expression.getOriginalExpression()).build();
    }

    /**
     * 构建 ComputeParam 对象
     *
     * @param businessId
     * @param varType
     * @return
     */
    public static ComputeParam buildVar(String businessId, String tableId, String var,
        VarTypeEnum varType, String expression) {
        return ComputeParam.builder().id(IdUtil.getSnowflakeNextId()).businessId(businessId.toString()).var(var)
            .tableId(tableId).expression(expression).varType(varType).build();
    }

    /** 构建变量值 */
    public static List<ComputeParam> buildVars(String businessId, Object source, Object target) {
        // One param per @ComputeVar field of target, with the value read from the same-named field
        // of source.
        List<ComputeParam> paramList = new ArrayList<>();
        Class clazz = target.getClass();

        // The target's class must be a registered @ComputeTable bean class; a blank id is then the
        // class name.
        String tableId = getTableId(clazz);

        // Only fields declared on the target class itself are scanned; inherited fields are not.
        Field[] fields = clazz.getDeclaredFields();
        for (Field field : fields) {
            ComputeVar varAnnotation = field.getAnnotation(ComputeVar.class);
            if (varAnnotation != null) {
                try {
                    field.setAccessible(true);
                    // 变量名优先使用ComputeVar注解上的name属性值，无则再根据当前变量所代表的字段名来确定
                    String varName = varAnnotation.name();
                    varName = StrUtil.isNotBlank(varName) ? varName : field.getName();

                    // If source has no field of this name, the NoSuchFieldException is caught and
                    // no param is added for it.
                    Field sourceField = source.getClass().getDeclaredField(field.getName());
                    sourceField.setAccessible(true);

                    Object fieldValue = sourceField.get(source);
                    // A null source value, like a missing source field, adds no param.
                    if (fieldValue == null) {
                        continue;
                    }
                    ComputeParam param;
                    // ComputeExpression values keep their expression; any other value becomes a
                    // constant through buildWithoutVar.
                    if (fieldValue instanceof ComputeExpression) {
                        ComputeExpression expression = (ComputeExpression)fieldValue;
                        param = ComputeParamUtils.buildVar(businessId, tableId, varName, varAnnotation.type(), expression);
                    } else {
                        param = ComputeParamUtils.buildWithoutVar(businessId, tableId, varName,
                            varAnnotation.type(), fieldValue.toString());
                    }

                    // 如果当前被标记注解的字段类型为Long
                    // 则将ComputeParam的id值设置到该字段中去
                    if (field.getType().equals(Long.class)) {
                        // A Long field on target receives the generated param id, so target holds
                        // the id of the param built for it.
                        field.set(target, param.getId());
                    }
                    paramList.add(param);
                } catch (IllegalAccessException | NoSuchFieldException e) {
                }
            }
        }
        return paramList;
    }

    /**
     * 构建常量 ComputeParam 对象
     *
     * @param businessId
     * @param var
     * @param value
     * @return
     */
    public static ComputeParam buildWithoutVar(String businessId, String tableId, String var,
        VarTypeEnum varType, Object value) {
        // Only STRING values are quoted: "abc" becomes 'abc', while NUMBER 12 stays 12.
        String expression =
            varType.equals(VarTypeEnum.STRING) ? StrUtil.wrap(value.toString(), "'") : value.toString();
        return ComputeParamUtils.buildVar(businessId, tableId, var, varType, expression);
    }

    /**
     * 构建常量 ComputeParam 对象
     *
     * @param businessId
     * @param var
     * @param value
     * @return
     */
    public static ComputeParam buildWithoutVar(String businessId, String tableId, String var, String value) {
        // Always typed STRING, with the value wrapped in single quotes.
        String expression = StrUtil.wrap(value, "'");
        return ComputeParamUtils.buildVar(businessId, tableId, var, VarTypeEnum.STRING, expression);
    }

    /**
     * 构建常量 ComputeParam 对象
     *
     * @param businessId
     * @param var
     * @param value
     * @return
     */
    public static ComputeParam buildWithoutVar(String businessId, Class clazz, String var, String value) {
        String expression = StrUtil.wrap(value, "'");
        return ComputeParamUtils.buildVar(businessId, getTableId(clazz), var, VarTypeEnum.STRING, expression);
    }

    /**
     * 构建常量 ComputeParam 对象
     *
     * @param businessId
     * @param var
     * @param value
     * @return
     */
    public static ComputeParam buildWithoutVar(String businessId, String tableId, String var, Boolean value) {
        // A Boolean is stored as the quoted text from YesOrNoEnum, typed STRING rather than as a
        // boolean.
        String expression = StrUtil.wrap(YesOrNoEnum.getChineseValue(value), "'");
        return ComputeParamUtils.buildVar(businessId, tableId, var, VarTypeEnum.STRING, expression);
    }

    /**
     * 构建常量 ComputeParam 对象
     *
     * @param businessId
     * @param var
     * @param value
     * @return
     */
    public static ComputeParam buildWithoutVar(String businessId, String tableId, String var, Number value) {
        // Numbers are left unquoted and typed NUMBER, e.g. 3.5 becomes the expression 3.5.
        return ComputeParamUtils.buildVar(businessId, tableId, var, VarTypeEnum.NUMBER, value.toString());
    }

    /**
     * 构建 number 计算变量 ComputeParam 对象
     *
     * @param businessId
     * @param tableId
     * @param var
     * @param expression
     * @return
     */
    public static ComputeParam buildNumberVar(String businessId, String tableId, String var, ComputeExpression expression) {
        return ComputeParamUtils.buildVar(businessId, tableId, var, VarTypeEnum.NUMBER, expression);
    }

    /**
     * 构建 number 计算变量 ComputeParam 对象
     *
     * @param businessId
     * @param clazz
     * @param var
     * @param expression
     * @return
     */
    public static ComputeParam buildNumberVar(String businessId, Class clazz, String var, ComputeExpression expression) {
        return ComputeParamUtils.buildVar(businessId, getTableId(clazz), var, VarTypeEnum.NUMBER, expression);
    }

    /**
     * 构建 number 计算变量 ComputeParam 对象
     *
     * @param businessId
     * @param tableId
     * @param var
     * @param expression
     * @return
     */
    public static ComputeParam buildNumberVar(String businessId, String tableId, String var, String expression) {
        return ComputeParamUtils.buildVar(businessId, tableId, var, VarTypeEnum.NUMBER, expression);
    }

    /**
     * 构建 string 计算变量 ComputeParam 对象
     *
     * @param businessId
     * @param tableId
     * @param var
     * @param expression
     * @return
     */
    public static ComputeParam buildStringVar(String businessId, String tableId, String var, ComputeExpression expression) {
        return ComputeParamUtils.buildVar(businessId, tableId, var, VarTypeEnum.STRING, expression);
    }

    /**
     * 构建 date 计算变量 ComputeParam 对象
     *
     * @param businessId
     * @param tableId
     * @param var
     * @param expression
     * @return
     */
    public static ComputeParam buildDateVar(String businessId, String tableId, String var, ComputeExpression expression) {
        return ComputeParamUtils.buildVar(businessId, tableId, var, VarTypeEnum.DATE, expression);
    }

    /**
     * 构建 date 计算变量 ComputeParam 对象
     *
     * @param businessId
     * @param tableId
     * @param var
     * @param expression
     * @return
     */
    public static ComputeParam buildDateVar(String businessId, String tableId, String var, String expression) {
        return ComputeParamUtils.buildVar(businessId, tableId, var, VarTypeEnum.DATE, expression);
    }

    /**
     * 构建带新字段名及businessId的ColumnValue
     *
     * @param businessId 业务ID
     * @param valueMap <字段名，变量值>
     * @param columnMap <原字段名，新字段名>
     * @return <新字段名, <businessId, value>>
     */
    public static Map<String, Map<String, Object>> buildColumnParam(String businessId,
        Map<String, Object> valueMap, Map<String, String> columnMap) {
        // Only keys of columnMap appear in the result. Example: businessId "7", valueMap {a=1},
        // columnMap {a=b} gives {b={7=1}}; a key missing from valueMap maps to null.
        Map<String, Map<String, Object>> columnValueMap = new HashMap<>();
        columnMap.forEach((k, v) -> {
            Map<String, Object> map = new HashMap<>();
            map.put(businessId.toString(), valueMap.get(k));
            columnValueMap.put(v, map);
        });
        return columnValueMap;
    }

    private static String getTableId(Class clazz) {
        String tableId = VariableContext.classRefTableMap.get(clazz);
        // The class must be registered in VariableContext.classRefTableMap; otherwise this throws
        // IllegalArgumentException.
        Assert.notBlank(tableId);
        return tableId;
    }

}

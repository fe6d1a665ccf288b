/*
 * Builds the underscore-joined Aviator variable names for row, column-sum and column variables,
 * and compiles and runs Aviator expressions over a map from those names to values. The name
 * builders only concatenate: (item, price) gives item_price, its sum item_price_sum and its column
 * item_price_column. Expressions are compiled with Aviator's cache flag set, so a repeated formula
 * reuses one compiled form.
 */
package com.x.compute.common.util;

import cn.hutool.core.util.NumberUtil;
import cn.hutool.core.util.StrUtil;

import com.googlecode.aviator.AviatorEvaluator;
import com.x.compute.common.constant.VarTypeEnum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * 变量命名及Aviator公式计算。变量全名为一个Aviator变量名，各部分以下划线相连，如 price_1
 */
public class ComputeUtils {

    private static final String SEPARATOR = "_";

    private static final String SUM_SUFFIX = "_sum";

    private static final String COLUMN_SUFFIX = "_column";

    private ComputeUtils() { throw new IllegalStateException("Utility class"); }

    /**
     * 变量全名：行变量为 (变量名, 业务id)，表中注册的单元格变量为 (表id, 变量名)
     */
    public static String getVarFullName(String prefix, String suffix) {
        return prefix + SEPARATOR + suffix;
    }

    /**
     * 列合计变量名
     */
    public static String getColumnSumVarName(String var) {
        return var + SUM_SUFFIX;
    }

    /**
     * 列合计变量全名
     */
    public static String getColumnSumVarFullName(String tableId, String var) {
        return getColumnSumVarFullName(tableId, var, true);
    }

    /**
     * 列合计变量全名
     *
     * @param toSumVarName true-var为被合计的变量名；false-var已是合计变量名
     */
    public static String getColumnSumVarFullName(String tableId, String var, boolean toSumVarName) {
        // With toSumVarName false the name is used as given, so (item, price_sum, false) and
        // (item, price, true) both give item_price_sum.
        return getVarFullName(tableId, toSumVarName ? getColumnSumVarName(var) : var);
    }

    /**
     * 行数据集合变量全名，其值为 Map<业务id, 值>
     */
    public static String getColumnVarFullName(String tableId, String var) {
        return getVarFullName(tableId, var) + COLUMN_SUFFIX;
    }

    /**
     * 表达式引用的变量全名（不含作为函数参数的运算符，如 reduce 中的 +）
     */
    public static List<String> getVarFullNames(VarTypeEnum varType, String expression) {
        if (StrUtil.isBlank(expression)) {
            return new ArrayList<>();
        }
        // Drops names that cannot start a Java identifier, such as the + operator passed to
        // reduce.
        return AviatorEvaluator.compile(expression, true).getVariableFullNames().stream()
            .filter(name -> Character.isJavaIdentifierStart(name.charAt(0)))
            .collect(Collectors.toList());
    }

    /**
     * 计算表达式，数值公式中的数字文本按数值参与计算
     *
     * @param varMap <变量全名, 值>，行数据集合变量的值为 Map<业务id, 值>
     * @return 计算结果，为空时取变量类型的缺省值
     */
    public static String execute(VarTypeEnum varType, Map<String, Object> varMap, String expression) {
        // A blank expression skips compilation; values are converted first, so numeric text takes
        // part in NUMBER arithmetic as BigDecimal.
        Object result = StrUtil.isBlank(expression) ? null
            : AviatorEvaluator.compile(expression, true).execute((Map<String, Object>) toValue(varType, varMap));
        // A null result becomes the type default: "0" for NUMBER, "" for STRING and DATE.
        return result == null ? varType.defaultValue.toString() : result.toString();
    }

    /**
     * Copies maps into new HashMaps recursively, so a column value Map<business id, value> is
     * converted entry by entry and the caller's map is left unchanged.
     */
    private static Object toValue(VarTypeEnum varType, Object value) {
        if (value instanceof Map) {
            Map<Object, Object> valueMap = new HashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> valueMap.put(k, toValue(varType, v)));
            return valueMap;
        }
        // Text such as "12.5" is converted only for NUMBER; other types and non-numeric text pass
        // through as they are.
        if (VarTypeEnum.NUMBER.equals(varType) && value instanceof String && NumberUtil.isNumber((String) value)) {
            return NumberUtil.toBigDecimal((String) value);
        }
        return value;
    }
}

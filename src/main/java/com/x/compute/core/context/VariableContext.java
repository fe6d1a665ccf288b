/*
 * Builds a global registry of computation tables and variables at startup. After Spring hands over
 * the application context, afterPropertiesSet scans every bean annotated with ComputeTable,
 * records its table id and name, and turns each ComputeVar field into Variable entries in the
 * static maps: a cell variable always, plus a sum variable and a column variable when the field's
 * flags ask for them. The static lookups getTableId and getColumnVarMap read these maps, so they
 * only return data once that scan has run.
 */
package com.x.compute.core.context;

import cn.hutool.core.util.StrUtil;

import com.x.compute.common.util.ComputeUtils;
import com.x.compute.core.annotation.ComputeTable;
import com.x.compute.core.annotation.ComputeVar;
import com.x.compute.core.entity.Variable;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * 变量上下文
 *
 */
@Component
public class VariableContext implements InitializingBean, ApplicationContextAware {
    /**
     * 表id - 表中文名
     */
    public static Map<String, String> tableMap = new ConcurrentHashMap<>();

    /**
     * 表类型 - 表id
     */
    public static Map<Class, String> classRefTableMap = new ConcurrentHashMap<>();

    /**
     * 单元格变量map，key为变量全名
     */
    public static Map<String, Variable> varMap = new HashMap<>();

    /**
     * 行数据集合的累数变量，Map<表id, Set<累数变量全名>>
     */
    public static Map<String, Set<String>> tableRelColumnSumVarMap = new ConcurrentHashMap<>();

    /**
     * 行数据集的变量
     */
    public static List<Variable> columnVarList = new ArrayList<>();

    /**
     * 行数据集的变量map，Map<变量全名, 变量>
     */
    public static Map<String, Variable> columnVarMap = new ConcurrentHashMap<>();

    /**
     * 表id - 行数据集变量全名集合
     */
    public static Map<String, Set<String>> tableRelColumnVarMap = new ConcurrentHashMap<>();

    /**
     * Set by Spring before afterPropertiesSet, which needs it to find the annotated beans.
     */
    private ApplicationContext applicationContext;

    /**
     * 获取变量的tableId
     */
    public static String getTableId(Class clazz) {
        // Returns null for a class that was never registered as a table.
        return classRefTableMap.get(clazz);
    }

    /**
     * 获取行数据集合的变量信息
     *
     * @param varFullNameList 行数据集合的变量全名
     * @return Map<表id, List<Variable>>
     */
    public static Map<String, List<Variable>> getColumnVarMap(Set<String> varFullNameList) {
        // Groups the requested column variables by table id, e.g. names of two columns in table t1
        // and one in t2 give {t1: [v1, v2], t2: [v3]}; an empty set gives an empty map.
        Map<String, List<Variable>> columnMap = new HashMap<>();
        varFullNameList.forEach(varFullName -> {
            Variable variable = columnVarMap.get(varFullName);
            // Names not present in columnVarMap are skipped silently rather than failing.
            if (variable != null) {
                List<Variable> variables = columnMap.getOrDefault(variable.getTableId(), new ArrayList<>());
                variables.add(variable);
                // The put is required because getOrDefault returns a new list that is not stored
                // in the map on its own.
                columnMap.put(variable.getTableId(), variables);
            }
        });
        return columnMap;
    }

    @Override
    public void afterPropertiesSet() {
        Collection<Object> computeTables = applicationContext.getBeansWithAnnotation(ComputeTable.class).values();
        computeTables.forEach(computeTable -> {
            // Uses the runtime class of the bean instance, which is also the key stored in
            // classRefTableMap.
            Class clazz = computeTable.getClass();
            ComputeTable typeAnnotation = (ComputeTable) clazz.getAnnotation(ComputeTable.class);
            String tableId = typeAnnotation.id();
            // A blank id falls back to the fully qualified class name, e.g. class com.foo.Bar with
            // id "" becomes "com.foo.Bar".
            tableId = StrUtil.isNotBlank(tableId) ? tableId : clazz.getName();
            String tableName = typeAnnotation.name();
            tableMap.put(tableId, tableName);
            classRefTableMap.put(clazz, tableId);
            // getDeclaredFields returns only fields declared on this class, so annotated fields
            // inherited from a superclass are not registered.
            Field[] fields = clazz.getDeclaredFields();
            boolean notExistSum = true;
            for (Field field : fields) {
                ComputeVar varAnnotation = field.getAnnotation(ComputeVar.class);
                if (varAnnotation != null) {
                    String varName = varAnnotation.name();
                    // A blank variable name falls back to the field name.
                    varName = StrUtil.isNotBlank(varName) ? varName : field.getName();
                    String varDesc = varAnnotation.desc();


                    //单元格变量
                    Variable rowVar = new Variable(tableId, tableName, varName, varDesc);
                    // Every annotated field becomes a cell variable regardless of its sum and
                    // column flags; a repeated full name overwrites the earlier entry.
                    varMap.put(ComputeUtils.getVarFullName(tableId, varName), rowVar);

                    //是否有累数变量
                    if (varAnnotation.sum() && notExistSum) {
                        // The sum variable gets its own derived name and full name, and is also
                        // registered in varMap so it can be looked up like a cell variable.
                        String sumVarName = ComputeUtils.getColumnSumVarName(varName);
                        String sumVarFullName = ComputeUtils.getColumnSumVarFullName(tableId, varName);
                        Variable sumVar = new Variable(tableId, tableName, sumVarName, varDesc);
                        varMap.put(sumVarFullName, sumVar);
                        Set<String> rowSumSet = tableRelColumnSumVarMap.getOrDefault(tableId, new HashSet<>());
                        rowSumSet.add(sumVarFullName);
                        tableRelColumnSumVarMap.put(tableId, rowSumSet);
                    }

                    //是否是行数据集合变量
                    if (varAnnotation.column()) {
                        // A separate Variable instance from the cell variable, keyed by the
                        // column-style full name.
                        Variable columnVar = new Variable(tableId, tableName, varName, varDesc);
                        columnVarList.add(columnVar);
                        columnVarMap.put(ComputeUtils.getColumnVarFullName(tableId, varName), columnVar);
                        Set<String> columnVarSet = tableRelColumnVarMap.getOrDefault(tableId, new HashSet<>());
                        String columnVarFullName = ComputeUtils.getColumnVarFullName(tableId, varName);
                        columnVarSet.add(columnVarFullName);
                        tableRelColumnVarMap.put(tableId, columnVarSet);
                    }

                }
            }
        });

    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // Spring calls this before afterPropertiesSet because the class implements
        // ApplicationContextAware.
        this.applicationContext = applicationContext;
    }

}

/*
 * Base for per-table column variable handlers that move values between row objects and variable
 * maps by reflection. injectReferenceValue asks the subclass's dataSource for rows and copies each
 * requested column field into referenceValueMap, keyed by full column name and then row id.
 * valueReflection goes the other way, filling a ComputeColumn's fields from a map keyed by full
 * variable names for one business id.
 */
package com.x.compute.core.handle.column;

import com.x.compute.common.util.ComputeUtils;
import com.x.compute.core.entity.ComputeColumn;
import com.x.compute.core.entity.Variable;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * 列变量处理器
 */
public abstract class ColumnVarHandle {

  private static final Logger log = LoggerFactory.getLogger(ColumnVarHandle.class);

  /**
   * 变量表标识
   *
   * @return
   */
  public abstract String getTableId();

  /**
   * 数据源
   *
   * @return
   */
  public abstract List<? extends ComputeColumn> dataSource(Long formId,
      Map<String, Object> referenceValueMap);

  /**
   * 注入引用变量值
   *
   * @param formId
   */
  public void injectReferenceValue(Long formId, List<Variable> columnVariables,
      Map<String, Object> referenceValueMap) {
    // 获取变量值
    List<? extends ComputeColumn> dataSet = this.dataSource(formId, referenceValueMap);
    // With no rows nothing is added, not even empty column entries.
    if (CollectionUtils.isEmpty(dataSet)) {
      return;
    }

    // 遍历list，设置变量值
    dataSet.forEach(data -> {
      Long id = data.getId();
      Class clazz = data.getClass();
      for (Variable column : columnVariables) {
        String columnVarFullName = ComputeUtils.getColumnVarFullName(column.getTableId(), column.getName());

        // Outer key is the full column variable name; the inner map is keyed by each row's id as a
        // string, and is added when the column has no entry yet.
        Map<String, Object> valueMap = (Map<String, Object>) referenceValueMap.computeIfAbsent(columnVarFullName,
            k -> new HashMap<>());
        try {
          // getDeclaredField sees only fields declared on the row's own class, not inherited ones;
          // a missing field throws, is logged below, and that value is skipped, while the inner
          // map created above remains.
          Field field = clazz.getDeclaredField(column.getName());
          field.setAccessible(true);
          Object value = field.get(data);

          // Example: a row with id 7 whose field holds 5 stores 5 under key "7" in that column's
          // map.
          valueMap.put(id.toString(), value);
        } catch (Exception e) {
          log.error(e.getMessage(), e);
        }
      }
    });
  }

  /**
   * 变量注入
   *
   * @param businessId
   * @param column
   * @param varValueMap
   */
  public void valueReflection(Long businessId, ComputeColumn column, Map<String, String> varValueMap) {
    column.setId(businessId);
    Class clazz = column.getClass();
    Field[] fields = clazz.getDeclaredFields();
    for (Field field : fields) {
      try {
        String fieldName = field.getName();
        if (fieldName.equals("id")) {
          // id字段不处理
          continue;
        }
        field.setAccessible(true);
        // Each field except id is read under the full variable name built from its field name and
        // the business id; a name absent from the map sets the field to null, replacing any
        // earlier value.
        Object fieldValue = varValueMap.get(ComputeUtils.getVarFullName(fieldName, businessId.toString()));

        field.set(column, fieldValue);
      } catch (IllegalAccessException e) {
      }
    }
  }

}

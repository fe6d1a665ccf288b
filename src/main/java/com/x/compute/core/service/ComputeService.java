package com.x.compute.core.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.x.compute.core.entity.Compute;
import com.x.compute.core.entity.ComputeParam;
import com.x.compute.core.entity.ComputeValue;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 * 计算单表操作 服务类
 * </p>
 */
public interface ComputeService extends IService<Compute> {

    /**
     * 添加表变量 计算参数为 变量与变量的运算
     * @param params
     */
    Map<String, ComputeValue> addCompute(Long formId, ComputeParam... params);

    /**
     * 添加表变量 计算参数为 变量与变量的运算
     * @param formId
     * @param params
     * @return <var, value>
     */
    Map<String, ComputeValue> addCompute(Long formId, List<ComputeParam> params);

    /**
     * 添加表变量(计算临时表)
     * @param params
     */
    Map<String, ComputeValue> addCompute(boolean temp, Long formId, ComputeParam... params);

    /**
     * 添加表变量(计算临时表)
     * @param formId
     * @param params
     * @return <var, value>
     */
    Map<String, ComputeValue> addCompute(boolean temp, Long formId, List<ComputeParam> params);

    /**
     * 修改表变量 计算参数为 变量与变量的运算
     * @param formId
     * @param params
     * @return <var, value>
     */
    Map<String, ComputeValue> updateCompute(Long formId, ComputeParam... params);

    /**
     * 修改表变量
     * @param formId
     * @param params
     * @return <var, value>
     */
    Map<String, ComputeValue> updateCompute(Long formId, List<ComputeParam> params);

    /**
     * 修改表变量(计算临时表)
     * @param formId
     * @param params
     * @return <var, value>
     */
    Map<String, ComputeValue> updateCompute(boolean temp, Long formId, ComputeParam... params);

    /**
     * 修改表变量(计算临时表)
     * @param formId
     * @param params
     * @return <var, value>
     */
    Map<String, ComputeValue> updateCompute(boolean temp, Long formId, List<ComputeParam> params);

    /**
     * 删除表变量
     * @param formId
     * @param tableId 表标识
     * @param businessId 业务id
     */
    void deleteCompute(Long formId, String tableId, Long businessId);

    /**
     * 删除表变量(计算临时表)
     * @param formId
     * @param tableId 表标识
     * @param businessId 业务id
     */
    void deleteCompute(boolean temp, Long formId, String tableId, Long businessId);

    /**
     * 删除表变量
     * @param formId
     * @param tableId 表标识
     * @param businessIds 业务id
     */
    void deleteCompute(Long formId, String tableId, Set<Long> businessIds);

    /**
     * 删除表变量(计算临时表)
     * @param formId
     * @param tableId 表标识
     * @param businessIds 业务id
     */
    void deleteCompute(boolean temp, Long formId, String tableId, Set<Long> businessIds);

    /**
     * 为维度获取value值
     * @param formId
     * @param businessIds
     * @return <var, value>
     */
    Map<String, String> getVarValue(Long formId, String... businessIds);

    /**
     * 为维度获取value值(计算临时表)
     * @param temp
     * @param formId
     * @param businessId
     * @return <var, value>
     */
    Map<String, String> getVarValue(boolean temp, Long formId, String businessId);

    /**
     * 为维度获取value值
     * @param formId
     * @param businessIds
     * @return <var, value>
     */
    Map<String, String> getVarValue(Long formId, List<String> businessIds);

    /**
     * 为维度获取value值(计算临时表)
     * @param temp
     * @param formId
     * @param businessIds
     * @return <var, value>
     */
    Map<String, String> getVarValue(boolean temp, Long formId, List<String> businessIds);

    /**
     * 为维度获取value值
     * @param ids
     * @return <id, value>
     */
    Map<Long, String> getVarValue(Long... ids);

    /**
     * 为维度获取value值(计算临时表)
     *
     * @param temp
     * @param id
     * @return
     */
    String getVarValue(Long id, boolean temp);

    /**
     * 为维度获取value值
     * @param ids
     * @return <id, value>
     */
    Map<Long, String> getVarValue(List<Long> ids);

    /**
     * 为维度获取value值(计算临时表)
     *
     * @param temp
     * @param ids
     * @return
     */
    Map<Long, String> getVarValue(List<Long> ids, boolean temp);

    /**
     * 为维度获取计算配置
     * @param formId 表单标识
     * @param businessIds 业务id
     * @return
     */
    Map<String, Compute> getCompute(Long formId, String... businessIds);

    /**
     * 为维度获取计算配置(计算临时表)
     * @param formId 表单标识
     * @param businessId 业务id
     * @param temp true-计算临时表；false-计算表；
     * @return
     */
    Map<String, Compute> getCompute(Long formId, String businessId, boolean temp);

    /**
     * 为维度获取计算配置
     * @param formId 表单标识
     * @param businessIds 业务id
     * @return
     */
    Map<String, Compute> getCompute(Long formId, List<String> businessIds);

    /**
     * 为维度获取计算配置(计算临时表)
     * @param formId 表单标识
     * @param businessIds 业务id
     * @return
     */
    Map<String, Compute> getCompute(Long formId, List<String> businessIds, boolean temp);

    /**
     * 将组件变量计算信息操作与正式表分离.
     * 在提交数据时调用，先获取管理设计器和表单组件的所有组件变量信息从临时表获取，然后删除相关表单的原所有组件变量信息，然后插入组件变量计算信息从临时表到正式表中
     *
     * @param formId 表单ID
     */
    void submitComputeTemp(Long formId);

    /**
     * 将组件变量计算信息操作与正式表清空.
     * @param formId 表单ID
     */
    void clearComputeTemp(Long formId);

    /**
     * 复制变量计算关系
     *
     * @param sourceFormId
     * @param targetFormId
     * @param businessIdMap key:sourceBusinessId; value:targetBusinessId
     */
    Map<Long, Long> copyCompute(Long sourceFormId, Long targetFormId, Map<String, String> businessIdMap);
}

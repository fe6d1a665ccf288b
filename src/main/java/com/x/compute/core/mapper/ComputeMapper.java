package com.x.compute.core.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.x.compute.core.entity.Compute;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * <p>
 * 计算单表操作 Mapper 接口
 * </p>
 */
@Mapper
public interface ComputeMapper extends BaseMapper<Compute> {

    /**
     * 查询前置配置过的变量串
     * @param formId
     * @return
     */
    List<Compute> listPreVars(@Param("formId") Long formId, @Param("referenceVars") Collection<String> referenceVars, @Param("temp") boolean temp);

    /**
     * 查询后置配置过的变量串
     * @param formId
     * @return
     */
    List<Compute> listSufVars(@Param("formId") Long formId, @Param("referenceVars") Collection<String> referenceVars, @Param("temp") boolean temp);

    /**
     * 根据businessId查询信息
     * @param formId
     * @param businessIds
     * @return
     */
    List<Compute> listByBusinessIds(@Param("formId") Long formId, @Param("businessIds") Collection<String> businessIds, @Param("temp") boolean temp);

    /**
     * 根据businessId查询已配置过的变量串
     * @param formId
     * @param businessIds
     * @return
     */
    List<Compute> listVarValueByBusinessIds(@Param("formId") Long formId, @Param("businessIds") Collection<String> businessIds, @Param("temp") boolean temp);

    /**
     * 根据Ids查询已配置过的变量串
     * @param ids
     * @return
     */
    List<Compute> listVarValueByIds(@Param("ids") List<Long> ids, @Param("temp") boolean temp);

    /**
     * 获取表单组件变量计算信息临时表的所有数据
     *
     * @param formId
     * @return
     */
    List<Compute> listComputeTemp(@Param("formId") Long formId);

}

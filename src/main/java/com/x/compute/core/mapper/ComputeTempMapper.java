package com.x.compute.core.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.x.compute.core.entity.ComputeTemp;

import org.springframework.stereotype.Repository;

/**
 * 单组件计算数据表 Mapper 接口
 */
@Repository
public interface ComputeTempMapper extends BaseMapper<ComputeTemp> {

}

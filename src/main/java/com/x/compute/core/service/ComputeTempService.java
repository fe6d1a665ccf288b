package com.x.compute.core.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.x.compute.core.entity.ComputeTemp;

/**
 * <p>
 * 单组件计算数据表 服务类
 * </p>
 *
 */
public interface ComputeTempService extends IService<ComputeTemp> {

}

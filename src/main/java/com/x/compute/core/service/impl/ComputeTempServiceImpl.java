package com.x.compute.core.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.x.compute.core.entity.ComputeTemp;
import com.x.compute.core.mapper.ComputeTempMapper;
import com.x.compute.core.service.ComputeTempService;

import org.springframework.stereotype.Service;

/**
 * <p>
 * 单组件计算数据表 服务实现类
 * </p>
 *
 */
@Service
public class ComputeTempServiceImpl extends ServiceImpl<ComputeTempMapper, ComputeTemp> implements ComputeTempService {

}

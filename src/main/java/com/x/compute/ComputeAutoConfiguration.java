package com.x.compute;

import com.baomidou.mybatisplus.autoconfigure.MybatisPlusAutoConfiguration;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * 计算引擎自动配置：注册 ComputeService、VariableContext、ColumnVarHandleFactory 及其 Mapper
 */
@Configuration(proxyBeanMethods = false)
@AutoConfigureAfter(MybatisPlusAutoConfiguration.class)
@ComponentScan("com.x.compute.core")
@MapperScan("com.x.compute.core.mapper")
public class ComputeAutoConfiguration {
}

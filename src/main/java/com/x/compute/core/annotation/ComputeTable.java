package com.x.compute.core.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.stereotype.Component;

/**
 * 计算表注解，标注的Bean类作为一张表注册
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Documented
@Component
public @interface ComputeTable {
    /**
     * 表id，缺省为类的全类名
     */
    String id() default "";

    /**
     * 表中文名
     */
    String name() default "";
}

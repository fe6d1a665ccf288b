package com.x.compute.core.annotation;

import com.x.compute.common.constant.VarTypeEnum;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 计算变量注解
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
@Documented
public @interface ComputeVar {
    /**
     * 变量名，缺省为字段名称
     */
    String name() default "";

    /**
     * 变量类型
     */
    VarTypeEnum type();

    /**
     * 变量描述
     */
    String desc() default "";

    /**
     * 存在行数据集合，是否存在累数变量
     */
    boolean sum() default false;

    /**
     * 是否作为行数据集合的引用变量
     */
    boolean column() default false;
}

/*
 * Runs bean validation on an object, fetching the Validator bean from the Spring context on each
 * call. validate logs the violations and reports failure as false; validateAndThrow instead joins
 * the violation messages and throws IllegalArgumentException.
 */
package com.x.compute.core.util;

import cn.hutool.extra.spring.SpringUtil;

import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.Validator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ValidationUtils {

  private static final Logger log = LoggerFactory.getLogger(ValidationUtils.class);

  private ValidationUtils() { throw new IllegalStateException("Utility class"); }

  public static <T> boolean validate(T t) {
    Validator validator = SpringUtil.getBean(Validator.class);
    Set<ConstraintViolation<T>> constraintViolations = validator.validate(t);

    if (constraintViolations.isEmpty()) {
      return true;
    }

    log.error("实体类[{}]参数验证错误[{}]", t.getClass().getName(), constraintViolations.toString());
    return false;
  }

  public static <T> void validateAndThrow(T t) {
    Validator validator = SpringUtil.getBean(Validator.class);
    Set<ConstraintViolation<T>> constraintViolations = validator.validate(t);

    if (!constraintViolations.isEmpty()) {
      StringBuilder message = new StringBuilder();

      for (ConstraintViolation<T> c : constraintViolations) {
        // Messages are joined with no separator, in the set's iteration order, so "must not be
        // null" and "too long" become one run-on string.
        message.append(c.getMessage());
      }

      log.error("实体类[{}]参数验证错误[{}]", t.getClass().getName(), message.toString());

      throw new IllegalArgumentException(message.toString());
    }
  }

}

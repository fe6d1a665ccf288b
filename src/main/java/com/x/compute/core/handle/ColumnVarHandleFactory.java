/*
 * Builds a static lookup from table id to ColumnVarHandle bean. Spring injects the application
 * context first, then afterPropertiesSet collects every ColumnVarHandle bean and stores each under
 * its getTableId value, so static callers can reach a handle without injection; the bean is
 * created after the variableContext bean.
 */
package com.x.compute.core.handle;

import com.x.compute.core.handle.column.ColumnVarHandle;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Component;

@Component
@DependsOn({"variableContext"})
public class ColumnVarHandleFactory implements InitializingBean, ApplicationContextAware {

    private static Map<String, ColumnVarHandle> HANDLE_MAP = new ConcurrentHashMap<>();
    private ApplicationContext applicationContext;

    // Only usable after afterPropertiesSet has filled the map; an unknown tableId gives null.
    public static ColumnVarHandle getHandle(String tableId) {
        return HANDLE_MAP.get(tableId);
    }

    @Override
    public void afterPropertiesSet() {
        // 将handle保存到map上下文
        applicationContext.getBeansOfType(ColumnVarHandle.class)
            .values()
            .forEach(handler -> {
                // If two handles return the same table id, the one put last replaces the other, in
                // the order getBeansOfType yields them.
                HANDLE_MAP.put(handler.getTableId(), handler);
            });
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

}

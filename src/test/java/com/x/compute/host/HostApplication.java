package com.x.compute.host;

import com.x.compute.common.constant.VarTypeEnum;
import com.x.compute.core.annotation.ComputeTable;
import com.x.compute.core.annotation.ComputeVar;
import com.x.compute.core.entity.Compute;
import com.x.compute.core.entity.ComputeColumn;
import com.x.compute.core.handle.column.ColumnVarHandle;
import com.x.compute.core.service.ComputeService;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import lombok.Data;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.stereotype.Component;

/**
 * A host application of the library: an item table whose price is summed and read as a column,
 * with its handle, a fee table with a blank id and no handle, and a plain table with neither sum nor
 * column variables.
 */
@SpringBootApplication
public class HostApplication {
}

@Data
@ComputeTable(id = "item", name = "物品")
class Item implements ComputeColumn {
    private Long id;

    @ComputeVar(type = VarTypeEnum.NUMBER, desc = "单价", sum = true, column = true)
    private String price;

    @ComputeVar(type = VarTypeEnum.NUMBER, desc = "数量")
    private String qty;
}

@ComputeTable(name = "费用")
class Fee {
    @ComputeVar(type = VarTypeEnum.NUMBER, column = true)
    private String amount;
}

@ComputeTable(id = "plain", name = "Plain")
class Plain {
    @ComputeVar(type = VarTypeEnum.NUMBER)
    private Object x;

    @ComputeVar(type = VarTypeEnum.NUMBER)
    private Object y;

    @ComputeVar(type = VarTypeEnum.NUMBER)
    private Object z;
}

/** The item rows of a form are the business ids that hold item variables. */
@Component
class ItemHandle extends ColumnVarHandle {
    @Resource
    private ComputeService computeService;

    @Override
    public String getTableId() {
        return "item";
    }

    @Override
    public List<Item> dataSource(Long formId, Map<String, Object> referenceValueMap) {
        return computeService.lambdaQuery().eq(Compute::getFormId, formId).eq(Compute::getTableId, getTableId())
            .eq(Compute::getDeleted, false).isNotNull(Compute::getBusinessId).list().stream()
            .map(Compute::getBusinessId).distinct().map(businessId -> {
                Item item = new Item();
                valueReflection(Long.valueOf(businessId), item, computeService.getVarValue(formId, businessId));
                return item;
            }).collect(Collectors.toList());
    }
}

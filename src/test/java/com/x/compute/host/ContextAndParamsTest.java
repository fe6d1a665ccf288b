/*
 * Spring Boot tests of what the library registers at start-up from the host's annotated tables and
 * handle beans, of the ComputeParamUtils builders, and of ValidationUtils on a built param. They
 * read VariableContext's static maps directly and compare the built params field by field.
 */
package com.x.compute.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.core.map.MapUtil;

import com.x.compute.common.constant.VarTypeEnum;
import com.x.compute.common.util.ComputeUtils;
import com.x.compute.core.context.VariableContext;
import com.x.compute.core.entity.ComputeExpression;
import com.x.compute.core.entity.ComputeParam;
import com.x.compute.core.handle.ColumnVarHandleFactory;
import com.x.compute.core.util.ComputeParamUtils;
import com.x.compute.core.util.ValidationUtils;

import java.util.Collections;
import java.util.List;

import javax.annotation.Resource;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class ContextAndParamsTest {

    static final String FEE = Fee.class.getName();

    @Resource
    ItemHandle itemHandle;

    @Test
    void startUpRegistersTablesVariablesAndHandles() {
        assertEquals("物品", VariableContext.tableMap.get("item"));
        assertTrue(VariableContext.varMap.containsKey(ComputeUtils.getVarFullName("item", "qty")));
        // Only price is marked sum and column, so item has one sum and one column variable; fee
        // has no sum variable and no handle.
        assertEquals(Collections.singleton(ComputeUtils.getColumnSumVarFullName("item", "price")),
            VariableContext.tableRelColumnSumVarMap.get("item"));
        assertEquals(Collections.singleton(ComputeUtils.getColumnVarFullName("item", "price")),
            VariableContext.tableRelColumnVarMap.get("item"));
        assertEquals(FEE, VariableContext.getTableId(Fee.class));
        assertNull(VariableContext.tableRelColumnSumVarMap.get(FEE));
        // The handle returned is the ItemHandle bean itself.
        assertSame(itemHandle, ColumnVarHandleFactory.getHandle("item"));
        assertNull(ColumnVarHandleFactory.getHandle(FEE));
    }

    @Test
    void buildsParams() {
        // A ComputeExpression carries the formula and its original text; buildDateVar sets the
        // DATE type.
        ComputeParam formula = ComputeParamUtils.buildDateVar("1", "item", "due", new ComputeExpression("'2024-01-01'", "到期"));
        assertEquals(VarTypeEnum.DATE, formula.getVarType());
        assertEquals("到期", formula.getOriginalExpression());
        assertEquals("price_1 * 3", ComputeParamUtils.buildNumberVar("1", "item", "qty", "price_1 * 3").getExpression());
        // Fixed values become expressions: text is quoted as 'abc', while a number is written as
        // 12.
        assertEquals("'abc'", ComputeParamUtils.buildWithoutVar("1", "item", "name", VarTypeEnum.STRING, "abc").getExpression());
        assertEquals("12", ComputeParamUtils.buildWithoutVar("1", "item", "qty", VarTypeEnum.NUMBER, 12).getExpression());
        // A Boolean becomes a quoted STRING of YesOrNoEnum's label, '是' for true and '否' for
        // false.
        ComputeParam yes = ComputeParamUtils.buildWithoutVar("1", "item", "paid", true);
        assertEquals("'是'", yes.getExpression());
        assertEquals(VarTypeEnum.STRING, yes.getVarType());
        assertEquals("'否'", ComputeParamUtils.buildWithoutVar("1", "item", "paid", false).getExpression());
        // A class resolves to its @ComputeTable id; String.class carries no such annotation and is
        // refused.
        assertEquals("item", ComputeParamUtils.buildWithoutVar("1", Item.class, "name", "abc").getTableId());
        assertThrows(IllegalArgumentException.class, () -> ComputeParamUtils.buildWithoutVar("1", String.class, "name", "abc"));

        // buildVars reads the anonymous object's fields as values for Item's variables: a plain
        // value becomes a fixed expression and a ComputeExpression keeps its original text.
        List<ComputeParam> params = ComputeParamUtils.buildVars("1", new Object() {
            final Object price = 2;
            final Object qty = new ComputeExpression("price_1 * 3", "单价*3");
        }, new Item());
        // Sorting by var name fixes the order: price at index 0, qty at 1.
        params.sort((a, b) -> a.getVar().compareTo(b.getVar()));
        assertEquals("2", params.get(0).getExpression());
        assertEquals("单价*3", params.get(1).getOriginalExpression());
        // a null source value gives no param, and the other fields still do
        assertEquals(1, ComputeParamUtils.buildVars("1", new Object() { final Object price = null; final Object qty = 2; }, new Item()).size());
        // a table with a blank id is registered under its class name
        assertEquals(FEE, ComputeParamUtils.buildVars("1", new Object() { final Object amount = 3; }, new Fee()).get(0).getTableId());

        // buildColumnParam renames a through the name map to b and wraps its value under business
        // id 7.
        assertEquals(MapUtil.of("b", MapUtil.of("7", 1)),
            ComputeParamUtils.buildColumnParam("7", MapUtil.of("a", 1), MapUtil.of("a", "b")));
    }

    @Test
    void validatesThroughTheHostValidator() {
        // Clearing the business id fails validation, and validateAndThrow raises
        // IllegalArgumentException with the validator's message.
        ComputeParam param = ComputeParamUtils.buildNumberVar("1", "item", "qty", "1");
        assertTrue(ValidationUtils.validate(param));
        param.setBusinessId("");
        assertFalse(ValidationUtils.validate(param));
        assertEquals("业务id不能为空", assertThrows(IllegalArgumentException.class, () -> ValidationUtils.validateAndThrow(param)).getMessage());
    }
}

/*
 * Spring Boot integration tests that drive ComputeService against the host tables, checking
 * formula results, column sums and column formulas after add, update, delete, staging, submit and
 * copy. Each test writes under its own snowflake form id, because JUnit creates a fresh instance
 * for each test method, so rows from other tests never enter its sums or column formulas. Values
 * are read back through the service or straight from ComputeMapper.listPreVars; the latter is used
 * for the sum variable, whose full name item_price_sum carries no business id.
 */
package com.x.compute.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.IdUtil;

import com.x.compute.common.constant.VarTypeEnum;
import com.x.compute.common.util.ComputeUtils;
import com.x.compute.core.context.VariableContext;
import com.x.compute.core.entity.Compute;
import com.x.compute.core.entity.ComputeExpression;
import com.x.compute.core.entity.ComputeParam;
import com.x.compute.core.mapper.ComputeMapper;
import com.x.compute.core.service.ComputeService;
import com.x.compute.core.util.ComputeParamUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class ComputeServiceTest {

    /**
     * Resolves to item_price_sum, the running sum of the form's item prices.
     */
    static final String PRICE_SUM = ComputeUtils.getColumnSumVarFullName("item", "price");

    static final String PRICE_COLUMN = ComputeUtils.getColumnVarFullName("item", "price");

    /**
     * Adds up the values of the item_price_column map, which holds one price per item business id.
     */
    static final String PRICE_TOTAL = "reduce(seq.vals(" + PRICE_COLUMN + "), +, 0)";

    @Resource
    ComputeService computeService;

    @Resource
    ComputeMapper computeMapper;

    @Resource
    ItemHandle itemHandle;

    final Long formId = IdUtil.getSnowflakeNextId();

    static ComputeParam price(String businessId, Number value) {
        // Builds a price that is a fixed value rather than a formula.
        return ComputeParamUtils.buildWithoutVar(businessId, "item", "price", value);
    }

    static ComputeParam number(String businessId, String var, String expression) {
        return ComputeParamUtils.buildNumberVar(businessId, "item", var, expression);
    }

    String value(Long form, String varFullName, boolean temp) {
        // Takes the first row that listPreVars returns, so it expects one matching variable in the
        // form; temp selects the staged values instead of the stored ones.
        return computeMapper.listPreVars(form, Collections.singleton(varFullName), temp).get(0).getVarValue();
    }

    Map<String, String> values(boolean temp, String... businessIds) {
        return computeService.getVarValue(temp, formId, Arrays.asList(businessIds));
    }

    @Test
    void addComputesFormulasAndColumnSums() {
        // Trace: price_1 = 2, so qty_1 = 2 * 3 = 6; adding price_12 = 5 then makes the sum 2 + 5 =
        // 7.
        computeService.addCompute(formId, price("1", 2));
        assertEquals("6", computeService.addCompute(formId, number("1", "qty", "price_1 * 3")).get("qty").getNewValue());
        computeService.addCompute(formId, price("12", 5));
        assertEquals("7", value(formId, PRICE_SUM, false));
        // two rows in one call both join the sum
        computeService.addCompute(formId, price("13", 1), price("14", 1));
        // 7 + 1 + 1 = 9.
        assertEquals("9", value(formId, PRICE_SUM, false));

        // Raising price_1 to 4 recomputes qty_1 = 4 * 3 = 12 and the sum 4 + 5 + 1 + 1 = 11.
        computeService.updateCompute(formId, price("1", 4));
        assertEquals("12", computeService.getVarValue(formId, "1").get("qty_1"));
        assertEquals("11", value(formId, PRICE_SUM, false));

        // A blank var name is refused before anything is written, with an IllegalArgumentException
        // and this message.
        ComputeParam blank = price("2", 1);
        blank.setVar(" ");
        assertEquals("变量不能为空", assertThrows(IllegalArgumentException.class, () -> computeService.addCompute(formId, blank)).getMessage());
    }

    @Test
    void updateRecomputesDependentsAndRefusesBadUpdates() {
        // Chain: price_1 = 1 feeds b_1 = price_1 + 1, which feeds d_1 = b_1 * 2; updating price_1
        // to 2 gives b_1 = 3 and d_1 = 6.
        computeService.addCompute(formId, price("1", 1), number("1", "c", "5"));
        computeService.addCompute(formId, number("1", "b", "price_1 + 1"));
        computeService.addCompute(formId, number("1", "d", "b_1 * 2"));
        computeService.updateCompute(formId, price("1", 2));
        assertEquals("6", values(false, "1").get("d_1"));

        // price_1 no longer feeds d once b reads c, so price_1 may read d
        computeService.updateCompute(formId, number("1", "b", "c_1 + 1"));
        // b_1 = 5 + 1 = 6, so d_1 = 12, and then price_1 = d_1 + 1 = 13.
        assertEquals("12", values(false, "1").get("d_1"));
        computeService.updateCompute(formId, number("1", "price", "d_1 + 1"));
        assertEquals("13", values(false, "1").get("price_1"));

        // c_1 feeds b_1 and so d_1, so letting c_1 read d_1 would close a cycle and is refused;
        // turning c into a STRING variable is refused with the same exception type.
        assertThrows(IllegalStateException.class, () -> computeService.updateCompute(formId, number("1", "c", "d_1")));
        assertThrows(IllegalStateException.class, () -> computeService.updateCompute(formId,
            ComputeParamUtils.buildStringVar("1", "item", "c", new ComputeExpression("'x'", null))));
        // Business id 9 holds no c variable, so updating it is an argument error.
        assertThrows(IllegalArgumentException.class, () -> computeService.updateCompute(formId, number("9", "c", "1")));
    }

    @Test
    void deleteFlagsRowsAndUpdatesSumsAndColumnFormulas() {
        computeService.addCompute(formId, price("1", 2), price("12", 5));
        // total_1 sums the price column: 2 + 5 = 7 before the delete.
        computeService.addCompute(formId, number("1", "total", PRICE_TOTAL));
        Long id = computeService.getCompute(formId, "12").get("price_12").getId();

        // Deletion flags the record rather than removing it: getById still finds it with deleted
        // set, while value reads skip it and both the sum and total_1 drop to 2.
        computeService.deleteCompute(formId, "item", 12L);
        assertTrue(computeService.getById(id).getDeleted());
        assertEquals(MapUtil.of("price_1", "2"), MapUtil.filter(values(false, "1", "12"), e -> e.getKey().startsWith("price")));
        assertEquals("2", value(formId, PRICE_SUM, false));
        assertEquals("2", values(false, "1").get("total_1"));

        // qty_1 now reads price_13, so deleting row 13 is refused while that reference stands.
        computeService.addCompute(formId, price("13", 3));
        computeService.addCompute(formId, number("1", "qty", "price_13 * 3"));
        assertThrows(IllegalStateException.class, () -> computeService.deleteCompute(formId, "item", 13L));
    }

    @Test
    void plainTableWithoutSumOrColumnVariablesAddsAndDeletes() {
        // Plain has no sum or column variables; z_1 = 1 + 2 = 3.
        computeService.addCompute(formId, ComputeParamUtils.buildNumberVar("1", "plain", "x", "1"), ComputeParamUtils.buildNumberVar("1", "plain", "y", "2"));
        assertEquals("3", computeService.addCompute(formId, ComputeParamUtils.buildNumberVar("1", "plain", "z", "x_1+y_1")).get("z").getNewValue());
        // Deleting row 1 drops every variable of that business id.
        computeService.deleteCompute(formId, "plain", 1L);
        assertEquals(Collections.emptyMap(), computeService.getVarValue(formId, "1"));

        // z_3 in row 3 reads x_2, so row 2 cannot be deleted; the message names the table by its
        // registered name 'Plain'.
        computeService.addCompute(formId, ComputeParamUtils.buildNumberVar("2", "plain", "x", "1"));
        computeService.addCompute(formId, ComputeParamUtils.buildNumberVar("3", "plain", "z", "x_2*2"));
        assertEquals("计算变量已被'Plain'中引用计算，需要移除引用后才能删除",
            assertThrows(IllegalStateException.class, () -> computeService.deleteCompute(formId, "plain", 2L)).getMessage());
    }

    @Test
    void readsValuesAndConfigurations() {
        // getCompute is keyed by full name and returns the stored expression, the type and the
        // referenced variable names; qty_1 = 2 * 3 = 6.
        computeService.addCompute(formId, price("1", 2), number("1", "qty", "price_1 * 3"));
        Compute qty = computeService.getCompute(formId, "1").get("qty_1");
        assertEquals("price_1 * 3", qty.getExpression());
        assertEquals(VarTypeEnum.NUMBER, qty.getVarType());
        assertEquals("price_1", qty.getReferenceVar());
        // Value lookups by record id: a list gives a map of id to value, and a single id takes the
        // temp flag.
        assertEquals(MapUtil.of(qty.getId(), "6"), computeService.getVarValue(Collections.singletonList(qty.getId())));
        assertEquals("6", computeService.getVarValue(qty.getId(), false));
    }

    @Test
    void stagingLeavesComputeUntouchedUntilSubmit() {
        // Stored state: price_1 = 2, price_2 = 3, total_1 = 2 + 3 = 5.
        computeService.addCompute(formId, price("1", 2), price("2", 3));
        computeService.addCompute(formId, number("1", "total", PRICE_TOTAL));

        // The staged view adds staged rows to the stored ones: 2 + 3 + 10 + 7 = 22.
        computeService.addCompute(true, formId, price("12", 10));
        computeService.addCompute(true, formId, price("13", 7));
        assertEquals("22", values(true, "1").get("total_1"));
        assertEquals("22", value(formId, PRICE_SUM, true));
        // Staging removes row 2 and raises price_1 to 4, giving 4 + 10 + 7 = 21, and price_2
        // disappears from the staged view.
        computeService.deleteCompute(true, formId, "item", 2L);
        computeService.updateCompute(true, formId, price("1", 4));
        assertEquals("21", values(true, "1").get("total_1"));
        assertEquals("21", value(formId, PRICE_SUM, true));
        assertEquals(null, values(true, "2").get("price_2"));
        assertEquals("7", computeService.getCompute(formId, "13", true).get("price_13").getVarValue());

        // The stored values are untouched by staging: neither staged row nor the staged delete or
        // update is applied, and the stored sum stays 5.
        Map<String, String> stored = new HashMap<>();
        stored.put("price_1", "2");
        stored.put("price_2", "3");
        stored.put("total_1", "5");
        assertEquals(stored, values(false, "1", "2", "12", "13"));
        assertEquals("5", value(formId, PRICE_SUM, false));

        // Submitting applies the staged adds, update and delete to the stored variables and leaves
        // no staging rows for the form.
        computeService.submitComputeTemp(formId);
        assertEquals("21", values(false, "1").get("total_1"));
        assertEquals("21", value(formId, PRICE_SUM, false));
        assertEquals(null, values(false, "2").get("price_2"));
        assertTrue(computeMapper.listComputeTemp(formId).isEmpty());

        // clearComputeTemp discards staged rows without submitting them.
        computeService.addCompute(true, formId, price("14", 1));
        computeService.clearComputeTemp(formId);
        assertTrue(values(true, "14").isEmpty());
    }

    @Test
    void copyWritesTheFormUnderMappedBusinessIds() {
        // Source form: price_1 = 2, price_12 = 5, qty_12 = price_1 * 3 = 6, total_1 = 7.
        computeService.addCompute(formId, price("1", 2), price("12", 5));
        computeService.addCompute(formId, number("12", "qty", "price_1 * 3"), number("1", "total", PRICE_TOTAL));
        Long target = IdUtil.getSnowflakeNextId();
        Map<String, String> businessIdMap = new HashMap<>();
        businessIdMap.put("1", "5");
        businessIdMap.put("12", "7");
        // Business id 2 has no rows in the source form, and the copy still succeeds with this
        // extra entry.
        businessIdMap.put("2", "9");
        Long qtyId = computeService.getCompute(formId, "12").get("qty_12").getId();

        // copyCompute returns source record id to target record id and rewrites expressions and
        // reference values under the mapped ids, so price_1 becomes price_5.
        Map<Long, Long> idMap = computeService.copyCompute(formId, target, businessIdMap);
        Compute qty = computeService.getCompute(target, "7").get("qty_7");
        assertEquals(idMap.get(qtyId), qty.getId());
        assertEquals("price_5 * 3", qty.getExpression());
        assertEquals("{\"price_5\":\"2\"}", qty.getReferenceValueMap());

        // The copy recomputes on its own: qty_7 = 4 * 3 = 12, the sum and total_5 = 4 + 6 = 10,
        // while the source's qty_12 stays 6.
        computeService.updateCompute(target, price("5", 4), price("7", 6));
        assertEquals("12", computeService.getVarValue(target, "7").get("qty_7"));
        assertEquals("10", value(target, PRICE_SUM, false));
        assertEquals("10", computeService.getVarValue(target, "5").get("total_5"));
        assertEquals("6", computeService.getVarValue(formId, "12").get("qty_12"));
    }

    @Test
    void columnFormulasReadHandleRowsAndColumnVariables() {
        computeService.addCompute(formId, price("1", 2), price("12", 5));
        computeService.addCompute(formId, number("1", "total", PRICE_TOTAL));
        // total_1 = 2 + 5 = 7.
        assertEquals("7", values(false, "1").get("total_1"));
        Item row = new Item();
        // valueReflection sets the row's id from the business id and its price from the price_12
        // entry.
        itemHandle.valueReflection(12L, row, computeService.getVarValue(formId, "12"));
        assertEquals(12L, row.getId());
        assertEquals("5", row.getPrice());
        // with no entry yet for the column, the handle adds one
        Map<String, Object> refs = new HashMap<>();
        // The column value is a map keyed by business id.
        itemHandle.injectReferenceValue(formId, Collections.singletonList(VariableContext.columnVarMap.get(PRICE_COLUMN)), refs);
        assertEquals(MapUtil.builder().put("1", "2").put("12", "5").build(), refs.get(PRICE_COLUMN));

        // the fee table has no handle: its column values come from its variables alone
        String feeTotal = "reduce(seq.vals(" + ComputeUtils.getColumnVarFullName(Fee.class.getName(), "amount") + "), +, 0)";
        // total_0 is registered before any fee row exists; the fee table id is its class name.
        computeService.addCompute(formId, ComputeParamUtils.buildNumberVar("0", Fee.class.getName(), "total", feeTotal));
        // Adding amount_1 = 3 and later updating it to 4 reaches total_0 through the fee column
        // variable.
        computeService.addCompute(formId, ComputeParamUtils.buildVars("1", new Object() { final Object amount = 3; }, new Fee()));
        assertEquals("3", values(false, "0").get("total_0"));
        computeService.updateCompute(formId, ComputeParamUtils.buildNumberVar("1", Fee.class.getName(), "amount", "4"));
        assertEquals("4", values(false, "0").get("total_0"));
    }
}

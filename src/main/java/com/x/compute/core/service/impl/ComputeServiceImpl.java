/*
 * Keeps formula variables of a form as Compute rows, each with an expression, its evaluated value,
 * a comma-joined list of every variable it depends on directly or indirectly, and a JSON snapshot
 * of the values it was evaluated with. Adds and updates go through calculateHandle: parameters
 * become rows, are evaluated against their predecessors and saved. Successors are then recomputed
 * in order of how many references they hold, and changes cascade through column variables and
 * column sums. Deletes flag rows and prune or recompute their successors. With temp set, reads
 * pass the flag to the mapper and writes go to the ComputeTemp staging table, which
 * submitComputeTemp merges into the main table and then empties.
 */
package com.x.compute.core.service.impl;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.googlecode.aviator.lexer.token.OperatorType;
import com.x.compute.common.constant.VarTypeEnum;
import com.x.compute.common.util.ComputeUtils;
import com.x.compute.core.context.VariableContext;
import com.x.compute.core.entity.Compute;
import com.x.compute.core.entity.ComputeParam;
import com.x.compute.core.entity.ComputeTemp;
import com.x.compute.core.entity.ComputeValue;
import com.x.compute.core.entity.Variable;
import com.x.compute.core.handle.ColumnVarHandleFactory;
import com.x.compute.core.handle.column.ColumnVarHandle;
import com.x.compute.core.mapper.ComputeMapper;
import com.x.compute.core.service.ComputeService;
import com.x.compute.core.service.ComputeTempService;
import com.x.compute.core.util.ValidationUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;

@Service
public class ComputeServiceImpl extends ServiceImpl<ComputeMapper, Compute> implements ComputeService {

    private final static Logger log = LogManager.getLogger(ComputeServiceImpl.class);

    /**
     * Staging-table service: every write made with temp set goes through it, and clearComputeTemp
     * deletes from it by form id.
     */
    @Resource
    private ComputeTempService computeTempService;

    @Transactional(rollbackFor = Exception.class)
    @Override
    public Map<String, ComputeValue> addCompute(Long formId, ComputeParam... param) {
        // Overloads without a temp flag work on the main table; the same holds for every such
        // overload below.
        return addCompute(false, formId, param);
    }

    @Transactional(rollbackFor = Exception.class)
    @Override
    public Map<String, ComputeValue> addCompute(Long formId, List<ComputeParam> paramList) {
        return addCompute(false, formId, paramList);
    }

    @Transactional(rollbackFor = Exception.class)
    @Override
    public Map<String, ComputeValue> addCompute(boolean temp, Long formId, ComputeParam... param) {
        // Arrays.asList wraps the varargs, so a call with no parameters gives an empty list and an
        // empty result map.
        return addCompute(temp, formId, Arrays.asList(param));
    }

    @Transactional(rollbackFor = Exception.class)
    @Override
    public Map<String, ComputeValue> addCompute(boolean temp, Long formId, List<ComputeParam> paramList) {
        // Add path: update=false makes calculateHandle insert the rows and extend column sums, and
        // validate=true checks each parameter before anything is written.
        return calculateHandle(formId, paramList, false, temp, true);
    }

    @Transactional(rollbackFor = Exception.class)
    @Override
    public Map<String, ComputeValue> updateCompute(Long formId, ComputeParam... param) {
        return updateCompute(false, formId, param);
    }

    @Transactional(rollbackFor = Exception.class)
    @Override
    public Map<String, ComputeValue> updateCompute(Long formId, List<ComputeParam> paramList) {
        return updateCompute(false, formId, paramList);
    }

    @Transactional(rollbackFor = Exception.class)
    @Override
    public Map<String, ComputeValue> updateCompute(boolean temp, Long formId, ComputeParam... param) {
        return updateCompute(temp, formId, Arrays.asList(param));
    }

    @Transactional(rollbackFor = Exception.class)
    @Override
    public Map<String, ComputeValue> updateCompute(boolean temp, Long formId, List<ComputeParam> paramList) {
        // Update path: rows are matched to stored ones by variable full name, unchanged ones are
        // dropped, and successors are recomputed; a full name with no stored row fails an
        // assertion.
        return calculateHandle(formId, paramList, true, temp, true);
    }

    @Transactional(rollbackFor = Exception.class)
    @Override
    public void deleteCompute(Long formId, String tableId, Long businessId) {
        deleteCompute(false, formId, tableId, businessId);
    }

    @Transactional(rollbackFor = Exception.class)
    @Override
    public void deleteCompute(boolean temp, Long formId, String tableId, Long businessId) {
        Set<Long> businessIds = new HashSet<>();
        businessIds.add(businessId);
        deleteCompute(temp, formId, tableId, businessIds);
    }

    @Transactional(rollbackFor = Exception.class)
    @Override
    public void deleteCompute(Long formId, String tableId, Set<Long> businessIds) {
        deleteCompute(false, formId, tableId, businessIds);
    }

    @Transactional(rollbackFor = Exception.class)
    @Override
    public void deleteCompute(boolean temp, Long formId, String tableId, Set<Long> businessIds) {
        // A null or empty id set returns before any query.
        if (CollectionUtil.isEmpty(businessIds)) {
            return;
        }
        // Business ids are stored as strings, so they are converted before querying.
        Set<String> businessIdsStr = businessIds.stream().map(businessId -> businessId.toString()).collect(Collectors.toSet());
        List<Compute> computeList = baseMapper.listByBusinessIds(formId, businessIdsStr, temp);
        if (CollectionUtil.isEmpty(computeList)) {
            return;
        }
        // Maps the full name of each deleted row to the row; successors later read deleted and
        // already recomputed rows from it.
        Map<String, Compute> preComputeMap = new HashMap<>();
        Date current = new Date();
        computeList.forEach(compute -> {
            preComputeMap.put(compute.getVarFullName(), compute);
            compute.setDeleted(true).setUpdateTime(current);
        });
        // Copied because preComputeMap grows as successors are recomputed, while preVars must stay
        // the set of deleted names only.
        Set<String> preVars = new HashSet<>(preComputeMap.keySet());
        // 将本次删除的计算字段从其他公式中引用的删除
        List<Compute> sufComputeList = baseMapper.listSufVars(formId, preVars, temp);
        if (CollectionUtil.isNotEmpty(sufComputeList)) {
            // A table with no sum variables counts as having none; successors in this set get the
            // deleted terms removed, any other successor must not reference them.
            Set<String> rowSumVars = VariableContext.tableRelColumnSumVarMap.getOrDefault(tableId, Collections.emptySet());
            sufVarDeleteHandle(rowSumVars, preVars, preComputeMap, sufComputeList, computeList);
        }
        // computeList now holds the deleted rows plus the recomputed successors appended by
        // computeResultHandle. All of them are written back by id (in temp mode to the staging
        // table), which is how the deleted flag is stored.
        updateComputeList(temp, computeList);
        Map<String, Map<String, Object>> columnVarMap = new HashMap<>();
        // Each column variable of the table gets a null entry; in delete mode the values are
        // ignored and the deleted business ids are removed from every dependent formula's column
        // map.
        VariableContext.tableRelColumnVarMap.getOrDefault(tableId, Collections.emptySet()).forEach(columnVarFullName -> columnVarMap.put(columnVarFullName, null));
        columnVarUpdateHandle(formId, columnVarMap, true, businessIdsStr, temp);
    }

    @Override
    public Map<String, String> getVarValue(Long formId, String... businessId) {
        return getVarValue(formId, Arrays.asList(businessId));
    }

    @Override
    public Map<String, String> getVarValue(boolean temp, Long formId, String businessId) {
        List<String> businessIds = new ArrayList<>();
        businessIds.add(businessId);
        return getVarValue(temp, formId, businessIds);
    }

    @Override
    public Map<String, String> getVarValue(Long formId, List<String> businessIds) {
        return getVarValue(false, formId, businessIds);
    }

    @Override
    public Map<String, String> getVarValue(boolean temp, Long formId, List<String> businessIds) {
        if (CollectionUtil.isEmpty(businessIds)) {
            // Collections.EMPTY_MAP is immutable, so callers cannot add to this result.
            return Collections.EMPTY_MAP;
        }
        List<Compute> computeList = baseMapper.listVarValueByBusinessIds(formId, businessIds, temp);
        // Collectors.toMap has no merge function here, so two rows with the same full name throw
        // IllegalStateException.
        return computeList.stream().collect(Collectors.toMap(Compute::getVarFullName, Compute::getVarValue));
    }

    @Override
    public Map<Long, String> getVarValue(Long... id) {
        return getVarValue(Arrays.asList(id));
    }

    @Override
    public String getVarValue(Long id, boolean temp) {
        List<Long> ids = new ArrayList<>();
        ids.add(id);
        // An id with no row yields null.
        return getVarValue(ids, temp).get(id);
    }

    @Override
    public Map<Long, String> getVarValue(List<Long> ids) {
        return getVarValue(ids, false);
    }

    @Override
    public Map<Long, String> getVarValue(List<Long> ids, boolean temp) {
        if (CollectionUtil.isEmpty(ids)) {
            return Collections.EMPTY_MAP;
        }
        List<Compute> computeList = baseMapper.listVarValueByIds(ids, temp);
        return computeList.stream().collect(Collectors.toMap(Compute::getId, Compute::getVarValue));
    }

    @Override
    public Map<String, Compute> getCompute(Long formId, String... businessId) {
        return getCompute(formId, Arrays.asList(businessId));
    }

    @Override
    public Map<String, Compute> getCompute(Long formId, String businessId, boolean temp) {
        List<String> businessIds = new ArrayList<>();
        businessIds.add(businessId.toString());
        return getCompute(formId, businessIds, temp);
    }

    @Override
    public Map<String, Compute> getCompute(Long formId, List<String> businessIds) {
        return getCompute(formId, businessIds, false);
    }

    @Override
    public Map<String, Compute> getCompute(Long formId, List<String> businessIds, boolean temp) {
        if (CollectionUtil.isEmpty(businessIds)) {
            return Collections.EMPTY_MAP;
        }
        List<Compute> computeList = baseMapper.listByBusinessIds(formId, businessIds, temp);
        // Maps full name to the whole row; duplicate full names throw as in getVarValue.
        return computeList.stream().collect(Collectors.toMap(Compute::getVarFullName, Function.identity()));
    }

    @Transactional(rollbackFor = Exception.class)
    @Override
    public void submitComputeTemp(Long formId) {
        // Staged rows are read as Compute objects and inserted or updated in the main table by id,
        // so a staged copy of a main row overwrites it; the transaction covers both the merge and
        // the clearing.
        List<Compute> computeList = baseMapper.listComputeTemp(formId);
        saveOrUpdateBatch(computeList);
        // 清空暂存表
        clearComputeTemp(formId);
    }

    @Override
    public void clearComputeTemp(Long formId) {
        computeTempService.remove(new LambdaQueryWrapper<ComputeTemp>().eq(ComputeTemp::getFormId, formId));
    }

    @Transactional(rollbackFor = Exception.class)
    @Override
    public Map<Long, Long> copyCompute(Long sourceFormId, Long targetFormId, Map<String, String> businessIdMap) {
        // Only rows not flagged deleted are copied.
        List<Compute> computeList = baseMapper.selectList(new LambdaQueryWrapper<Compute>().eq(Compute::getFormId, sourceFormId).eq(Compute::getDeleted, false));
        if (CollectionUtil.isEmpty(computeList)) {
            return Collections.EMPTY_MAP;
        }
        Date current = new Date();
        Map<Long, Long> idMap = new HashMap<>();
        computeList.forEach(compute -> {
            // Each row gets a new snowflake id, and the old-to-new pair is returned so callers can
            // re-point id references.
            Long id = IdUtil.getSnowflakeNextId();
            idMap.put(compute.getId(), id);
            compute.setId(id).setFormId(targetFormId).setCreateTime(current).setUpdateTime(current);
            String businessId = compute.getBusinessId();
            if (StrUtil.isNotBlank(businessId)) {
                // A business id absent from businessIdMap is set to null.
                compute.setBusinessId(businessIdMap.get(businessId));
            }
            // The full name and every text that embeds full names are rewritten, so references
            // inside the copied rows point at copied business ids.
            compute.setVarFullName(getReplaceString(businessIdMap, compute.getVarFullName()));
            String expression = compute.getExpression();
            if (StrUtil.isNotBlank(expression)) {
                expression = getReplaceString(businessIdMap, expression);
                compute.setExpression(expression);
            }
            String referenceVar = compute.getReferenceVar();
            if (StrUtil.isNotBlank(referenceVar)) {
                referenceVar = getReplaceString(businessIdMap, referenceVar);
                compute.setReferenceVar(referenceVar);
            }
            String referenceValueMap = compute.getReferenceValueMap();
            if (StrUtil.isNotBlank(referenceValueMap)) {
                referenceValueMap = getReplaceString(businessIdMap, referenceValueMap);
                compute.setReferenceValueMap(referenceValueMap);
            }
            String originalExpression = compute.getOriginalExpression();
            if (StrUtil.isNotBlank(originalExpression)) {
                originalExpression = getReplaceString(businessIdMap, originalExpression);
                compute.setOriginalExpression(originalExpression);
            }
        });
        // The copies are inserted as new rows; the source rows are left as they were.
        saveBatch(computeList);
        return idMap;
    }

    private void updateComputeList(boolean temp, List<Compute> computeList) {
        // Temp mode uses saveOrUpdate, which inserts a staging copy of a main row the first time;
        // main mode uses updateBatchById, which only updates rows already present.
        if (temp) {
            saveOrUpdateBatchTemp(computeList);
        } else {
            this.updateBatchById(computeList);
        }
    }

    /**
     * 列合计变量计算公式处理
     *
     * @param formId
     * @param compute
     * @param tableRelColumnSumVarMap
     */
    public void columnSumVarHandle(Long formId, Compute compute, Map<String, List<Compute>> tableRelColumnSumVarMap, List<ComputeParam> sumVarParamList, boolean temp) {
        // A null list comes from the update branch of calculateHandle, which leaves sums
        // untouched.
        if (sumVarParamList == null) {
            return;
        }
        // Sum variables configured for this compute's table; none means nothing to extend.
        Set<String> columnSumVarSet = VariableContext.tableRelColumnSumVarMap.get(compute.getTableId());
        if (CollectionUtil.isEmpty(columnSumVarSet)) {
            return;
        }
        // Sum rows are loaded once per table (from the staged view in temp mode) and cached in the
        // caller's map for the rest of its loop.
        List<Compute> sumComputeList = tableRelColumnSumVarMap.get(compute.getTableId());
        if (sumComputeList == null) {
            sumComputeList = baseMapper.listPreVars(formId, columnSumVarSet, temp);
            tableRelColumnSumVarMap.put(compute.getTableId(), sumComputeList);
        }
        // Only the sum row named after this compute's table and var is extended; others are
        // skipped.
        String sumVarFullName = ComputeUtils.getColumnSumVarFullName(compute.getTableId(), compute.getVar());
        sumComputeList.forEach(sumCompute -> {
            if (!sumCompute.getVarFullName().equals(sumVarFullName)) {
                return;
            }
            List<String> variables = new ArrayList<>();
            if (StrUtil.isNotBlank(sumCompute.getExpression())) {
                // The add token is escaped because split takes a regex; for "a_1+a_2" and a
                // compute "a_3" the terms become [a_1, a_2, a_3], joined as "a_1+a_2+a_3".
                variables.addAll(Arrays.asList(sumCompute.getExpression().split("\\" + OperatorType.ADD.token)));
            }
            variables.add(compute.getVarFullName());
            String expression = String.join(OperatorType.ADD.token, variables);
            expression = StrUtil.isBlank(expression) ? VarTypeEnum.NUMBER.defaultValue.toString() : expression;
            // The cached row keeps the terms added so far, so a later row of this call appends to them.
            sumCompute.setExpression(expression);
            // The parameter carries the sum row id and the full expression; calculateHandle later
            // runs all of them as updates.
            ComputeParam computeParam = ComputeParam.builder().id(sumCompute.getId()).tableId(sumCompute.getTableId()).var(sumCompute.getVar()).varType(sumCompute.getVarType()).expression(expression).build();
            sumVarParamList.add(computeParam);
        });
    }

    /**
     * Replaces, in one pass, each business id where it stands as one: ending a variable full name
     * (var_businessId, see ComputeUtils.getVarFullName) or as a key of a column's value map in
     * JSON ("businessId":). For example, with {"1"→"5", "12"→"7"}, "v_12" becomes "v_7" and a
     * value "1" stays.
     */
    private static String getReplaceString(Map<String, String> replaceMap, String str) {
        String ids = replaceMap.keySet().stream().map(Pattern::quote).collect(Collectors.joining("|"));
        // The lookahead forbids a word character after the id, so alternation order does not
        // matter: with "1|12" on "v_12", "1" fails because "2" follows and "12" then matches. The
        // replacement is quoted so "$" or "\" in a new id is literal.
        Matcher matcher = Pattern.compile("(?<=_)(" + ids + ")(?![\\w$])|(?<=\")(" + ids + ")(?=\":)").matcher(str);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            matcher.appendReplacement(result, Matcher.quoteReplacement(replaceMap.getOrDefault(matcher.group(), matcher.group())));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    private Map<String, ComputeValue> calculateHandle(Long formId, List<ComputeParam> paramList, boolean update, boolean temp, boolean validate) {
        // Keyed by the short var name, holding the old and new value of each variable.
        Map<String, ComputeValue> computeValueMap = new HashMap<>();
        if (CollectionUtil.isEmpty(paramList)) {
            return computeValueMap;
        }
        // 初始化行合计
        initColumnSumVar(formId);
        // 前驱计算字段数据
        Map<String, List<String>> preVarsMap = new HashMap<>();
        Map<String, Compute> preComputeMap = new HashMap<>();
        // 列字段及关联的数据
        Map<String, Map<String, Object>> columnVarMap = new HashMap<>();
        // 将前驱参数转换为计算字段表对应的对象
        List<Compute> computeList = initParams(formId, paramList, preVarsMap, preComputeMap, validate);
        // 变量值类型是否有修改
        AtomicBoolean updateFieldType = new AtomicBoolean(false);
        // 当前变量的引用变量(变量值为数据)
        Map<String, String> oldReferenceVarMap = new HashMap<>();
        // 新增计算字段
        if (!update) {
            // 如果变量为行合计，需要触发该行合计变量所在列合计变量的与该合计变量相关的计算公式的“新增”
            List<ComputeParam> sumVarParamList = new ArrayList<>();
            // Values are computed and sum terms collected before saving, so the saved rows carry
            // their value, references and snapshot.
            preVarHandle(formId, computeList, preVarsMap, preComputeMap, computeValueMap, columnVarMap, sumVarParamList, temp);
            // Saved before the sum update, since that recursive call looks the new rows up through
            // listPreVars and asserts that they exist.
            saveOrUpdateComputeList(temp, computeList);
            // Sum rows are updated recursively with validation off, as these parameters are built
            // internally; an empty list returns at once.
            calculateHandle(formId, sumVarParamList, true, temp, false);
            // Runs last, after values and sums are stored.
            columnVarUpdateHandle(formId, columnVarMap, temp);
        } else {
            // 更新计算字段
            computeList = compareCompute(formId, updateFieldType, preVarsMap, preComputeMap, oldReferenceVarMap, computeList, computeValueMap, temp);
            preVarHandle(formId, computeList, preVarsMap, preComputeMap, computeValueMap, columnVarMap, null, temp);
            sufVarHandle(formId, updateFieldType, preVarsMap, preComputeMap, oldReferenceVarMap, computeList, columnVarMap, temp);
        }
        return computeValueMap;
    }

    private void initColumnSumVar(Long formId) {
        List<Compute> sumVars = new ArrayList<>();
        // Rows with no business id are column-sum rows, since initParams gives those a sum full
        // name.
        List<Compute> columnSumVars = baseMapper.selectList(new LambdaQueryWrapper<Compute>().eq(Compute::getFormId, formId).isNull(Compute::getBusinessId).eq(Compute::getDeleted, false));
        Map<String, Set<String>> columnSumVarMap = new HashMap<>();
        columnSumVars.forEach(var -> {
            Set<String> varList = columnSumVarMap.getOrDefault(var.getTableId(), new HashSet<>());
            varList.add(var.getVarFullName());
            columnSumVarMap.put(var.getTableId(), varList);
        });
        Date current = new Date();
        // Each configured sum variable missing a row gets a NUMBER row with the default value and
        // an empty expression, so the first columnSumVarHandle call starts its sum from the new
        // term alone.
        VariableContext.tableRelColumnSumVarMap.forEach((tableId, set) -> {
            Set<String> varList = columnSumVarMap.getOrDefault(tableId, new HashSet<>());
            set.forEach(varFullName -> {
                if (!varList.contains(varFullName)) {
                    // Every configured sum full name must also be present in
                    // VariableContext.varMap, as its name is read without a check.
                    Variable variable = VariableContext.varMap.get(varFullName);
                    Compute compute = Compute.builder()
                            .id(IdUtil.getSnowflakeNextId())
                            .formId(formId).tableId(tableId).varType(VarTypeEnum.NUMBER).var(variable.getName())
                            .varValue(VarTypeEnum.NUMBER.defaultValue.toString()).varFullName(varFullName)
                            .expression("").createTime(current).updateTime(current)
                            .build();
                    sumVars.add(compute);
                }
            });
        });
        this.saveBatch(sumVars);
    }

    /**
     * 将ComputeParam转换为Compute对象
     *
     * @param formId      表单id
     * @param paramList   前驱数据
     * @param preVarsMap  变量名和前驱变量列表集合dto实体
     * @param preComputeMap
     * @param validate
     * @return
     */
    private List<Compute> initParams(Long formId, List<ComputeParam> paramList,
                                     Map<String, List<String>> preVarsMap, Map<String, Compute> preComputeMap, boolean validate) {
        List<Compute> computeList = new ArrayList<>();
        paramList.forEach(param -> {
            if (validate) {
                // Validation throws before any row is built or written.
                ValidationUtils.validateAndThrow(param);
            }
            // A supplied id is kept; on the update path compareCompute replaces it with the stored
            // id anyway.
            Long id = param.getId() == null ? IdUtil.getSnowflakeNextId() : param.getId();
            VarTypeEnum varType = param.getVarType();
            String businessId = param.getBusinessId();
            String expression = param.getExpression();
            // With a business id the row is a row-level variable; without one its full name is
            // built as a column sum.
            String varFullName = StrUtil.isNotBlank(businessId) ? ComputeUtils.getVarFullName(param.getVar(), businessId) : ComputeUtils.getColumnSumVarFullName(param.getTableId(), param.getVar(), false);
            Compute compute = Compute.builder().id(id).formId(formId).tableId(param.getTableId())
                    .businessId(businessId).varType(varType).var(param.getVar())
                    .varFullName(varFullName).expression(expression).originalExpression(param.getOriginalExpression()).build();
            // 引用变量
            List<String> referenceVars = ComputeUtils.getVarFullNames(varType, expression);
            // 前驱变量及本身引用的变量
            preVarsMap.put(compute.getVarFullName(), referenceVars);
            computeList.add(compute);
            preComputeMap.put(compute.getVarFullName(), compute);
        });
        return computeList;
    }

    /**
     * 判断变更后变量表达式是否有修改
     *
     * @param formId
     * @param isUpdateFieldType
     * @param preVarsMap
     * @param preComputeMap     变量全名和Compute实体数据
     * @param oldReferenceVarMap
     * @param computeList       前驱数据
     * @param computeValueMap
     * @return
     */
    private List<Compute> compareCompute(Long formId, AtomicBoolean isUpdateFieldType, Map<String, List<String>> preVarsMap, Map<String, Compute> preComputeMap,
                                         Map<String, String> oldReferenceVarMap, List<Compute> computeList, Map<String, ComputeValue> computeValueMap, boolean temp) {
        List<Compute> selfComputeList = baseMapper.listPreVars(formId, preComputeMap.keySet(), temp);
        // On duplicate full names the first stored row wins.
        Map<String, Compute> oldComputeMap = selfComputeList.stream().collect(Collectors.toMap(Compute::getVarFullName, Function.identity(), (v1, v2) -> v1));
        List<Compute> updateComputeList = new ArrayList<>(computeList);
        computeList.forEach(variable -> {
            String varFullName = variable.getVarFullName();
            Compute oldVariable = oldComputeMap.get(varFullName);
            // Updating a variable that was never added fails here.
            Assert.notNull(oldVariable, MessageFormat.format("计算变量{0}不存在", varFullName));
            // 设置Id
            variable.setId(oldVariable.getId());
            // Compared per variable; the result drives the unchanged check below and is read again
            // by sufVarHandle.
            isUpdateFieldType.set(!variable.getVarType().equals(oldVariable.getVarType()));
            String varValue = oldVariable.getVarValue();
            // Old and new start as the stored value; preVarHandle overwrites newValue for changed
            // variables.
            ComputeValue computeValue = ComputeValue.builder()
                    .newValue(varValue)
                    .oldValue(varValue)
                    .build();
            computeValueMap.put(variable.getVar(), computeValue);
            // 变量值类型及表达式无变化，后续也无需处理，不参与后续操作，从updateComputeList中移除
            if (variable.getExpression().equals(oldVariable.getExpression()) && !isUpdateFieldType.get()) {
                variable.setVarValue(varValue);
                updateComputeList.remove(variable);
                preVarsMap.remove(varFullName);
                preComputeMap.remove(varFullName);
                return;
            }
            // Keeps the stored transitive references so handleRowCompute can swap them out of
            // successors' lists.
            oldReferenceVarMap.put(varFullName, oldVariable.getReferenceVar());
        });
        return updateComputeList;
    }

    /**
     * 前驱变量处理
     * 获取前驱变量集合，并将前驱变量的Compute补充到preComputeMap中
     * 判断变量在实体列中是否存在，如存在则加入columnVarMap
     *
     * @param formId
     * @param computeList 变量计算字段集合
     * @param preVarsMap  前驱变量集合
     * @param preComputeMap
     * @param computeValueMap
     * @param columnVarMap
     */
    private void preVarHandle(Long formId, List<Compute> computeList, Map<String, List<String>> preVarsMap, Map<String, Compute> preComputeMap,
                              Map<String, ComputeValue> computeValueMap, Map<String, Map<String, Object>> columnVarMap, List<ComputeParam> sumVarParamList, boolean temp) {
        // 遍历前驱变量，引用的变量非本次计算的变量
        Set<String> preVars = new HashSet<>();
        // Union of the direct references of all variables in this call.
        preVarsMap.values().forEach(preVar -> preVars.addAll(preVar));
        if (!CollectionUtils.isEmpty(preVars)) {
            // 查找前驱变量,原始表达式
            List<Compute> computes = baseMapper.listPreVars(formId, preVars,temp);
            computes.forEach(compute -> {
                // putIfAbsent keeps the rows of this call, with their new expressions, over the
                // stored copies.
                preComputeMap.putIfAbsent(compute.getVarFullName(), compute);
            });
        }
        // Per-call cache of sum rows by table, filled by columnSumVarHandle.
        Map<String, List<Compute>> tableRefRowSumVarMap = new HashMap<>();
        computeList.forEach(compute -> {
            String var = compute.getVar();
            String varFullName = compute.getVarFullName();
            List<String> varList = preVarsMap.get(varFullName);
            // 引用变量及其前驱变量集合
            List<String> finalVarList = new ArrayList<>(varList);
            VarTypeEnum varType = compute.getVarType();
            Map<String, Object> varMap = new HashMap<>();
            // 判断前驱变量
            varList.forEach(preVar -> {
                // Column variables get an empty map placeholder that preColumnVariableHandle fills
                // per table. Sum variables of the compute's table are stored under their own name.
                // A table without sum variables has no set in VariableContext and counts as empty.
                if (VariableContext.columnVarMap.keySet().contains(preVar)) {
                    // 判断变量在实体列中是否存在，存在则加入varMap
                    varMap.put(preVar, new HashMap<>());
                    return;
                } else if (VariableContext.tableRelColumnSumVarMap.getOrDefault(compute.getTableId(), Collections.emptySet()).contains(preVar)) {
                    // 判断变量在其在父表合计中是否存在，存在则加入varMap
                    varMap.put(preVar, preVar);
                    return;
                }
                // Any other reference must resolve to a row, either from this call or loaded
                // above.
                Compute preCompute = preComputeMap.get(preVar);
                Assert.notNull(preCompute, MessageFormat.format("计算变量{0}不存在", preVar));
                varMap.put(preVar, preCompute.getVarValue());
                // The predecessor's list is already transitive, so appending it makes this
                // variable's list transitive too: if b references a and a's list is "x_1", b's
                // becomes [a, x_1]. Finding this variable in it means a cycle.
                String referenceVar = preCompute.getReferenceVar();
                if (StrUtil.isNotBlank(referenceVar)) {
                    List<String> referenceVarList = Arrays.asList(referenceVar.split(","));
                    Assert.state(!referenceVarList.contains(varFullName), "存在循环引用，计算公式中直接或间接地引用其本身，这会导致计算不正确");
                    finalVarList.addAll(referenceVarList);
                }
            });
            columnSumVarHandle(formId, compute, tableRefRowSumVarMap, sumVarParamList, temp);
            // Fills the column placeholders with values supplied by each table's handler.
            preColumnVariableHandle(formId, varMap);
            // preVarsMap now holds the transitive list, which handleRowCompute uses when replacing
            // references in successors.
            preVarsMap.put(varFullName, finalVarList);
            String fieldValue = ComputeUtils.execute(varType, varMap, compute.getExpression());
            // Reuses the entry from compareCompute so its oldValue survives; on the add path a new
            // entry carries only newValue.
            ComputeValue computeValue = computeValueMap.getOrDefault(var, new ComputeValue());
            computeValue.setNewValue(fieldValue);
            computeValueMap.put(var, computeValue);
            // 补全引用变量、引用变量值对应的属性
            String referenceVar = finalVarList.isEmpty() ? null : String.join(",", finalVarList);
            String valueMapStr = varMap.isEmpty() ? null : JSONUtil.toJsonStr(varMap);
            compute.setReferenceValueMap(valueMapStr).setVarValue(fieldValue).setReferenceVar(referenceVar);
            // If the row belongs to a column variable, its value is recorded for the column
            // cascade.
            judgeOfColumnField(compute, columnVarMap);
        });
    }

    /**
     * 获取列变量对应的数值
     *
     * @param fieldMap
     */
    private void preColumnVariableHandle(Long formId, Map<String, Object> fieldMap) {
        // Referenced column variables are grouped by table, and each table's handler writes values
        // into fieldMap in place.
        Map<String, List<Variable>> columnVariables = VariableContext.getColumnVarMap(fieldMap.keySet());
        if (columnVariables.isEmpty()) {
            return;
        }
        columnVariables.forEach((tableId, variables) -> {
            ColumnVarHandle columnVarHandle = ColumnVarHandleFactory.getHandle(tableId);
            if (columnVarHandle == null) {
                // Without a handler that table's placeholders stay empty maps.
                log.warn("列变量所属表格{}的未实现ColumnVarHandle处理类", tableId);
                return;
            }
            columnVarHandle.injectReferenceValue(formId, variables, fieldMap);
        });
    }

    /**
     * 后续变量处理
     * 获取后续变量，将后续Compute加入computeList
     * 判断计算变量是否在实体列中存在，存在则加入columnFieldMap再进行批量更新
     *
     * @param formId
     * @param isUpdateFieldType
     * @param preVarsMap      前驱变量集合,引用变量
     * @param preComputeMap   当前变量依赖字段值（上一级变量），如果依赖本次数据，则将值修改为本次变更数据
     * @param oldReferenceVarMap
     * @param computeList     待入库的前驱变量Compute实体
     * @param columnVarMap
     */
    private void sufVarHandle(Long formId, AtomicBoolean isUpdateFieldType, Map<String, List<String>> preVarsMap, Map<String, Compute> preComputeMap,
                              Map<String, String> oldReferenceVarMap, List<Compute> computeList, Map<String, Map<String, Object>> columnVarMap, boolean temp) {
        // Only changed variables remain as keys, since compareCompute removed the unchanged ones.
        Set<String> preVars = preVarsMap.keySet();
        if (CollectionUtil.isEmpty(preVars)) {
            // With no changed variable computeList is empty too, as both were pruned together.
            saveOrUpdateComputeList(temp, computeList);
            return;
        }
        List<Compute> sufComputeList = baseMapper.listSufVars(formId, preVars, temp);
        if (CollectionUtil.isEmpty(sufComputeList)) {
            saveOrUpdateComputeList(temp, computeList);
            columnVarUpdateHandle(formId, columnVarMap, temp);
            return;
        }
        // A variable's value type may not change while other formulas reference it.
        Assert.state(!isUpdateFieldType.get(), "当前计算变量已被引用计算，变更变量值类型前需要先移除引用");
        // Recomputed successors are appended to computeList so one save writes both.
        handleRowCompute(preVarsMap, preComputeMap, oldReferenceVarMap, computeList, sufComputeList, columnVarMap);
        saveOrUpdateComputeList(temp, computeList);
        columnVarUpdateHandle(formId, columnVarMap, temp);
    }

    /**
     * 新增或更新计算表
     *
     * @param temp
     * @param computeList 新增或更新的计算表字段
     */
    private void saveOrUpdateComputeList(boolean temp, List<Compute> computeList) {
        if (temp) {
            saveOrUpdateBatchTemp(computeList);
        } else {
            saveOrUpdateBatch(computeList);
        }
    }

    /**
     * 保存或更新计算临时表
     *
     * @param computeList
     */
    private void saveOrUpdateBatchTemp(List<Compute> computeList) {
        // Properties are copied by name into staging entities, ids included.
        List<ComputeTemp> computeTempList = BeanUtil.copyToList(computeList, ComputeTemp.class);
        computeTempService.saveOrUpdateBatch(computeTempList);
    }

    /**
     * 计算后驱的计算项
     *
     * @param preVarsMap      可以为null
     * @param preComputeMap
     * @param oldReferenceVarMap
     * @param computeList:    传递下去的计算项
     * @param sufComputeList: 后驱的计算项
     * @param columnVarMap
     */
    private void handleRowCompute(Map<String, List<String>> preVarsMap, Map<String, Compute> preComputeMap,
                                  Map<String, String> oldReferenceVarMap, List<Compute> computeList,
                                  List<Compute> sufComputeList, Map<String, Map<String, Object>> columnVarMap) {
        // Lists are transitive, so a row always holds more references than any row it depends on;
        // ascending count puts a (list "x_1") before b (list "a,x_1"), and b then reads a's new
        // value from preComputeMap.
        sufComputeList.sort(Comparator.comparingInt(variable -> Optional.ofNullable(variable.getReferenceVar())
                .map(str -> str.split(",").length).orElse(0)
        ));
        // 找到引用变量，拼接引用变量表达式（公式存于被引用变量实体中）
        sufComputeList.forEach(variable -> {
            String varFullName = variable.getVarFullName();
            // Rows changed or already recomputed in this call are skipped, so none is computed
            // twice or overwritten.
            if (preComputeMap.containsKey(varFullName)) {
                return;
            }
            Map<String, Object> referenceValueMap = new HashMap<>();
            String referenceValueMapStr = variable.getReferenceValueMap();
            // 从JSON字符串中，读取依赖变量的值
            if (StrUtil.isNotBlank(referenceValueMapStr)) {
                referenceValueMap = JSONUtil.toBean(referenceValueMapStr, Map.class);
                // Snapshot values are replaced by new values of rows in preComputeMap; others keep
                // the snapshot.
                referenceValueMap.replaceAll((k, v) -> {
                    Compute suf = preComputeMap.get(k);
                    return suf == null ? v : suf.getVarValue();
                });
            }
            // Column entries are refreshed from the table handlers before evaluation.
            preColumnVariableHandle(variable.getFormId(), referenceValueMap);
            String varValue = ComputeUtils.execute(variable.getVarType(), referenceValueMap, variable.getExpression());
            String referenceVar = variable.getReferenceVar();
            List<String> referenceVarList = new ArrayList<>(Optional.ofNullable(referenceVar)
                    .map(str -> Arrays.asList(str.split(",")))
                    .orElse(new ArrayList<>()));
            // 判断引用表达式是否因变化而变化
            oldReferenceVarMap.keySet().forEach(key -> {
                // 当表达式存在之前的引用变量，需要更新变量引用关系，将旧变量从依赖关系中删除，新变量添加入依赖关系
                if (referenceVarList.contains(key)) {
                    String oldFieldBusinessId = oldReferenceVarMap.get(key);
                    List<String> oldFields = Optional.ofNullable(oldFieldBusinessId)
                            .map(s -> Arrays.asList(oldFieldBusinessId.split(",")))
                            .orElse(new ArrayList<>());
                    // 删除旧变量
                    referenceVarList.removeAll(oldFields);
                    // 添加新变量
                    referenceVarList.addAll(preVarsMap.get(key));
                }
            });
            referenceVar = referenceVarList.isEmpty() ? null : String.join(",", referenceVarList);
            referenceValueMapStr = referenceValueMap.isEmpty() ? null : JSONUtil.toJsonStr(referenceValueMap);
            variable.setReferenceValueMap(referenceValueMapStr).setVarValue(varValue).setReferenceVar(referenceVar);
            // 将新计算的值维护在preComputeMap中，作为再后驱变量的前驱变量值使用
            preComputeMap.put(varFullName, variable);
            // 加入集合，更新Compute表
            computeList.add(variable);
            // 判断当前字段是否是列变量，列变量集合，当修改列变量的值后，相应地需要更新关联行变量（列变量所在行或列的公式）
            judgeOfColumnField(variable, columnVarMap);
        });
    }

    /**
     * 判断当前字段是否是列变量
     *
     * @param compute
     * @param columnVarMap
     */
    private void judgeOfColumnField(Compute compute, Map<String, Map<String, Object>> columnVarMap) {
        // 判断是否是列变量
        String columnVarFullName = ComputeUtils.getColumnVarFullName(compute.getTableId(), compute.getVar());
        // Table id and var give the column full name; only variables registered as columns are
        // recorded.
        Variable variable = VariableContext.columnVarMap.get(columnVarFullName);
        if (variable != null) {
            Map<String, Object> columnVarValueMap = columnVarMap.getOrDefault(columnVarFullName, new HashMap<>());
            // Cells are keyed by business id and merged with earlier rows of the same column.
            columnVarValueMap.put(compute.getBusinessId(), compute.getVarValue());
            columnVarMap.put(columnVarFullName, columnVarValueMap);
        }
    }

    /**
     * Sorted like handleRowCompute so a successor's recomputed value is in preComputeMap before
     * rows that depend on it run.
     */
    private void sufVarDeleteHandle(Set<String> rowSumVars, Set<String> preVars, Map<String, Compute> preComputeMap, List<Compute> sufComputeList, List<Compute> computeList) {
        sufComputeList.sort(Comparator.comparingInt(compute -> Optional.ofNullable(compute.getReferenceVar())
                .map(str -> str.split(",").length).orElse(0)
        ));
        sufComputeList.forEach(compute -> {
            String varFullName = compute.getVarFullName();
            // Deleted rows and successors already recomputed are skipped.
            if (preComputeMap.containsKey(varFullName)) {
                return;
            }
            String expression = compute.getExpression();
            Map<String, Object> referenceValueMap = JSONUtil.toBean(compute.getReferenceValueMap(), Map.class);
            if (rowSumVars.contains(varFullName)) {
                expression = deleteVarInExpression(expression, preVars, referenceValueMap);
            } else {
                rowSumVarReferenceHandle(compute.getTableId(), expression, preVars, referenceValueMap, preComputeMap);
            }
            computeResultHandle(varFullName, compute, expression, referenceValueMap, preVars, preComputeMap, computeList);
        });
    }

    private String deleteVarInExpression(String expression, Set<String> preVars, Map<String, Object> referenceValueMap) {
        // For "a_1+a_2+a_3" with a_2 deleted the expression becomes "a_1+a_3" and a_2 leaves the
        // snapshot; deleting every term gives the number default.
        List<String> variables = new ArrayList<>(Arrays.asList(expression.split("\\" + OperatorType.ADD.token)));
        preVars.forEach(preVar -> {
            variables.remove(preVar);
            referenceValueMap.remove(preVar);
        });
        if (variables.isEmpty()) {
            return VarTypeEnum.NUMBER.defaultValue.toString();
        }
        return String.join(OperatorType.ADD.token, variables);
    }

    private void rowSumVarReferenceHandle(String tableId, String expression, Set<String> preVars,
                                          Map<String, Object> referenceValueMap, Map<String, Compute> preComputeMap) {
        String tableName = VariableContext.tableMap.get(tableId);
        preVars.forEach(preVar -> {
            // A plain substring test; any deleted name found aborts the delete with
            // IllegalStateException, and the transaction rolls back.
            Assert.state(!expression.contains(preVar), "计算变量已被'" + tableName + "'中引用计算，需要移除引用后才能删除");
        });
        // Copies in the values of rows recomputed earlier in this pass; existing keys are
        // overwritten, so the map's structure does not change.
        referenceValueMap.forEach((k, v) -> {
            if (preComputeMap.containsKey(k)) {
                referenceValueMap.put(k, preComputeMap.get(k).getVarValue());
            }
        });
    }

    private void computeResultHandle(String varFullName, Compute compute, String expression, Map<String, Object> referenceValueMap,
                                     Set<String> preVars, Map<String, Compute> preComputeMap, List<Compute> computeList) {
        String varValue = ComputeUtils.execute(compute.getVarType(), referenceValueMap, expression);
        String referenceVar = compute.getReferenceVar();
        List<String> referenceVarList = new ArrayList<>(Arrays.asList(referenceVar.split(",")));
        // For each deleted variable this row references, that variable and its own transitive
        // references are removed: "a_2,x_1,y_1" with a_2's list "x_1" becomes "y_1".
        preVars.forEach(preVar -> {
            if (!referenceVarList.contains(preVar)) {
                return;
            }
            String oldReferenceVar = preComputeMap.get(preVar).getReferenceVar();
            List<String> oldVarList = new ArrayList<>();
            if (StrUtil.isNotBlank(oldReferenceVar)) {
                oldVarList.addAll(Arrays.asList(oldReferenceVar.split(",")));
            }
            oldVarList.add(preVar);
            referenceVarList.removeAll(oldVarList);
        });
        referenceVar = referenceVarList.isEmpty() ? null : String.join(",", referenceVarList);
        String referenceValueMapStr = referenceValueMap.isEmpty() ? null : JSONUtil.toJsonStr(referenceValueMap);
        compute.setReferenceValueMap(referenceValueMapStr).setExpression(expression).setVarValue(varValue).setReferenceVar(referenceVar);
        // The new value becomes visible to later successors in the sorted pass.
        preComputeMap.put(varFullName, compute);
        computeList.add(compute);
    }

    /**
     * 列变量数据变更后，需要重新计算与当前列相关的变量
     *
     * @param formId
     * @param columnVarMap
     */
    public void columnVarUpdateHandle(Long formId, Map<String, Map<String, Object>> columnVarMap, boolean temp) {
        // Update variant: cells are merged, nothing is removed.
        columnVarUpdateHandle(formId, columnVarMap, false, null, temp);
    }

    /**
     * 列变量数据变更或删除行变量数据后，需要重新计算与当前列相关的变量
     *
     * @param formId
     * @param columnVarMap
     * @param isDelete
     * @param businessIdsStr
     */
    private void columnVarUpdateHandle(Long formId, Map<String, Map<String, Object>> columnVarMap,
                                       boolean isDelete, Set<String> businessIdsStr, boolean temp) {
        Set<String> columns = new HashSet<>();
        // 将列变量重计算
        columns.addAll(columnVarMap.keySet());
        if (columns.isEmpty()) {
            return;
        }
        // Rows whose references include any of the changed columns.
        List<Compute> computeList = baseMapper.listSufVars(formId, columns, temp);
        if (CollectionUtils.isEmpty(computeList)) {
            return;
        }
        // Same ordering as handleRowCompute, so rows depending on earlier rows in this pass see
        // their new values.
        computeList.sort(Comparator.comparingInt(compute -> Optional.ofNullable(compute.getReferenceVar())
                .map(str -> str.split(",").length).orElse(0)
        ));
        Map<String, Compute> preComputeMap = new HashMap<>();
        Map<String, Map<String, Object>> columnFieldMap = new HashMap<>();
        for (Compute compute : computeList) {
            String varFullName = compute.getVarFullName();
            Map<String, Object> referenceValueMap = JSONUtil.toBean(compute.getReferenceValueMap(), Map.class);
            // Values of rows recomputed earlier in this loop replace the stored snapshot.
            referenceValueMap.keySet().forEach(key -> {
                Compute variable = preComputeMap.get(key);
                if (variable != null) {
                    referenceValueMap.put(key, variable.getVarValue());
                }
            });
            columns.forEach(column -> {
                Object variable = referenceValueMap.get(column);
                if (variable == null) {
                    return;
                }
                // A column's snapshot value is a map from business id to cell. Delete drops the
                // given ids; update merges, so {"1":"3","2":"4"} with {"2":"9"} becomes
                // {"1":"3","2":"9"}.
                Map<String, Object> valueMap = (Map<String, Object>) variable;
                if (isDelete) {
                    businessIdsStr.forEach(businessIdStr -> {
                        valueMap.remove(businessIdStr);
                    });
                } else {
                    // Null column maps come only from the delete path, where this branch is not
                    // reached.
                    valueMap.putAll(columnVarMap.get(column));
                }
            });
            String varValue = ComputeUtils.execute(compute.getVarType(), referenceValueMap, compute.getExpression());
            String referenceValueMapStr = referenceValueMap.isEmpty() ? null : JSONUtil.toJsonStr(referenceValueMap);
            compute.setReferenceValueMap(referenceValueMapStr).setVarValue(varValue);
            preComputeMap.put(varFullName, compute);
            // Rows that are themselves column variables are collected for the next round.
            judgeOfColumnField(compute, columnFieldMap);
        }
        if (CollectionUtil.isNotEmpty(computeList)) {
            // Writes the recomputed rows back by id (in temp mode to the staging table).
            updateComputeList(temp, computeList);
        }
        // Successors of the recomputed rows, and any new column changes, are handled next.
        recursiveHandle(formId, preComputeMap, columnFieldMap, temp);
    }

    /**
     * 递归处理后驱计算
     * @param formId
     * @param preComputeMap
     * @param columnFieldMap
     */
    private void recursiveHandle(Long formId, Map<String, Compute> preComputeMap, Map<String, Map<String, Object>> columnFieldMap, boolean temp) {
        // Successors of every row recomputed in the column pass.
        List<Compute> sufCalculates = baseMapper.listSufVars(formId, preComputeMap.keySet(), temp);
        if (!CollectionUtils.isEmpty(sufCalculates)) {
            List<Compute> computeList = new ArrayList<>();
            // A null preVarsMap and an empty old-reference map keep stored reference lists; only
            // values and snapshots are refreshed.
            handleRowCompute(null, preComputeMap, new HashMap<>(), computeList, sufCalculates, columnFieldMap);
            saveOrUpdateComputeList(temp, computeList);
        }

        if (CollectionUtil.isNotEmpty(columnFieldMap)) {
            // Repeats the column pass for changes found in this round; the cascade ends when a
            // round records no column change.
            columnVarUpdateHandle(formId, columnFieldMap, temp);
        }
    }
}

/*
 * Tree-node data for one rule inside an execution case: the rule id, its RuleDto, per-dimension
 * conditions, and per-dimension member counts. Conditions load lazily from the rule's stored
 * usescope on first read. The data set id is filled into the RuleDto on demand. Identity (equals
 * and hashCode) depends only on the RuleDto id, so ruleDto must be set before a node is compared
 * or put into a hashed collection.
 */
package kd.epm.eb.formplugin.rulemanage.ruleexecute.domain;

import com.google.common.collect.Maps;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.execute.dao.RuleManageJsonUtil;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * 执行方案中的规则的TreeView节点数据结构
 */
public class ExecuteVo implements Serializable {
    /**
     * 子节点的规则的ID
     */
    private Long ruleId;
    /**
     * equals and hashCode read this field's id, so it must be non-null before either is used.
     */
    private RuleDto ruleDto;

    /**
     * 规则的每个维度的场景
     */
    private List<FormulaCondition> conditionList;

    /**
     * 规则每个维度的选择的成员个数
     */
    private Map<String, Integer> descarteMap = Maps.newHashMap();


    /**
     * 规则默认排序字段
     */
    private Long seqLong;




    public void setRuleId(Long ruleId) {
        this.ruleId = ruleId;
    }

    public Long getRuleId() {
        return ruleId;
    }


    public void setDescarteMap(Map<String, Integer> descarteMap) {
        this.descarteMap = descarteMap;
    }


    public Map<String, Integer> getDescarteMap() {
        return descarteMap;
    }

    /**
     * On the first call, loads the eb_bizruleset row for ruleId through the cache and parses its
     * usescope. A missing row or a null parse result leaves an empty list, which is cached so
     * later calls skip the load. That empty list is immutable, so callers must not add to it.
     */
    public List<FormulaCondition> getConditionList() {
        if (conditionList == null) {
            DynamicObject doj = BusinessDataServiceHelper.loadSingleFromCache(this.ruleId, "eb_bizruleset",
                    "datasetid,number,usescope,account,metric");
            if (doj != null) {
                String usescope = doj.getString("usescope");
                conditionList = RuleManageJsonUtil.getConditions2(usescope);
            }
            //未取到条件时保存空列表
            if (conditionList == null) {
                conditionList = Collections.emptyList();
            }
        }
        return conditionList;
    }

    public void setConditionList(List<FormulaCondition> conditionList) {
        this.conditionList = conditionList;
    }

    public void setRuleDto(RuleDto ruleDto) {
        this.ruleDto = ruleDto;
    }

    public RuleDto getRuleDto() {
        return ruleDto;
    }

    /**
     * Returns 0 when there is no RuleDto. If the data set id is missing, it takes one account
     * number from the rule's Account left members, looks it up in the model cache, and writes that
     * member's data set id back onto the shared RuleDto, so later calls read the stored value.
     * This requires the left members to hold a non-empty Account set and the model cache to know
     * that member.
     */
    public Long ruleDataSetId() {
        RuleDto ruleDto = getRuleDto();
        if (ruleDto == null) {
            return 0L;
        }
        Long dataSetId = ruleDto.getDataSetId();
        if (dataSetId == null) {
            Long modelId = ruleDto.getModelId();
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            Map<String, Set<String>> leftMembers = ruleDto.getLeftMembers();
            Set<String> accountNumbers = leftMembers.get(SysDimensionEnum.Account.getNumber());
            // Takes whichever account the set's iterator yields first; no particular account is
            // chosen.
            String tryOneAccountNumber = accountNumbers.iterator().next();
            Member accountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), tryOneAccountNumber);
            ruleDto.setDataSetId(accountMember.getDatasetId());
        }
        return ruleDto.getDataSetId();
    }

    /**
     * Compares only the RuleDto ids; ruleId, the conditions and the counts are ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ExecuteVo vo = (ExecuteVo) o;
        return new EqualsBuilder()
                .append(vo.getRuleDto().getId(), ruleDto.getId())
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .append(ruleDto.getId())
                .toHashCode();
    }

    /**
     * Multiplies the member counts of every dimension, using BigInteger so large products cannot
     * overflow. For example, {Entity: 3, Period: 4} gives 12. A single zero count gives 0, a null
     * map gives 0, and an empty map gives 1.
     */
    public BigInteger calcDesCartes() {
        BigInteger descartes = new BigInteger("0");
        if (descarteMap != null) {
            descartes = new BigInteger("1");
            for (Map.Entry<String, Integer> entry : descarteMap.entrySet()) {
                Integer value = entry.getValue();
                descartes = descartes.multiply(new BigInteger(value.toString()));
            }
        }
        return descartes;
    }

    public Long getSeqLong() {
        return seqLong;
    }

    public void setSeqLong(Long seqLong) {
        this.seqLong = seqLong;
    }
}

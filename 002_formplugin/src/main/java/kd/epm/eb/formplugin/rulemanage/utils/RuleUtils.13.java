package kd.epm.eb.formplugin.rulemanage.utils;

import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.RuleAuditPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Builds "eb_bizrulesetacc" rows that record which members each rule formula references, one row
 * per "member"-typed formula element.
 */
public class RuleUtils {

    /**
     * 公式→公式成员
     *
     * @param ruleAuditPojo 公式
     */
    public static List<DynamicObject> getFormulaMemberDynamicObjectList(RuleAuditPojo ruleAuditPojo) {
        List<RuleManageRowPojo> ruleManageRowPojoList = ruleAuditPojo.getModelPojo().getRuleManageRowPojoList();
        // An empty row list gives an empty, modifiable list, never null.
        if (CollectionUtils.isEmpty(ruleManageRowPojoList)) {
            return new ArrayList<>();
        }
        List<DynamicObject> formulaMemberDynamicObjectList = new ArrayList<>(16);
        for (RuleManageRowPojo ruleManageRowPojo : ruleManageRowPojoList) {
            // Read-only rows are skipped, so their rules produce no member rows here.
            if (Boolean.TRUE.equals(ruleManageRowPojo.getReadOnlyBoolean())) {
                continue;
            }
            List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
            if (CollectionUtils.isEmpty(formulaPojoList)) {
                continue;
            }
            Long ruleIdLong = ObjUtils.getLong(ruleManageRowPojo.getIdString());

            // The cache helper is per model, so it is fetched once per row and reused for all of
            // that row's formula elements.
            IModelCacheHelper modelCacheHelper =
                    ModelCacheContext.getOrCreate(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
            for (int i = 0; i < formulaPojoList.size(); i++) {
                FormulaPojo formulaPojo = formulaPojoList.get(i);
                if ("member".equals(formulaPojo.getTypeString())) {
                    // The object is added to the result before its fields are set, so every
                    // "member" element yields exactly one entry even if a later lookup fails.
                    DynamicObject bizruleformulaaccDynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_bizrulesetacc");
                    formulaMemberDynamicObjectList.add(bizruleformulaaccDynamicObject);
                    bizruleformulaaccDynamicObject.set("id", GlobalIdUtil.genGlobalLongId());
                    bizruleformulaaccDynamicObject.set("memberkey", formulaPojo.getKeyString());
                    bizruleformulaaccDynamicObject.set("ruleid", ruleIdLong);
                    bizruleformulaaccDynamicObject.set("memberid", ObjUtils.getLong(formulaPojo.getMainMemberIdString()));

                    // The first formula element of a row is its left-hand side and is flagged '1'.
                    // Later member elements get '0' when marked as needing a dependency, otherwise
                    // '2'. So a row whose elements are [member, operator, member(needDepend)]
                    // yields two objects, flagged '1' and '0'.
                    if (i == 0) {
                        bizruleformulaaccDynamicObject.set("isleft", '1');
                    } else {
                        if (Boolean.TRUE.equals(formulaPojo.getNeedDependBoolean())) {
                            bizruleformulaaccDynamicObject.set("isleft", '0');

                        } else {
                            bizruleformulaaccDynamicObject.set("isleft", '2');
                        }
                    }

                    // Members are resolved in the view that the row's business model assigns to
                    // each dimension; a dimension with no entry in this map passes a null view to
                    // getMember.
                    Map<String, Long> viewMap =
                            modelCacheHelper.getViewsByBusModel(ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString()));
                    // 主成员转为公式成员列表
                    List<FormulaMemberDto> formulaMemberDtoList = LambdaUtils.get(() -> {
                        // 取主维度成员
                        Member member1 = modelCacheHelper.getMember(ruleManageRowPojo.getDimensionNumberString(),
                                viewMap.get(ruleManageRowPojo.getDimensionNumberString()), formulaPojo.getNumberString());
                        return getFormulaMemberDtoList(Lists.newArrayList(member1).toArray(new Member[0]));
                    });
                    // Non-main members follow the main member, so the serialized list always
                    // starts with the main dimension's member.
                    List<FormulaMembPojo> notMainMemberIdStringList = formulaPojo.getNotMainMemberList();
                    if (CollectionUtils.isNotEmpty(notMainMemberIdStringList)) {
                        for (FormulaMembPojo formulaMembPojo : notMainMemberIdStringList) {
                            // Ordinary members are resolved from the model cache. Variables keep
                            // the id, number and name carried by the formula, and only fall back
                            // to a cache lookup for the name when it is blank.
                            if (!formulaMembPojo.isVariable()) {
                                Member member = modelCacheHelper.getMember(formulaMembPojo.getDimNumber(),
                                        viewMap.get(formulaMembPojo.getDimNumber()), formulaMembPojo.getNumberString());
                                formulaMemberDtoList.add(memberToFormulaMemberDto(member));
                            } else {
                                FormulaMemberDto formulaMemberDto = new FormulaMemberDto();
                                formulaMemberDto.setVariable(true);
                                formulaMemberDto.setDimNumber(formulaMembPojo.getDimNumber());
                                formulaMemberDto.setId(ObjUtils.getLong(formulaMembPojo.getMemberIdString()));
                                formulaMemberDto.setNumber(formulaMembPojo.getNumberString());
                                formulaMemberDto.setName(formulaMembPojo.getNameString());
                                if (StringUtils.isBlank(formulaMemberDto.getName())) {
                                    Member member = modelCacheHelper.getMember(formulaMemberDto.getDimNumber(),
                                            viewMap.get(formulaMemberDto.getDimNumber()), formulaMemberDto.getNumber());
                                    // A variable whose number has no cached member keeps its blank
                                    // name instead of failing.
                                    if (member != null) {
                                        formulaMemberDto.setName(member.getName());
                                    }
                                }
                                formulaMemberDtoList.add(formulaMemberDto);
                            }
                        }
                    }
                    // 公式成员维度成员
                    bizruleformulaaccDynamicObject.set("dimenstionjsonfix", SerializationUtils.toJsonString(formulaMemberDtoList));
                }
            }
        }
        return formulaMemberDynamicObjectList;
    }

}

/*
 * Builds the data for the rule release dialog from a list of rule ids and opens that dialog.
 * getRuleReleasePojo keeps only rule sets still in the not-enabled status and turns each into a
 * row with number, name and formula. A row also gets a magnification value taken from its RuleDto,
 * when there is one. For numbers ending in ".edit", it adds the id and formula of the rule whose
 * number lacks that suffix. openRuleReleasePlugin serialises the result into a modal
 * eb_rule_release form, or shows a tip when getRuleReleasePojo found nothing.
 */
package kd.epm.eb.formplugin.rulemanage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.orm.EbBizrulesetStatusEnum;
import kd.epm.eb.common.pojo.RuleReleasePojo;
import kd.epm.eb.common.pojo.RuleReleaseRowPojo;
import kd.epm.eb.common.rule.edit.RuleEnlargePojo;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class RuleReleaseUtils {

    private static final Log log = LogFactory.getLog(RuleReleaseUtils.class);

    public static final String RULE_RELEASE_PLUGIN_CLOSE_CALL_BACK_ACTION_ID_STRING = "RULE_RELEASE_PLUGIN_CLOSE_CALL_BACK_ACTION_ID_STRING";

    public static final String RULE_BATCH = "RULE_BATCH";

    /**
     * Returns null when none of the given ids is in the not-enabled status; rows follow the order
     * of the query result.
     */
    public static RuleReleasePojo getRuleReleasePojo(List<Long> ruleIdLongList) {

        // The status filter drops enabled ids silently. For ids 1, 2 and 3 where 2 is enabled,
        // only rows for 1 and 3 are built.
        List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
                .field("fid"
                        , "fmodel"
                        , "fbizctrlrangeid"
                        , "fnumber"
                        , "fname"
                        , "fformulashow"
                )
                .whereEqual("fstatus", EbBizrulesetStatusEnum.NOT_ENABLE.getDbStatusString())
                .whereIn("fid", ruleIdLongList)
                .toRowList();

        if (CollectionUtils.isEmpty(ebBizrulesetList)) {

            return null;
        }

        // The map is null when no row is an ".edit" copy, and the row loop checks for that before
        // any lookup.
        Map<String, EbBizruleset> originEbBizrulesetMap = LambdaUtils.get(() -> {

            List<EbBizruleset> editEbBizrulesetList = ebBizrulesetList.stream().filter(item -> item.getNumberString().endsWith(".edit")).collect(Collectors.toList());

            if (CollectionUtils.isEmpty(editEbBizrulesetList)) {

                return null;
            }

            // The suffix strip maps "R001.edit" to "R001", the number of the rule the copy was
            // made from.
            Set<String> originRuleNumberStringSet = editEbBizrulesetList.stream().map(item -> StringUtils.substringBeforeLast(item.getNumberString(), ".edit")).collect(Collectors.toSet());

            // Originals are searched only in the model and control range of the first edit row, so
            // all edit rows are assumed to share them.
            EbBizruleset firstEbBizruleset = editEbBizrulesetList.get(0);

            return OrmBuilder.clazz(EbBizruleset.class)
                    .field("fid"
                            , "fmodel"
                            , "fbizctrlrangeid"
                            , "fnumber"
                            , "fname"
                            , "fformulashow"
                    )
                    .whereEqual("fmodel", firstEbBizruleset.getModelLong())
                    .whereEqual("fbizctrlrangeid", firstEbBizruleset.getBizctrlrangeidLong())
                    .whereIn("fnumber", originRuleNumberStringSet)
                    .toRowList()
                    .stream()
                    .collect(Collectors.toMap(EbBizruleset::getNumberString, item -> item));
        });

        List<RuleReleaseRowPojo> ruleReleaseRowPojoList = new ArrayList<>(16);

        // Built from the ids actually found, not from the input list, so RuleDto lookups cover
        // only rows being returned.
        QFilter qFilter = new QFilter("id", "in", ebBizrulesetList.stream().map(item -> item.getIdLong()).collect(Collectors.toSet()));

        Map<Long, RuleDto> ruleDtoMap = (Map<Long, RuleDto>) LambdaUtils.get(() -> {

            List<RuleDto> ruleDtoList = RuleService.getInstance().listRule(qFilter, false, null);

            if (CollectionUtils.isEmpty(ruleDtoList)) {

                // An empty map, rather than null, lets the per-row get below simply return null.
                return Collections.emptyMap();
            }

            return ruleDtoList.stream().collect(Collectors.toMap(item -> item.getId(), item -> item));
        });

        for (EbBizruleset ebBizruleset : ebBizrulesetList) {

            RuleReleaseRowPojo ruleReleaseRowPojo = new RuleReleaseRowPojo();

            // The row is added before it is filled; later setters act on the same object, so the
            // list still sees them.
            ruleReleaseRowPojoList.add(ruleReleaseRowPojo);

            ruleReleaseRowPojo.setIdLong(ebBizruleset.getIdLong());

            ruleReleaseRowPojo.setRuleNumberString(ebBizruleset.getNumberString());

            ruleReleaseRowPojo.setRuleNameString(ebBizruleset.getNameString());

            ruleReleaseRowPojo.setRuleFormulashowString(ebBizruleset.getFormulashowString());

            // The magnification stays unset when the rule has no RuleDto or RuleUtils yields no
            // enlarge data.
            LambdaUtils.run(() -> {

                RuleDto ruleDto = ruleDtoMap.get(ebBizruleset.getIdLong());

                if (ruleDto == null) {

                    return;
                }

                RuleEnlargePojo ruleEnlargePojo = RuleUtils.getRuleEnlargePojo(ruleDto);

                if (ruleEnlargePojo == null) {

                    return;
                }

                ruleReleaseRowPojo.setMagnificationTimesBigInteger(ruleEnlargePojo.getMagnificationTimesBigInteger());
            });

            // Origin fields are set only for ".edit" rows whose original was found by the lookup
            // above.
            LambdaUtils.run(() -> {

                if (!ebBizruleset.getNumberString().endsWith(".edit")) {

                    return;
                }

                if (MapUtils.isEmpty(originEbBizrulesetMap)) {

                    return;
                }

                // substringBeforeLast removes only the final ".edit", so "A.edit.edit" looks up
                // "A.edit".
                EbBizruleset originEbBizruleset = originEbBizrulesetMap.get(StringUtils.substringBeforeLast(ebBizruleset.getNumberString(), ".edit"));

                if (originEbBizruleset == null) {

                    return;
                }

                ruleReleaseRowPojo.setOriginRuleIdLong(originEbBizruleset.getIdLong());

                ruleReleaseRowPojo.setOriginRuleFormulashowString(originEbBizruleset.getFormulashowString());
            });
        }

        RuleReleasePojo ruleReleasePojo = new RuleReleasePojo();

        ruleReleasePojo.setRuleReleaseRowPojoList(ruleReleaseRowPojoList);

        // One model and control range describe the whole pojo, both taken from the first row.
        ruleReleasePojo.setModelIdLong(ebBizrulesetList.get(0).getModelLong());

        ruleReleasePojo.setBusinessModelIdLong(ebBizrulesetList.get(0).getBizctrlrangeidLong());

        return ruleReleasePojo;
    }

    /**
     * Convenience overload: a null from getRuleReleasePojo reaches the other overload, which shows
     * the tip instead of opening.
     */
    public static void openRuleReleasePlugin(IFormView formView
            , List<Long> ruleIdLongList
            , CloseCallBack closeCallBack) {

        openRuleReleasePlugin(formView
                , getRuleReleasePojo(ruleIdLongList)
                , closeCallBack);
    }

    /**
     * 打开 RuleReleasePlugin
     */
    public static void openRuleReleasePlugin(IFormView formView
            , RuleReleasePojo ruleReleasePojo
            , CloseCallBack closeCallBack) {

        // Null means none of the chosen rules is still unreleased, which the tip tells the user.
        if (ruleReleasePojo == null) {

            formView.showTipNotification(ResManager.loadKDString("请至少选择一条未发布的规则", "RuleReleasePlugin_11", "epm-eb-formplugin"));

            return;
        }

        FormShowParameter formShowParameter = new FormShowParameter();

        Map<String, Object> customParamMap = formShowParameter.getCustomParams();

        // The pojo travels as JSON under its class name, the key the opened form has to use to
        // read it.
        customParamMap.put(RuleReleasePojo.class.getName(), JsonUtils.getJsonString(ruleReleasePojo));

        formShowParameter.setFormId("eb_rule_release");

        formShowParameter.setParentPageId(formView.getPageId());

        formShowParameter.setStatus(OperationStatus.ADDNEW);

        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);

        StyleCss styleCss = new StyleCss();

        // Fixed dialog size, applied through the open style's inline CSS.
        styleCss.setWidth("800px");

        styleCss.setHeight("600px");

        formShowParameter.getOpenStyle().setInlineStyleCss(styleCss);

        formShowParameter.setCloseCallBack(closeCallBack);

        formView.showForm(formShowParameter);
    }
}

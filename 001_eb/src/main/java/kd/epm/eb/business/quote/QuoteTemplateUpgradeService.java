/*
 * Backfills reference records for the report templates of one model. upgradeTemplateQuote loads
 * every template of the model and drops those that already have records. It parses each remaining
 * template's stored data into an ITemplateModel, passes it to buildTemplateQuote, and saves all
 * collected rows with one QuoteSave call. buildTemplateQuote emits one member reference per
 * dimension plus the view references from QuoteBuilder.buildView, all tagged with the template as
 * resource and with its dataset.
 */
package kd.epm.eb.business.quote;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;

/**
 * 补记报表模板的成员、视图引用：模型下还没有引用信息的模板，按模板内容（页面、视点、隐藏维与行列成员，维度视图）生成并保存。
 */
public class QuoteTemplateUpgradeService {

    private static final Log log = LogFactory.getLog(QuoteTemplateUpgradeService.class);

    public void upgradeTemplateQuote(Long modelId) {
        if (IDUtils.isNull(modelId)) {
            return;
        }
        Map<Long, DynamicObject> templates = new LinkedHashMap<>();
        // Templates are keyed by ID in a LinkedHashMap so the query order is kept and the key set
        // can be filtered in place.
        for (DynamicObject template : QueryServiceHelper.query("eb_templateentity", "id, data, dataset.id",
                new QFilter("model", "=", modelId).toArray())) {
            templates.put(template.getLong("id"), template);
        }
        if (templates.isEmpty()) {
            return;
        }
        // 已有引用信息的模板不再处理
        templates.keySet().removeAll(MemberQuote.get().queryQuoteWithResourceId(new ArrayList<>(templates.keySet())).keySet());
        // Removing from the key set also removes the map entries, and if every template already
        // has records there is nothing to do.
        if (templates.isEmpty()) {
            return;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<MemberQuoteDao> quotes = new ArrayList<>();
        for (DynamicObject template : templates.values()) {
            // A template with no stored data is skipped without producing rows.
            String data = template.getString("data");
            if (StringUtils.isEmpty(data)) {
                continue;
            }
            // A template whose data fails to parse or build is logged with its ID and skipped, so
            // the other templates are still saved.
            try {
                quotes.addAll(buildTemplateQuote(modelId, template.getLong("id"), template.getLong("dataset.id"),
                        TemplateModelJSONUtil.parseITemplateModel(data), modelCache));
            } catch (Exception e) {
                log.error("upgradeTemplateQuote-error: template " + template.getLong("id"), e);
            }
        }
        QuoteSave.get().save(quotes);
    }

    private List<MemberQuoteDao> buildTemplateQuote(Long modelId, Long templateId, Long datasetId, ITemplateModel templateModel,
                                                    IModelCacheHelper modelCache) {
        List<MemberQuoteDao> quotes = new ArrayList<>();
        for (Map.Entry<String, Collection<Member>> entry : templateModel.retrieveQuoteMembersWithScope().entrySet()) {
            // Map keys are dimension numbers; a number unknown to the model cache, or a null
            // member list, drops that dimension.
            Dimension dimension = modelCache.getDimension(entry.getKey());
            if (dimension == null || entry.getValue() == null) {
                continue;
            }
            Set<Long> memberIds = new LinkedHashSet<>();
            for (Member member : entry.getValue()) {
                Long memberId = member.getId();
                // Template members may carry only a number. These are resolved to an ID through
                // the model cache, and members that still have no ID are left out.
                if (IDUtils.isNull(memberId) && StringUtils.isNotEmpty(member.getNumber())) {
                    kd.epm.eb.common.cache.impl.Member cacheMember = modelCache.getMember(entry.getKey(), member.getNumber());
                    memberId = cacheMember == null ? null : cacheMember.getId();
                }
                if (IDUtils.isNotNull(memberId)) {
                    memberIds.add(memberId);
                }
            }
            // A dimension whose members all failed to resolve adds no row.
            if (!memberIds.isEmpty()) {
                quotes.add(new MemberQuoteDao(modelId, datasetId, dimension.getId(), memberIds,
                        MemberQuoteResourceEnum.Template, templateId));
            }
        }
        // View references are appended after the member references and carry the same resource
        // type, template ID and dataset.
        quotes.addAll(QuoteBuilder.buildView(modelId, datasetId, templateModel.getDimemsionViews(),
                MemberQuoteResourceEnum.Template, templateId, modelCache));
        return quotes;
    }
}

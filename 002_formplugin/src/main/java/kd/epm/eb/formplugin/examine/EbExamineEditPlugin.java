/*
 * Drives the edit form of a check rule that compares members of one chosen main dimension through
 * a formula. On load it builds a template catalog tree, a member tree of the main dimension, one
 * generated text field per business-model dimension, template tabs, and an HTML view of check
 * groups and dimension ranges drawn into "customcontrolap". Working state lives in the page cache:
 * the formula member map, the range model JSON, model ids and tab state. Saving is a round trip: a
 * toolbar click asks the "examineformultext" editor for its text, the reply is validated and
 * converted into the stored formula, and then the real save button is clicked.
 */
package kd.epm.eb.formplugin.examine;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.IBillPlugin;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.examinev2.service.ExamineServiceImpl;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.page.model.Element;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.CommonMethod;
import kd.epm.eb.formplugin.pageinteraction.DynamicPage;
import kd.epm.eb.formplugin.qinganalysis.model.DimensionItem;
import kd.epm.eb.formplugin.sonmodel.MainSubAbstractFormPlugin;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;
import org.apache.commons.lang.StringUtils;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Optional;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.page.model.Area;
import kd.epm.eb.business.page.model.Page;
import kd.epm.eb.business.page.model.TextEditElement;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.examine.domain.ExamineGroup;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.pojo.examine.ExamineFormulaInfo;
import kd.epm.eb.common.pojo.examine.ExamineModelPojo;
import kd.epm.eb.common.pojo.examine.ExamineRangePojo;
import kd.epm.eb.common.tree.ITreeNode;
import kd.epm.eb.common.tree.TreeModel;
import kd.epm.eb.common.tree.templatecatalog.TemplateCataLogTree;
import kd.epm.eb.common.tree.templatecatalog.TemplateCataLogTreeBuilder;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.ebSpread.common.util.StringUtil;
import kd.epm.eb.formplugin.task.multi.TabInfo;
import kd.epm.eb.formplugin.task.multi.TabManager;
import com.google.common.collect.Lists;
import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicReference;
import kd.bos.form.IFormView;
import kd.epm.eb.common.pojo.CommonComponentModelPojo;
import kd.epm.eb.common.pojo.ElementPojo;
import kd.epm.eb.common.pojo.EvalPojo;
import kd.epm.eb.common.pojo.EventPojo;
import kd.epm.eb.common.pojo.StylePojo;
import kd.epm.eb.common.utils.base.ElementUtils;
import kd.epm.eb.common.utils.base.EventUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import com.alibaba.fastjson.TypeReference;
import kd.bos.base.BaseShowParameter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;
import org.apache.commons.collections.CollectionUtils;
import java.util.Arrays;
import java.util.Collection;
import kd.bos.entity.datamodel.IDataModel;
import kd.epm.eb.business.examinev2.ExamineUtils;
import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.common.examine.domain.ExamineDto;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Sets;
import java.util.Collections;
import kd.bos.form.control.Control;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.ebcommon.common.enums.DimTypesEnum;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import com.fasterxml.jackson.databind.JsonNode;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.CustomEventArgs;
import kd.epm.eb.business.examine.ExamineServiceHelper;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.base.FrontUtils;
import kd.epm.eb.common.utils.convert.Convert;
import java.util.LinkedHashSet;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Button;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.MulBasedataEdit;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.base.CodeRuleServiceUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.TreeNodeUtils;
import java.util.Comparator;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.eb.formplugin.utils.PluginUtils;
import org.apache.commons.collections4.MapUtils;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.epm.eb.formplugin.analysiscanvas.report.IReportHelper;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.serializer.FixtemplateSerializerUtil;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 勾稽编辑页面，单据插件
 *
 * Edit plugin for a check (examine) model; it draws the check groups and dimension ranges as HTML
 * for the custom control "customcontrolap" and routes clicks back through that control.
 *
 * 核对公式
 *
 * @功能描述: 勾稽关系编辑界面
 */
@SuppressWarnings({"unchecked", "boxing", "unused"})
public class EbExamineEditPlugin extends MainSubAbstractFormPlugin implements BeforeF7SelectListener, DynamicPage, IBillPlugin, CommonMethod, TabSelectListener, TreeNodeClickListener, Serializable {

    // Page-cache key of the Base64-serialized range collection. getDimRangeInfo and
    // updateDimRangeCache use the same literal text, so the two must stay equal if either is
    // renamed.
    private static final String dimrange_cache = "dimrange_cache";
    /* 审核规则当前编辑的内容 */
    public static final String formulaInfo_cache = "formulaInfo_cache";
    public static final String formulaInfo_template_cache = "formulaInfo_template_cache";

    /* 审核规则公式串 */
    private static final String formulaStr_cache = "formulaStr_cache";

    // Placeholder that dealFormulaStr writes in place of each closed {"key"} member token.
    // changeObject2StrB4Save then swaps it for markStr2 with a regex in which every dollar sign is
    // escaped, because a bare '$' would be read as an anchor.
    private static final String markStr = "$$pp$$";
    // One-character member marker. reduceFormulaModel2DBStr takes one ExamineFormulaInfo from its
    // list for each '?' in order, so the count of markers must equal the list size.
    // checkFormulaFormat rejects a '?' followed by another '?' or a digit.
    private static final Character markStr2 = '?';
    // Key of the formula text editor control. itemClick sends it a "getNewText" request, and the
    // control answers with a "getNewText" custom event that customEvent passes on to
    // dealNewTextCommand.
    private static final String customControlKey = "examineformultext";
    // Wrapping used for key and text pairs sent to the editor, for example
    // {"formult1","Dim|Member"}; the methods below write the same characters literally instead of
    // reading these constants.
    private static final String preTag = "{\"";
    private static final String endTag = "\"}";

    /* "公式范围"列表当前设置的公式 */
    public static final String formultKeyPre = "formult";
    /* "公式范围"列表维度 */
    private static final String dimShowKeyPre = "dimtext";

    // Custom-parameter name under which showExamineGroupEditF7 passes the serialized group node to
    // the group edit form.
    protected static final String CLICK_NODE_PAGE_PARAM = "clickNodePageParam";

    // Button keys that isViewStatus hides, together with the save buttons, once the record is
    // found enabled; registerListener adds a click listener to the first of them.
    private static final String FORMULA_DIM_EDIT = "formuladimedit";
    private static final String DIM_SET_EDIT = "dimsetedit";
    private static final String RANGET_DIM_EDIT = "bardimedit";

    private static final String DIMENSION_LIST_KEY = "dimensionlist";
    // Custom show parameter that carries the business model id. getBizModelId copies it into the
    // page cache under the same name, and several methods read the custom parameter directly and
    // cast it to Long.
    private static final String BUSINESS_MODEL_KEY = "businessmodel";
    // Page-cache key of a Base64 map from lower-case dataset dimension number to dimension name.
    // cacheUserdefinedDims writes it, and beforeF7Select reads it to caption an F7 after the field
    // it was opened from.
    private static final String BIZ_MODEL_DIMS = "bizmodelDims";
    private static final String MODEL_KEY = "model";
    // Page-cache key that getModelId reads before falling back to the "model" custom parameter;
    // showMulTiF7 also writes it.
    private static final String KEY_MODEL_ID = "KEY_MODEL_ID";

    private static final String EB_FIXTEMPPREVIEW_EXAMINE = "eb_fixtemppreview_examine";
    // Tree on the right that lists members of the main dimension; treeNodeClick turns a clicked
    // member into a new formula member.
    private static final String ACCOUNTTREE_KEY = "treeviewap2";
    /**
     * 模板的英文标识
     */
    private static String TEMPLATE_MODEL = "TemplateModel";
    private static final String TEMPLATE_MODEL_DYNAMIC = "TemplateModel";
    // Custom-parameter name used to hand the serialized template base information to the embedded
    // dynamic template and fixed preview forms.
    String BGTEMPLATE_INFO = "bgtemplate_info";

    // The three trees: "treeviewap" holds the template catalog, "treeviewap1" the templates
    // related to this rule, and "treeviewap2" the main-dimension members.
    private static final String TREEVIEWAP = "treeviewap";
    private static final String TREEVIEWAP1 = "treeviewap1";
    private static final String TREEVIEWAP2 = "treeviewap2";

    // Each tree owns its own set of page-cache keys (serialized tree, hit list, focused hit,
    // previous node), bundled into a TreeSearchUtil.TreeSearchParam, so a search and its before
    // and next buttons on one tree never disturb the state of another tree.
    private static final String TREEVIEWAPCACHE = "treeviewapCacheKey";
    private static final String TREEVIEWAPCACHE1 = "treeviewapCacheKey1";
    private static final String TREEVIEWAPCACHE2 = "treeviewapCacheKey2";

    private static final String TREEVIEWAPLIST = "treeviewapList";
    private static final String TREEVIEWAPLIST1 = "treeviewapList1";
    private static final String TREEVIEWAPLIST2 = "treeviewapList2";

    private static final String TREEVIEWAPFOCUS = "treeviewapFocus";
    private static final String TREEVIEWAPFOCUS1 = "treeviewapFocus1";
    private static final String TREEVIEWAPFOCUS2 = "treeviewapFocus2";

    private static final String TREEVIEWAPOLDNODECACHE = "treeviewapOldNodeCache";
    private static final String TREEVIEWAPOLDNODECACHE1 = "treeviewapOldNodeCache1";
    private static final String TREEVIEWAPOLDNODECACHE2 = "treeviewapOldNodeCache2";

    private static final String EXAMINE_GROUP_CLOSECALLBACK = "examineGroupCloseCallBack";
    // Action id of the group picker opened by showExamineGroupListF7; closedCallBack merges the
    // returned group ids into the cached check model.
    private static final String EXAMINE_GROUP_LIST_CLOSE_CALL_BACK = "examineGroupListCloseCallBack";

    // Panel that hosts the embedded template form; initTemplate hides it when no template is
    // chosen, and closeTabs hides it when the last tab closes.
    private static final String FLEXPANELAP10 = "flexpanelap10";

    // 锁定维度范围标识
    private static final String LOCK_SIGN = "needLockMemberScope";

    private static final String TEMPLATEENTITY = "eb_templateentity";
    // Suffix of dataset grouping node ids in the account tree, for example "42_D". treeNodeClick
    // ignores such nodes because they stand for a dataset, not a member.
    private static final String DATASET_NODE_SIGN = "_D";

    /**
     * 回退勾稽关系维度时置为true
     */
    // 是否保存、删除时，未改变数据
    private boolean notChange;

    /**
     * 公共维度集合
     */
    //报表公共维度
    private static Set<String> publicDimNumbers = new HashSet<>();

    /**
     * 业务模型维度
     */
    private List<Dimension> bizAllDims;

    static {
        // Seven system dimensions offered as public dimensions. initDimensionList fills
        // "dimensionlist" with those of the model that no formula member already uses.
        publicDimNumbers.add(SysDimensionEnum.Entity.getNumber());
        publicDimNumbers.add(SysDimensionEnum.BudgetPeriod.getNumber());
        publicDimNumbers.add(SysDimensionEnum.Version.getNumber());
        publicDimNumbers.add(SysDimensionEnum.Currency.getNumber());
        publicDimNumbers.add(SysDimensionEnum.DataType.getNumber());
        publicDimNumbers.add(SysDimensionEnum.ChangeType.getNumber());
        publicDimNumbers.add(SysDimensionEnum.AuditTrail.getNumber());
    }

    // Runs for each request before the other events.
    @Override
    public void initialize() {
        super.initialize();

        // getPage returns the dynamic page built by buildDimList; binding it maps the generated
        // dimension field keys to controls so later events on those fields can be resolved.
        if (getPage(getView()) != null) {
            this.getPage(getView()).bindCtrlMapping(getView());
        }
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // A new record hides the "advconap1" container; an existing record keeps it.
        if (OperationStatus.ADDNEW.equals(status)) {
            this.getView().setVisible(false, new String[]{"advconap1"});
        }

    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
    }

    // Registers every listener the form relies on; the listeners are added on each request, so the
    // keys given here must exist in the form.
    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // The template field's F7 goes through beforeF7Select, which limits the list to templates
        // of this business model.
        BasedataEdit edit = getControl("ebtemplates");
        edit.addBeforeF7SelectListener(this);

        // All three tab controls share tabSelected, which tells them apart by the key of the event
        // source.
        Tab tabap1 = this.getControl("tabap1");
        tabap1.addTabSelectListener(this);

        Tab tabap = this.getControl("tabap");
        tabap.addTabSelectListener(this);

        Tab tabap2 = this.getControl("tabap2");
        tabap2.addTabSelectListener(this);

        addItemClickListeners(new String[]{"toolbarap"});

        addItemClickListeners(new String[]{"advcontoolbarap", "advcontoolbarap2"});

        // The search before and next buttons of the three trees plus FORMULA_DIM_EDIT are all
        // handled in click.
        addClickListeners(new String[]{FORMULA_DIM_EDIT, "searchbefore", "searchnext", "searchbefore1", "searchnext1", "searchbefore2", "searchnext2"});
        // Adds listeners for the "dimtextN" range fields; the count comes from the cached range
        // collection, so no keys are added while that cache is empty.
        addDimClickListener();

        // All three trees share treeNodeClick, which dispatches on the source key.
        TreeView tview = this.getControl(TREEVIEWAP);
        tview.addTreeNodeClickListener(this);
        TreeView treeView = this.getControl(TREEVIEWAP1);
        treeView.addTreeNodeClickListener(this);
        TreeView treeView2 = this.getControl(TREEVIEWAP2);
        treeView2.addTreeNodeClickListener(this);

        Search search = this.getControl("searchap");
        // Catalog tree search: the text is lower-cased and trimmed before matching, and an empty
        // entry only shows a hint.
        search.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent event) {
                if (event.getText() != null && !"".equals(event.getText())) {
                    TreeSearchUtil.searchMember(event.getText().toLowerCase().trim(), getView(), getPageCache(), new TreeSearchUtil.TreeSearchParam(TREEVIEWAP, TREEVIEWAPCACHE, TREEVIEWAPLIST, TREEVIEWAPFOCUS, TREEVIEWAPOLDNODECACHE));
                } else {
                    getView().showTipNotification(ResManager.loadKDString("输入名称后按回车键", "BgTemplateListPlugin_0", "epm-eb-formplugin"));
                }
            }
        });

        // Same search behaviour for the related-template tree, using its own set of cache keys.
        Search search1 = this.getControl("searchap1");
        search1.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent event) {
                if (event.getText() != null && !"".equals(event.getText())) {
                    TreeSearchUtil.searchMember(event.getText().toLowerCase().trim(), getView(), getPageCache(), new TreeSearchUtil.TreeSearchParam(TREEVIEWAP1, TREEVIEWAPCACHE1, TREEVIEWAPLIST1, TREEVIEWAPFOCUS1, TREEVIEWAPOLDNODECACHE1));
                } else {
                    getView().showTipNotification(ResManager.loadKDString("输入名称后按回车键", "BgTemplateListPlugin_0", "epm-eb-formplugin"));
                }
            }
        });

        // Same search behaviour for the member tree, using the keys that initDimMemberTree clears
        // after each rebuild.
        Search search2 = this.getControl("searchap2");
        search2.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent event) {
                if (event.getText() != null && !"".equals(event.getText())) {
                    TreeSearchUtil.searchMember(event.getText().toLowerCase().trim(), getView(), getPageCache(), new TreeSearchUtil.TreeSearchParam(TREEVIEWAP2, TREEVIEWAPCACHE2, TREEVIEWAPLIST2, TREEVIEWAPFOCUS2, TREEVIEWAPOLDNODECACHE2));
                } else {
                    getView().showTipNotification(ResManager.loadKDString("输入名称后按回车键", "BgTemplateListPlugin_0", "epm-eb-formplugin"));
                }
            }
        });

    }

    // Narrows every F7 opened from this form to the current model, captions it from the cached
    // dimension names, and then handles the organisation field, the template field and the
    // dimension fields differently.
    @SuppressWarnings("unchecked")
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        final String f7Key = event.getProperty().getName();

        ListShowParameter showP = (ListShowParameter) event.getFormShowParameter();
        List<QFilter> qs = showP.getListFilterParameter().getQFilters();
        // Every list F7 is limited to records of the current model before any field-specific
        // filter is added.
        qs.add(new QFilter("model", "=", getModelId()));
        // The cached map is keyed by lower-case dimension number, so a field named "Entity" looks
        // up "entity"; a missing or blank name leaves the default caption.
        String dimsSerialized = getPageCache().get(BIZ_MODEL_DIMS);
        if (StringUtils.isNotBlank(dimsSerialized)) {
            Map<String, String> numberNameMap = (Map<String, String>) SerializationUtils.deSerializeFromBase64(dimsSerialized);
            if (StringUtils.isNotBlank(numberNameMap.get(f7Key.toLowerCase()))) {
                showP.setCaption(numberNameMap.get(f7Key.toLowerCase()));
            }
        }

        // 取引决组织时，重新构造过滤
        switch (f7Key) {
            // The organisation choice is limited to structure rows of the Entity dimension reached
            // through the business model's view entries; the ids collected from the query become
            // an "id in" filter.
            case "createorg":
                StringBuilder tempSql = new StringBuilder();
                Object businessModelId = this.getView().getFormShowParameter().getCustomParam(BUSINESS_MODEL_KEY);
                tempSql.append("select t1.fid ")
                        .append("from T_EB_STRUCTOFENT t1 ")
                        .append("left join t_eb_dimension t2 on t1.fdimensionid=t2.fid ")
                        .append("left join t_eb_viewentry t3 on t2.fid=t3.fdimensionid ")
                        .append("left join T_EB_BUSINESSMODEL t4 on t3.fid=t4.fid ")
                        .append("where t2.fnumber='Entity' and t4.fid=?");
                Set<Long> ids = new HashSet<>(16);
                // try-with-resources closes the DataSet even when reading a row fails.
                try (DataSet ds = DB.queryDataSet("", DBRoute.of("epm"), tempSql.toString(), new Object[]{businessModelId})) {
                    while (ds != null && ds.hasNext()) {
                        Row row = ds.next();
                        ids.add(row.getLong("fid"));
                    }
                }
                qs.add(new QFilter("id", "in", ids));
                break;
            // Passes the model id to the template list and adds the business-model template
            // filter.
            case "ebtemplates":
                event.getFormShowParameter().setCustomParam("analysis.modelId", getModelId());
                addTemplateFilter(qs);
                break;
            default:
                // Any other field is treated as a dimension field; the cast unboxes the custom
                // parameter, so a missing business model id throws a NullPointerException here.
                long bizModelId = (long) this.getView().getFormShowParameter().getCustomParam(BUSINESS_MODEL_KEY);
                switchDimNewF7(event, bizModelId);
                break;
        }

    }

    // Replaces a list F7 on a dimension field with the member F7 of that dimension. Nothing opens
    // when the list is not a dimension tree, when the field has no dimension, or when the model id
    // is unset.
    @Override
    public void switchDimNewF7(BeforeF7SelectEvent evt, Long busModelId) {
        FormShowParameter showParameter = evt.getFormShowParameter();
        String f7Key = evt.getProperty().getName();

        if (showParameter instanceof ListShowParameter) {
            ListShowParameter listShowParameter = (ListShowParameter) showParameter;

            /* F7过滤 */
            final String billFormId = listShowParameter.getBillFormId();
            // Recognises the dimension tree from the list's form id; a form that is not a
            // dimension tree returns null and no member F7 is opened.
            SysDimensionEnum EbDimensionEnum = SysDimensionEnum.getEnumByTreeNumber(billFormId);
            String dimNumber = this.getCurrentDimNumber(evt.getProperty().getName());
            if (dimNumber == null) {
                return;
            }

            if (EbDimensionEnum != null) {
                // The callback action id is the field key for generated dimension fields, and
                // otherwise the dimension number in its normal case, so closedCallBack can route
                // the answer back to the field.
                String closeBackMethod = "";
                if (isCustomItem(f7Key)) {
                    closeBackMethod = f7Key;
                } else {
                    closeBackMethod = SysDimensionEnum.getNumberByLowerCaseNumber(dimNumber);
                }
                Long modelId = getModelId();
                if (IDUtils.isNull(modelId)) {
                    return;
                }
                // Single-select member F7 whose result comes back as ListSelectedRow items, which
                // the last branch of closedCallBack expects.
                MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId,
                        dimNumber), ListSelectedRow.class.getName());
                if (busModelId != null) {
                    f7Param.setBusModelId(busModelId);
                }
                NewF7Utils.openF7(evt, f7Param, new CloseCallBack(this, closeBackMethod));
            }
        }
    }

    // Generated fields are resolved through the business-model dimension list; any other key must
    // belong to an element of the dynamic page whose "number" user object holds the dimension
    // number. A key that matches neither is not handled.
    @Override
    public String getCurrentDimNumber(String controlKey) {
        if (isCustomItem(controlKey)) {
            DimensionItem dimItem = findItemByKey(controlKey);
            return dimItem.getNumber();
        } else {
            Element element = this.getPage(getView()).findElementBySign(controlKey);
            return String.valueOf(element.getUserObject("number"));
        }
    }

    // Collects ids of templates whose dataset belongs to the business model and adds an "id in"
    // filter that also drops read-only templates.
    @SuppressWarnings("unchecked")
    private void addTemplateFilter(List<QFilter> qs) {
        StringBuilder tempSql = new StringBuilder();
        Object businessModelId = this.getView().getFormShowParameter().getCustomParam(BUSINESS_MODEL_KEY);
        tempSql.append("select t2.fid ")
                .append("from t_eb_dataset t1 ")
                .append("left join t_eb_template t2 on t1.fid=t2.fdatasetid ")
                .append("where t1.fbizmodelid=?");
        Set<Long> ids = new HashSet<>(16);
        try (DataSet ds = DB.queryDataSet("", DBRoute.of("epm"), tempSql.toString(), new Object[]{businessModelId})) {
            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                ids.add(row.getLong("fid"));
            }
        }
        qs.add(new QFilter("id", "in", ids).and("isreadonly", "!=", "1"));
    }

    // Fills the main-dimension combo with "id-number" items for every business-model dimension
    // except BudgetPeriod, Currency and InternalCompany. The selection is the item with the given
    // id, else the Account item, else the first item. Example: dimension 101 with number Account
    // yields the value "101-Account", which getMainDimensionNumber later splits on '-' to get
    // "Account".
    private void initDimList(Long maindimensionidLong, Long modelId) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        List<ComboItem> comboItemList = new ArrayList<>(16);
        List<Dimension> dimensionList = modelCacheHelper.getDimensionListByBusModel(this.getBizModelId());
        ComboItem maindimensionComboItem = null;
        ComboItem accountComboItem = null;
        for (Dimension dimension : dimensionList) {
            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber()) || SysDimensionEnum.Currency.getNumber().equals(dimension.getNumber()) || SysDimensionEnum.InternalCompany.getNumber().equals(dimension.getNumber())) {
                continue;
            }

            ComboItem comboItem = new ComboItem(new LocaleString(dimension.getName()), dimension.getId() + "-" + dimension.getNumber());
            comboItemList.add(comboItem);
            if (maindimensionidLong != null && maindimensionidLong.equals(dimension.getId())) {
                maindimensionComboItem = comboItem;
            }
            if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())) {
                accountComboItem = comboItem;
            }
        }
        ComboEdit comboEdit = this.getControl("maindimension");
        comboEdit.setComboItems(comboItemList);
        if (maindimensionComboItem != null) {
            this.getModel().setValue("maindimension", maindimensionComboItem.getValue());
        } else {
            if (accountComboItem != null) {
                this.getModel().setValue("maindimension", accountComboItem.getValue());
            } else {
                if (comboItemList.size() > 0) {
                    this.getModel().setValue("maindimension", comboItemList.get(0).getValue());
                }
            }
        }
    }

    // Returns the default without calling the supplier when the predicate fails; showDynaTemplate
    // uses it so reference properties missing from the entity type are never read.
    private <R> R defaultIfNotExist(Predicate<String> condition, String prop, R defaultValue, Supplier<R> supplier) {
        if (!condition.test(prop)) {
            return defaultValue;
        }
        return supplier.get();
    }

    // The generated dimension fields are not in the form's static metadata, so their controls are
    // supplied here as TextEdit instances with this plugin as click listener; a click then reaches
    // click and opens the member F7.
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);

        if (getPage(getView()) != null) {
            Element element = this.getPage(getView()).findElementBySign(e.getKey());

            if (element != null) {
                TextEdit textEdit = (TextEdit) element.getControl(getView());
                textEdit.addClickListener(this);
                e.setControl(textEdit);
            }
        }
    }

    /**
     * 是否是自定义配置项
     */
    static boolean isCustomItem(String controlKey) {
        // A key is a generated dimension field when it starts with "cus_item_" and does not end
        // with "_id"; for example "cus_item_ab2" qualifies while "cus_item_ab2_id" and null do
        // not.
        if (controlKey == null) {
            return false;
        }
        return controlKey.startsWith("cus_item_") && !controlKey.endsWith("_id");
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        // Gives the form a clone of the original entity type, so anything this page attaches to
        // the type stays on this copy; a clone failure is rethrown unchecked.
        try {
            e.setNewEntityType((MainEntityType) e.getOriginalEntityType().clone());
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

    // Handles toolbar buttons. Save and add-new only check the name and record which operation is
    // pending; the rest of the save runs after the editor returns its text.
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String itemKey = evt.getItemKey();
        String operation = null;
        switch (itemKey) {
            case "barsave":
                Object name = this.getView().getModel().getValue("name");
                // A blank name stops the request before the editor is asked for its text.
                if (name == null || StringUtils.isBlank(name.toString())) {
                    throw new KDBizException(ResManager.loadResFormat("名称不能为空", "EbExamineEditPlugin_41", "epm-eb-formplugin"));
                }
                operation = "beforeSave";
                break;
            case "baraddnew":
                Object name1 = this.getView().getModel().getValue("name");
                if (name1 == null || StringUtils.isBlank(name1.toString())) {
                    throw new KDBizException(ResManager.loadResFormat("名称不能为空", "EbExamineEditPlugin_41", "epm-eb-formplugin"));
                }
                operation = "beforeAddNew";
                break;
            case "copy":
                // Copies the current record within the same model; the id is parsed from its
                // string form.
                Object id = getModel().getValue("id");
                HashSet<Long> ids = new HashSet<>(16);
                ids.add(Long.parseLong(id.toString()));
                ExamineServiceImpl.getInstance().copyExamine(ids, this.getModelId());
                getView().showSuccessNotification(ResManager.loadKDString("复制成功。", "ExamineListPlugin_40", "epm-eb-formplugin"));
                break;
            // Show types used throughout the page: "1" shows names, "2" shows numbers, and any
            // other value shows "name:number".
            case "btn_showname":
                showCheckRangeScopeAndFormula("1");
                break;
            case "btn_shownumber":
                showCheckRangeScopeAndFormula("2");
                break;
            case "btn_shownameandnumber":
                showCheckRangeScopeAndFormula("3");
                break;
            //关闭
            case "barclose":
                // Range, group and formula edits live in the page cache and are invisible to the
                // data model, so they set the "datachange" flag; closing asks for confirmation
                // when either the model or that flag reports a change.
                String datachange = this.getPageCache().get("datachange");
                if (this.getModel().getDataChanged() || "true".equals(datachange)) {
                    this.getView().showConfirm(ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\n" +
                                    "若不保存，将丢失这些更改。\n", "BgTaskPackageEditPlugin_1", "epm-eb-formplugin"),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener("barclose", this));
                } else {
                    this.getView().close();
                }
                break;
            //提示词设置
            case "paramsetting":
                showParamSettingF7();
                break;
            default:
                break;
        }

        // Starts the save round trip: the pending operation is cached and the editor receives
        // "getNewText" with a fresh timestamp; it answers through customEvent with its current
        // text, which dealNewTextCommand turns into the stored formula.
        if (operation != null) {
            CustomControl custom = (CustomControl) this.getView().getControl(customControlKey);
            getPageCache().put("currentOperation", operation);
            JSONObject data = new JSONObject();
            data.put("operate", "getNewText");
            data.put("data", TimeServiceHelper.getTimeStamp());
            custom.setData(data);
        }

    }

    // Returns the number part of the main-dimension value "id-number", reading the page cache
    // first and the model second and caching what it finds. Example: "101-Account" returns
    // "Account"; a blank value returns the Account number. confirmCallBack relies on this cached
    // copy to restore the previous value when a switch is declined.
    private String getMainDimensionNumber() {
        String maindimension = getPageCache().get("maindimension");
        if (StringUtils.isBlank(maindimension)) {
            maindimension = (String) getModel().getValue("maindimension");
        }
        if (!StringUtils.isBlank(maindimension)) {
            getPageCache().put("maindimension", maindimension);
            String[] s = maindimension.split("-");
            if (s != null && s.length > 0) {
                return s[1];
            }
        }
        return SysDimensionEnum.Account.getNumber();
    }

    // Opens the parameter dialog with the current failover and colour settings and the view flag;
    // its "examineParamSetting" callback writes the returned values back to the model.
    private void showParamSettingF7() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCustomParam("failoverval", getModel().getValue("failoverval"));
        formShowParameter.setCustomParam("failoverway", getModel().getValue("failoverway"));
        formShowParameter.setCustomParam("remarkcolor", getModel().getValue("remarkcolor"));
        formShowParameter.setCustomParam("isViewStatus", isViewStatus());
        formShowParameter.setFormId("examine_param_setting");
        formShowParameter.setCaption(ResManager.loadKDString("勾稽参数设置", "EbExamineEditPlugin_53", "epm-eb-formplugin",
                new Object[0]));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "examineParamSetting"));
        getView().showForm(formShowParameter);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Turns off the framework's own unsaved-change check, because the close button runs its
        // own confirmation that also looks at the "datachange" flag.
        e.setCheckDataChange(false);
    }

    // Stores the chosen show type so later member labels use it, redraws the range view from the
    // cached model with that type, and relabels every formula member in the editor.
    private void showCheckRangeScopeAndFormula(String showType) {
        getPageCache().put("showType", showType);

        String json = getPageCache().get("examineModelPojo");

        ExamineModelPojo examineModelPojo = JsonUtils.readValue(json, ExamineModelPojo.class);

        examineModelPojo.setShowType(showType);

        invokeCustom(examineModelPojo, getView());

        showAllFormula(showType);
    }

    /**
     * 按显示方式拼接各公式的勾稽关系维度及其成员的展示文本【公式key|展示内容】，更新到公式文本控件。
     *
     * @param showType 1：名称，2：编码，其他：名称:编码
     */
    private void showAllFormula(String showType) {

        // Sends the editor one "updateText" payload that relabels every formula. Each label is the
        // main-dimension text, '|', then the first member of that dimension in the formula, in the
        // chosen show type. Example with two formulas and type "1":
        // {"formult1","DimName|M1","formult2","DimName|M2"}. With no formulas nothing is sent.
        Map<String, ExamineFormulaInfo> formultInfo = getFormulaInfo();
        if (formultInfo.isEmpty()) {
            return;
        }
        CustomControl customControl = (CustomControl)getView().getControl("examineformultext");

        JSONObject data = new JSONObject();
        data.put("operate", "updateText");

        StringBuilder sb = new StringBuilder();
        sb.append("{\"");

        for (Map.Entry<String, ExamineFormulaInfo> entry : formultInfo.entrySet()) {

            StringBuilder showVal = new StringBuilder();

            // The main dimension is required; when it is empty a hint is shown and no payload is
            // sent.
            Object maindimension = getView().getModel().getValue("maindimension");
            if (maindimension == null) {
                getView().showTipNotification(ResManager.loadKDString("请先选择勾稽关系维度。", "FixTemplatePreview_0", "epm-eb-formplugin", new Object[]{}));
                return;
            }
            String[] split = maindimension.toString().split("-");
            IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
            Dimension dimension = modelCacheHelper.getDimension(Long.parseLong(split[0]));

            if ("1".equals(showType)) {
                showVal.append(dimension.getName());
            } else if ("2".equals(showType)) {
                showVal.append(dimension.getNumber());
            } else {
                showVal.append(dimension.getName()).append(":").append(dimension.getNumber());
            }

            // The separator after the dimension text; the label keeps at most one member because
            // the loop below stops at the first match.
            showVal.append('|');

            for (DynamicInfoCollection.InfoObject info : entry.getValue().getDynamicInfoCollection().getValues()) {
                if (!dimension.getNumber().equals((String) info.getValueByPropName("dimNum"))) {
                    continue;
                }
                if ("1".equals(showType)) {
                    showVal.append((String) info.getValueByPropName("name"));
                } else if ("2".equals(showType)) {
                    showVal.append((String) info.getValueByPropName("number"));
                } else {
                    showVal.append((String) info.getValueByPropName("name")).append(":").append((String) info.getValueByPropName("number"));
                }
                showVal.append('|');
                break;
            }

            // Drops the trailing '|', so a formula without a main-dimension member is labelled
            // with the dimension text alone.
            String newShowVal = showVal.substring(0, showVal.length() - 1);

            sb.append(entry.getKey());
            sb.append("\",\"");
            sb.append(newShowVal);
            sb.append("\",\"");
        }

        // Removes the separator left after the last pair and closes the object, turning
        // {"k1","v1"," into {"k1","v1"}.
        sb = new StringBuilder(sb.substring(0, sb.length() - "\",\"".length()));
        sb.append("\"}");

        data.put("data", sb.toString());

        customControl.setData(data);

    }

    // Handles answers to the confirmation dialogs raised by propertyChanged and itemClick.
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);

        String callBackId = evt.getCallBackId();
        switch (callBackId) {
            case "confirmDimSetChoose":
                if (MessageBoxResult.Yes.name().equals(evt.getResultValue())) {
                }
                break;
            // 重新构建
            case "changeDimenson":
                // Declining a main-dimension switch restores the cached previous value; notChange
                // is set first so the restore does not raise the same question again in
                // propertyChanged.
                int value = evt.getResult().getValue();
                if (value == MessageBoxResult.No.getValue()) {
                    String cacheMaindimension = getPageCache().get("maindimension");
                    String maindimension = (String) getModel().getValue("maindimension");
                    if (!cacheMaindimension.equals(maindimension)) {
                        notChange = true;
                        getModel().setValue("maindimension", cacheMaindimension);
                    }
                } else {
                    // --- 重新构建 ---

                    getPageCache().remove("maindimension");

                    // Accepting a switch clears the cached main dimension first, so the rebuilt
                    // default range model, the member tree and the editor all read the newly
                    // chosen dimension.
                    invokeCustom(initExamineModelPojo(), getView());

                    initDimMemberTree();

                    // 重建公式文本控件
                    CustomControl custom = (CustomControl) getView().getControl("examineformultext");
                    JSONObject data = new JSONObject();
                    data.put("operate", "rebuildText");
                    data.put("data", TimeServiceHelper.getTimeStamp());
                    custom.setData(data);
                    Tab tab = getView().getControl("tabap2");
                    tab.activeTab("formlasetting");
                }
                break;
            // 确认后关闭页面
            case "barclose":
                // The page closes only when the answer matches the accepting result; any other
                // answer keeps it open.
                if (MessageBoxResult.Yes.getValue() == evt.getResult().getValue()) {
                    this.getView().close();
                }
                break;
            // 其他不处理
            default:
                break;
        }
    }

    // Prepares a new record. The order matters: the main dimension is chosen in initDimList before
    // initDimMemberTree and initExamineModelPojo read it, and "mutigroup" is set before the range
    // view is drawn.
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The group comes from the opening parameter, or from the id cached by afterLoadData when
        // a new record is started from an existing one on the same page.
        String groupId = (String) getView().getFormShowParameter().getCustomParam("group");
        if (groupId == null) {
            groupId = getPageCache().get("groupId");
        }

        Long modelId = getModelId();
        if (modelId == null) {
            // Without a model id nothing can be loaded, so the form stops with a business error.
            throw new KDBizException(ResManager.loadKDString("体系不存在", "BizModelSelectPlugin_2", "epm-eb-formplugin", new Object[]{}));
        }

        getModel().setValue("model", modelId);

        getView().setVisible(false, new String[]{"spreadap"});

        // Clears the formula and range caches so a new record does not inherit members from a
        // record previously shown on the same page.
        updataFormulaInfoCache(null);
        updateDimRangeCache(null);

        // Empties the editor with "rebuildText" and an empty payload.
        CustomControl customControl = (CustomControl) getControl("examineformultext");
        JSONObject data = new JSONObject();
        data.put("operate","rebuildText");
        data.put("data","");
        customControl.setData(data);

        // 构建业务模型下的维度列表
        buildDimList();

        // 取数范围 -> 系统维度内容列表
        initDimensionList(modelId);

        // 勾稽指标 / 勾稽公式
        initDimList(null, Long.valueOf(modelId.toString()));

        // 左侧的模板目录树
        initTree(Long.valueOf(modelId.toString()), null);

        // 右侧维度成员树
        initDimMemberTree();

        // 初始化模板页签
        initTemplate();

        // 显示模板字段
        getView().setVisible(true, "ebtemplates");
        // A blank number makes dealNewTextCommand generate one from the main-dimension member when
        // saving.
        getModel().setValue("number", "");
        getModel().setValue("group", groupId);
        getModel().setValue("mutigroup", new Object[]{groupId});
        getModel().setValue("remarkcolor", "red");

        // 初始化值
        getModel().setDataChanged(false);

        // 缓存自定义维度
        cacheUserdefinedDims();

        // Drawn last so the range view sees the main dimension chosen above and the groups just
        // written to "mutigroup".
        ExamineModelPojo examineModelPojo = this.initExamineModelPojo();
        invokeCustom(examineModelPojo, getView());
    }

    /**
     * 维度的tab数据构建，
     */
    public void buildDimList() {

        // The generated dimension panel stays hidden until showFormulaDim shows it for the formula
        // being edited.
        getView().setVisible(false, "flexpanelap811");

        // The business-model dimension list is loaded once per plugin instance and reused by click
        // and showFormulaDim.
        if (bizAllDims == null) {
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
            bizAllDims = modelCacheHelper.getDimensionListByBusModel(getBizModelId());
        }

        // Builds one text field per business-model dimension, keyed by getControlKey and marked
        // dbIgnore so nothing is persisted. The user objects carry id, number and name, which
        // getCurrentDimNumber and handleDimMemberChange read back.
        Page page = new Page();

        Area area = new Area("flexpanelap13");

        Style sl = new Style();
        Margin mg = new Margin();
        mg.setTop("10px");
        mg.setBottom("0");
        mg.setRight("20px");
        mg.setLeft("5px");
        sl.setMargin(mg);

        // 构建动态列表
        for (Dimension info : bizAllDims) {
            String number = info.getNumber();
            String name = info.getName();
            String id = info.getId().toString();
            String membermodel = info.getMemberModel();
            TextEditElement f7 = new TextEditElement(name, getControlKey(info), membermodel);
            f7.setDbIgnore(true);
            f7.addUserObject("id", id);
            f7.addUserObject("number", number);
            f7.addUserObject("displayName", number);
            f7.addUserObject("name", name);
            f7.setLabelDirection("v");
            f7.setMustInput(false);
            f7.setWidth(new LocaleString("90%"));
            f7.setStyle(sl);
            f7.setQuickAddNew(false);
            area.addElement(f7);
        }
        page.addArea(area);

        // The page must be stored before updatePage pushes it to the client, because later
        // requests find the fields through getPage.
        setPage(getView(),page);
        page.updatePage(getView());
    }

    /**
     * 获取维度信息：优先按数据集，其次按业务模型，否则取体系下全部维度
     *
     * @param dataSetId 数据集id
     * @param bizModel 业务模型id
     * @return 维度项列表
     */
    private List<DimensionItem> getAllDims(Long dataSetId, Long bizModel) {
        // Chooses the dimension source in priority order: the dataset when given, else a non-zero
        // business model, else every dimension of the model. findItemByKey and
        // handleDimMemberChange match the items' field keys against the generated control keys.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        //根据数据集获取维度信息
        List<Dimension> dimensionList;
        if (dataSetId != null) {
            dimensionList = modelCacheHelper.getDimensionList(dataSetId);
        } else if (bizModel != null && bizModel != 0) {
            dimensionList = modelCacheHelper.getDimensionListByBusModel(bizModel);
        } else {
            dimensionList = modelCacheHelper.getDimensionList();
        }

        List<DimensionItem> dimensionItems = dimensionList.stream()
                .map(d -> new DimensionItem(d.getId(), d.getName(), d.getNumber(), d.getMemberModel(), d.getSeq(),"flexpanelap13"))
                .collect(Collectors.toList());
        return dimensionItems;
    }

    // Returns null when no business-model dimension has the given field key.
    private DimensionItem findItemByKey(String key) {
        List<DimensionItem> allDimension = getAllDims(null, getBizModelId());
        Optional<DimensionItem> optional =
                allDimension.stream().filter(d -> d.getFieldKey().equals(key)).findFirst();
        return optional.orElse(null);
    }


    /**
     * 按模板构建页签并激活
     * @param template 模板
     */
    private void handleTabs(DynamicObject template) {

        // A null template, for example a catalog node that is not a template, leaves the tabs
        // unchanged.
        if (template == null) {
            return;
        }

        List<TabInfo> tabInfos = new ArrayList<>(16);
        String tabName = template.getString("name");
        // Caches the template type of the opened template.
        getPageCache().put("templatetype", template.getString("templatetype"));


        // The tab key is the template id, so opening the same template twice finds the existing
        // tab instead of adding another.
        TabInfo tabInfo = new TabInfo(template.getString("id"), tabName);
        tabInfo.putUserObject("templateObj", template);
        tabInfos.add(tabInfo);

        if (tabInfos.isEmpty()) {
            return;
        }

        TabAp tabap = new TabAp();
        tabap.setKey("tabap1");
        tabap.setName(new LocaleString("tabap1"));
        tabap.setGrow(0);

        // The tab manager is restored from the page cache, so tabs opened earlier on this page are
        // kept and rebuilt below.
        TabManager tabManager = getTabManager();
        tabManager.getSelectedTabInfo();

        String tabKey = null;
        for (TabInfo t : tabInfos) {
            tabKey = t.getTabKey();
            TabInfo existingTab = tabManager.searchTab(tabKey);
            if (existingTab == null) {
                tabManager.addTabInfo(t);
            }
        }

        List<String> keys = new ArrayList<>(16);

        TabPageAp page;
        // Rebuilds the tab container metadata from every managed tab, not only the new one,
        // because updateControlMetadata replaces the whole item list.
        Iterator<TabInfo> it = tabManager.iterator();
        while (it.hasNext()) {
            TabInfo tab = it.next();
            page = new TabPageAp();
            page.setKey(tab.getTabKey());
            page.setName(new LocaleString(tab.getTabName()));
            keys.add(page.getKey());
            tabap.getItems().add(page);
        }
        // Adds a Simplified Chinese busy hint to the rebuilt container.
        Map<String, Object> features = tabap.createControl();
        Map<String, Object> busyTips = new HashMap<>(1);
        busyTips.put("zh_CN", ResManager.loadKDString("数据加载中，请稍后...", "BgTaskExecutePlugin_5", "epm-eb-formplugin", new Object[]{}));
        features.put("busyTip", busyTips);
        getView().updateControlMetadata("tabap1", features);

        Map<String, Object> closeMap = new HashMap<>(1);
        closeMap.put("closable", true);
        // Makes every rebuilt tab page closable; closing is reported back through customEvent as
        // "closeTab" or "closeTabs".
        keys.forEach(key -> getView().updateControlMetadata(key, closeMap));
        getPageCache().put("tabKey", tabKey);
        tabManager.setSelectTabInfo(tabKey);

        // The manager is written back before the tab is activated, since tabSelected restores its
        // own copy from the cache.
        cacheTabManager(tabManager);

        Tab reporttab = getView().getControl("tabap1");
        if (reporttab != null) {
            // When the template tab is already the last active one, tabSelected is called directly
            // to reload its content; otherwise activating the tab raises the select event.
            String tab1_lastActiveTab = getPageCache().get("tab1_lastActiveTab");
            //同一个界面刷新，激活当前tab事件
            if (StringUtil.equals(tabKey, tab1_lastActiveTab)) {
                TabSelectEvent event = new TabSelectEvent(reporttab, tabKey);
                tabSelected(event);
            } else {
                reporttab.activeTab(tabKey);
            }
        }
    }

    // Stores the tab manager as serialized bytes; every change made to a manager returned by
    // getTabManager is lost unless it is cached again here.
    public void cacheTabManager(TabManager tabManager) {
        getPageCache().put("tabManager", ObjectSerialUtil.toByteSerialized(tabManager));
    }

    // Returns a new instance on each call, deserialized from the page cache or empty when nothing
    // is cached.
    public TabManager getTabManager() {
        TabManager tabManager = null;
        //优先从页面缓存中获取
        String str = getPageCache().get("tabManager");
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(str)) {
            tabManager = (TabManager) ObjectSerialUtil.deSerializedBytes(str);
        }
        if (tabManager == null) {
            tabManager = new TabManager();
        }
        return tabManager;
    }

    /**
     * 有模板时按第一个模板构建页签，否则隐藏模板面板。
     */
    private void initTemplate() {

        // Only the first selected template is opened as a tab; with no template the hosting panel
        // is hidden.
        MulBasedataDynamicObjectCollection ebtemplates = (MulBasedataDynamicObjectCollection) getModel().getValue("ebtemplates");

        if (ebtemplates == null || ebtemplates.size() <= 0) {
            getView().setVisible(false, "flexpanelap10");
            return;
        } else {
            DynamicObject template = ebtemplates.get(0).getDynamicObject("fbasedataid");
            handleTabs(template);
        }
    }


    // Builds the template catalog tree and hangs each template of this business model under its
    // catalog node, then caches the tree for searching and focuses the given node or the root.
    private void initTree(Long modelId, TreeNode selecttreeNode) {
        //树控件
        TreeView treeview = getControl("treeviewap");
        //获取左侧的目录树
        TemplateCataLogTree root = TemplateCataLogTreeBuilder.getTemplateCataTree(modelId, getClass().getName());

        if (root == null) {
            return;
        }
        TreeModel treeModel = new TreeModel((ITreeNode) root);
        TreeNode treeNode = treeModel.buildEntryTree(treeview);

        // Templates of the model that are not read-only and whose dataset belongs to the business
        // model, grouped below by catalog id.
        DynamicObjectCollection query = QueryServiceHelper.query("eb_templateentity",
                "id,name,templatecatalog",
                new QFilter("model", "=", modelId).and("isreadonly", "!=", "1").and("dataset.businessmodel" +
                        ".id", "=", getBizModelId()).toArray());
        HashMap<String, List<TreeNode>> maps = new HashMap<>();
        for (DynamicObject dyn : query) {
            List<TreeNode> templates = maps.get(dyn.getString("templatecatalog"));
            if (templates == null) {
                templates = new ArrayList<>(16);
                maps.put(dyn.getString("templatecatalog"), templates);
            }
            TreeNode templateNode = new TreeNode();
            templateNode.setData(dyn);
            templateNode.setText(dyn.getString("name"));
            templateNode.setId(dyn.getString("id"));
            templateNode.setParentid(dyn.getString("templatecatalog"));
            templates.add(templateNode);
        }

        for (Map.Entry<String, List<TreeNode>> entry : maps.entrySet()) {
            TreeNode catalogNode = treeNode.getTreeNode(entry.getKey());
            // Templates whose catalog is not present in the built tree are left out.
            if (catalogNode != null) {
                catalogNode.addChildren(entry.getValue());
            }
        }

        //缓存处理
        getPageCache().put("treeviewapCacheKey", SerializationUtils.toJsonString(treeNode));
        TreeSearchUtil.clearSearchPageCache(getPageCache(),
                new TreeSearchUtil.TreeSearchParam("treeviewap", "treeviewapCacheKey", "treeviewapList",
                        "treeviewapFocus", "treeviewapOldNodeCache"));
        // 缓存左侧的目录树
        treeModel.cache2page(getPageCache());

        // 聚焦
        if (selecttreeNode == null) {
            // Without a node to select, a node carrying only the root id is focused.
            treeview.focusNode(new TreeNode(null, String.valueOf(root.getId()), null));
        } else {
            treeview.focusNode(selecttreeNode);
        }
    }

    /**
     * 构建勾稽模型：默认取数范围维度（非勾稽关系维度的度量、科目）及所属勾稽组
     * @return ExamineModelPojo
     */
    private ExamineModelPojo initExamineModelPojo() {
        // Builds the default range model for a new rule or a main-dimension switch. Metric is
        // added with member "Money" and range ONLY unless Metric is the main dimension; Account is
        // added with no members unless Account is the main dimension. Example: main dimension
        // Entity gives both ranges, main dimension Account gives only Metric.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        ExamineModelPojo examineModelPojo = new ExamineModelPojo();
        examineModelPojo.setRemarkColor("red");
        examineModelPojo.setShowType("1");

        List<ExamineRangePojo> examineDimensionExamineRangePojoList = new ArrayList<>();
        examineModelPojo.setExamineDimensionExamineRangePojoList(examineDimensionExamineRangePojoList);

        String mainDimensionNumber = getMainDimensionNumber();
        if (!SysDimensionEnum.Metric.getNumber().equals(mainDimensionNumber)) {
            examineDimensionExamineRangePojoList.add(LambdaUtils.get(() -> {
                ExamineRangePojo examineRangePojo = new ExamineRangePojo();
                examineRangePojo.setNameString(SysDimensionEnum.Metric.getChineseName());
                examineRangePojo.setNumberString(SysDimensionEnum.Metric.getNumber());
                List<MemberCondition> memberConditionList = new ArrayList<>();
                examineRangePojo.setExamineRangeMemberConditionList(memberConditionList);
                memberConditionList.add(LambdaUtils.get(() -> {
                    MemberCondition memberCondition = new MemberCondition();
                    // If the model has no "Money" member, the condition is added with no id, name
                    // or number.
                    Member member = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(), "Money");
                    if (member != null) {
                        memberCondition.setId(member.getId().toString());
                        memberCondition.setName(member.getName());
                        memberCondition.setNumber(member.getNumber());
                        memberCondition.setRange(String.valueOf(RangeEnum.ONLY.getIndex()));
                    }
                    return memberCondition;
                }));
                return examineRangePojo;
            }));
        }
        if (!SysDimensionEnum.Account.getNumber().equals(mainDimensionNumber)) {
            examineDimensionExamineRangePojoList.add(LambdaUtils.get(() -> {
                ExamineRangePojo examineRangePojo = new ExamineRangePojo();
                examineRangePojo.setNameString(SysDimensionEnum.Account.getChineseName());
                examineRangePojo.setNumberString(SysDimensionEnum.Account.getNumber());
                List<MemberCondition> memberConditionList = new ArrayList<>();
                examineRangePojo.setExamineRangeMemberConditionList(memberConditionList);
                return examineRangePojo;
            }));
        }

        DynamicObjectCollection rows = (DynamicObjectCollection) getModel().getValue("mutigroup");
        // Each "mutigroup" row holds the group in "fbasedataid"; the ids are used to load the
        // groups with their member ranges.
        Set<Long> ids = rows.stream().map(x -> x.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
        Set<ExamineGroup> examineGroups = ExamineServiceImpl.getInstance().listExamineGroupByIds(getModelId(), ids);
        examineModelPojo.setExamineGroupExamineRangePojoList(examineGroups);

        return examineModelPojo;
    }

    // Draws the whole group and range area as HTML from the given model, caches the model JSON
    // under "examineModelPojo" and sends it to "customcontrolap". Every handler that changes
    // groups or ranges calls this, because it is the only place where that cache is written.
    public void invokeCustom(ExamineModelPojo examineModelPojo, IFormView formView) {
        String mainDimensionNumber = getMainDimensionNumber();

        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        //拼接展示的HTML
        AtomicReference<String> msg = new AtomicReference<>("");

        String htmlString = LambdaUtils.get(() -> {

            List<ElementPojo> elementPojoList = new ArrayList<>(16);

            // Root element; in view status its opacity is lowered and pointer events are turned
            // off, which makes every link inside it inert.
            ElementPojo zeroElementPojo = LambdaUtils.get(() -> {
                ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                elementPojo.setUniqueKeyString("ORIGIN_STRING");
                StylePojo stylePojo = new StylePojo();
                elementPojo.setStylePojo(stylePojo);
                stylePojo.setWidthString("100%");
                if (isViewStatus()) {
                    stylePojo.setOpacityString("0.6");
                    stylePojo.setPointerEventsString("none");
                }
                stylePojo.setBackgroundColorString("white");
                stylePojo.setWhiteSpaceString("nowrap");
                elementPojoList.add(elementPojo);
                return elementPojo;
            });

            //勾稽分组行容器
            ElementPojo elementPojo1Sub1 = LambdaUtils.get(() -> {
                ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                StylePojo stylePojo = new StylePojo();
                stylePojo.setLineHeightString("30px");
                stylePojo.setLeftString("10px");
                stylePojo.setWidthString("100%");
                stylePojo.setWhiteSpaceString("normal");
                elementPojo.setStylePojo(stylePojo);
                elementPojo.setParentElementPojo(zeroElementPojo);
                elementPojoList.add(elementPojo);
                return elementPojo;
            });

            //勾稽分组标题
            LambdaUtils.get(() -> {
                ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                elementPojo.setValueString(ResManager.loadKDString("勾稽分组", "EbExamineEditPlugin_37", "epm-eb-formplugin", new Object[0]));
                StylePojo stylePojo = new StylePojo();
                stylePojo.setDisplayString("inline");
                stylePojo.setMarginRightString("10px");
                stylePojo.setDisplayString("inline");
                elementPojo.setStylePojo(stylePojo);
                elementPojo.setParentElementPojo(elementPojo1Sub1);
                elementPojoList.add(elementPojo);
                return elementPojo;
            });


            //判断是否有【说明：：“勾稽关联维度”不允许在检查范围中设置请在勾稽公式中设置】的情况


            for (ExamineGroup examineGroup : examineModelPojo.getExamineGroupExamineRangePojoList()) {

                //分组容器
                ElementPojo elementPojo1Sub1Sub1 = LambdaUtils.get(() -> {
                    ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                    StylePojo stylePojo = new StylePojo();
                    stylePojo.setDisplayString("inline");
                    elementPojo.setStylePojo(stylePojo);
                    elementPojo.setParentElementPojo(elementPojo1Sub1);
                    elementPojoList.add(elementPojo);
                    return elementPojo;
                });

                //文本内容
                ElementPojo elementPojo1Sub1Sub1Sub1 = LambdaUtils.get(() -> {
                    ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                    elementPojo.setValueString(examineGroup.getName());
                    StylePojo stylePojo = new StylePojo();
                    stylePojo.setCursorString("pointer");
                    stylePojo.setColorString("#5582F3");
                    stylePojo.setDisplayString("inline");
                    elementPojo.setStylePojo(stylePojo);
                    elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
                    //增加事件
                    Map<String, String> attributeMap = new LinkedHashMap<>(16);
                    LambdaUtils.run(() -> {
                        EventPojo eventPojo = new EventPojo();
                        //页面ID
                        eventPojo.setPageIdString(formView.getPageId());
                        //自定义控件的KEY
                        eventPojo.setCustomControlKeyString("customcontrolap");
                        //阻止默认事件
                        eventPojo.setPreventDefaultBoolean(true);
                        //触发自定义控件的方法名称
                        eventPojo.setMethodNameString("windowFrontMethodProxy");
                        EvalPojo evalPojo = new EvalPojo();
                        List<String> evalStringList = new ArrayList<>(16);
                        // The group is embedded as Base64 JSON, which keeps its quotes out of the
                        // single-quoted script argument; customEvent decodes it for
                        // "clickExamineGroup".
                        evalStringList.add(StrUtils.format("vm.$options.methods.invoke(vm.CommonUtils.getMap(vm.CommonUtils.EVENT_NAME_STRING, '{}', 'examineGroup', '{}'));", "clickExamineGroup", StrUtils.getBase64EncodeString(JsonUtils.getJsonString(examineGroup))));

                        evalPojo.setEvalStringList(evalStringList);
                        eventPojo.setEvalPojo(evalPojo);
                        attributeMap.put("onclick", EventUtils.getEventFunctionString(eventPojo));
                    });
                    elementPojo.setAttributeMap(attributeMap);
                    elementPojoList.add(elementPojo);
                    return elementPojo;
                });

                LambdaUtils.get(() -> {
                    ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                    elementPojo.setValueString("{");
                    StylePojo stylePojo = new StylePojo();
                    stylePojo.setDisplayString("inline");
                    elementPojo.setStylePojo(stylePojo);
                    elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
                    elementPojoList.add(elementPojo);
                    return elementPojo;
                });

                for (Map.Entry<String, List<MemberCondition>> entry : examineGroup.getDimMemberRangeInfo().entrySet()) {
                    if (entry.getKey().equals(mainDimensionNumber)) {
                        msg.set(ResManager.loadKDString("“勾稽关系维度”不允许在检查范围中设置请在勾稽公式中设置,在勾稽公式设置中，表达式左右都必须设置指定勾稽关系维度成员", "EbExamineEditPlugin_0", "epm-eb-formplugin", new Object[0]));
                    }
                    ElementPojo elementPojo1Sub1Sub1Sub1Sub1 = LambdaUtils.get(() -> {
                        ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                        // Looks the dimension up by its number; the label follows the show type,
                        // for example "Name:Number(" for type "3".
                        Dimension dimension = modelCacheHelper.getDimension(entry.getKey());
                        String dimName = "";
                        if ("1".equals(examineModelPojo.getShowType())) {
                            dimName = dimension.getName();
                        } else if ("2".equals(examineModelPojo.getShowType())) {
                            dimName = dimension.getNumber();
                        } else {
                            dimName = dimension.getName() + ":" + dimension.getNumber();
                        }
                        elementPojo.setValueString(dimName + "(");
                        StylePojo stylePojo = new StylePojo();
                        stylePojo.setDisplayString("inline");
                        elementPojo.setStylePojo(stylePojo);
                        elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
                        elementPojoList.add(elementPojo);
                        return elementPojo;
                    });

                    for (MemberCondition memberCondition : entry.getValue()) {
                        ElementPojo pojo1 = LambdaUtils.get(() -> {
                            ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                            String name = "";
                            if ("1".equals(examineModelPojo.getShowType())) {
                                name = memberCondition.getName();
                            } else if ("2".equals(examineModelPojo.getShowType())) {
                                name = memberCondition.getNumber();
                            } else {
                                name = memberCondition.getName() + ":" + memberCondition.getNumber();
                            }
                            // Each member reads "text,rangeName"; the range is stored as a numeric
                            // string and must parse as an integer.
                            elementPojo.setValueString(name + "," + RangeEnum.getRangeByVal(Integer.parseInt(memberCondition.getRange())).getName());
                            StylePojo stylePojo = new StylePojo();
                            stylePojo.setDisplayString("inline");
                            elementPojo.setStylePojo(stylePojo);
                            elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
                            elementPojoList.add(elementPojo);
                            return elementPojo;
                        });
                    }

                    LambdaUtils.get(() -> {
                        ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                        elementPojo.setValueString(")");
                        StylePojo stylePojo = new StylePojo();
                        stylePojo.setDisplayString("inline");
                        elementPojo.setStylePojo(stylePojo);
                        elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
                        elementPojoList.add(elementPojo);
                        return elementPojo;
                    });
                }

                LambdaUtils.get(() -> {
                    ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                    elementPojo.setValueString("}");
                    StylePojo stylePojo = new StylePojo();
                    stylePojo.setDisplayString("inline");
                    elementPojo.setStylePojo(stylePojo);
                    elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
                    elementPojoList.add(elementPojo);
                    return elementPojo;
                });

                //删除按钮
                LambdaUtils.get(() -> {
                    ElementPojo elementPojo = ElementUtils.create("i");
                    List<String> classStringList = new ArrayList<>(16);
                    classStringList.add("el-icon-circle-close");
                    elementPojo.setClassStringList(classStringList);
                    StylePojo stylePojo = new StylePojo();
                    stylePojo.setColorString("red");
                    elementPojo.setStylePojo(stylePojo);
                    Map<String, String> attributeMap = new LinkedHashMap<>(16);
                    LambdaUtils.run(() -> {
                        EventPojo eventPojo = new EventPojo();
                        //页面ID
                        eventPojo.setPageIdString(formView.getPageId());
                        //自定义控件的KEY
                        eventPojo.setCustomControlKeyString("customcontrolap");
                        //阻止默认事件
                        eventPojo.setPreventDefaultBoolean(true);
                        //触发自定义控件的方法名称
                        eventPojo.setMethodNameString("windowFrontMethodProxy");
                        EvalPojo evalPojo = new EvalPojo();
                        List<String> evalStringList = new ArrayList<>(16);
                        // Deleting a group sends only its id; customEvent removes that group from
                        // the cached model and redraws.
                        evalStringList.add(StrUtils.format("vm.$options.methods.invoke(vm.CommonUtils.getMap(vm.CommonUtils.EVENT_NAME_STRING, '{}', 'id', '{}'));", "delExamineGroup", examineGroup.getId()));

                        evalPojo.setEvalStringList(evalStringList);
                        eventPojo.setEvalPojo(evalPojo);
                        attributeMap.put("onclick", EventUtils.getEventFunctionString(eventPojo));
                    });
                    elementPojo.setAttributeMap(attributeMap);
                    elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
                    elementPojoList.add(elementPojo);
                    return elementPojo;
                });

                //添加空格
                LambdaUtils.get(() -> {
                    ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                    elementPojo.setValueString("&nbsp");
                    StylePojo stylePojo = new StylePojo();
                    stylePojo.setDisplayString("inline");
                    elementPojo.setStylePojo(stylePojo);
                    elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
                    elementPojoList.add(elementPojo);
                    return elementPojo;
                });

            }

            //加号
            LambdaUtils.get(() -> {
                ElementPojo elementPojo1 = ElementUtils.create("i");
                List<String> classStringList = new ArrayList<>(16);
                classStringList.add("el-icon-circle-plus-outline");
                classStringList.add("padding_right_5px");
                StylePojo stylePojo = new StylePojo();
                stylePojo.setCursorString("pointer");
                stylePojo.setColorString("#5582F3");
                stylePojo.setDisplayString("inline");
                elementPojo1.setStylePojo(stylePojo);
                elementPojo1.setClassStringList(classStringList);
                elementPojo1.setParentElementPojo(elementPojo1Sub1);
                elementPojoList.add(elementPojo1);
                return elementPojo1;
            });

            //增加勾稽分组按钮
            LambdaUtils.get(() -> {
                ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                elementPojo.setValueString(ResManager.loadKDString("增加勾稽分组", "EbExamineEditPlugin_38", "epm-eb-formplugin", new Object[0]));
                StylePojo stylePojo = new StylePojo();
                stylePojo.setCursorString("pointer");
                stylePojo.setColorString("#5582F3");
                stylePojo.setDisplayString("inline");
                elementPojo.setStylePojo(stylePojo);
                elementPojo.setParentElementPojo(elementPojo1Sub1);
                //增加事件
                Map<String, String> attributeMap = new LinkedHashMap<>(16);
                LambdaUtils.run(() -> {
                    EventPojo eventPojo = new EventPojo();
                    //页面ID
                    eventPojo.setPageIdString(formView.getPageId());
                    //自定义控件的KEY
                    eventPojo.setCustomControlKeyString("customcontrolap");
                    //阻止默认事件
                    eventPojo.setPreventDefaultBoolean(true);
                    //触发自定义控件的方法名称
                    eventPojo.setMethodNameString("windowFrontMethodProxy");
                    EvalPojo evalPojo = new EvalPojo();
                    List<String> evalStringList = new ArrayList<>(16);
                    evalStringList.add(StrUtils.format("vm.$options.methods.invoke(vm.CommonUtils.getMap(vm.CommonUtils.EVENT_NAME_STRING, '{}'));", "addExamineGroup"));

                    evalPojo.setEvalStringList(evalStringList);
                    eventPojo.setEvalPojo(evalPojo);
                    attributeMap.put("onclick", EventUtils.getEventFunctionString(eventPojo));
                });
                elementPojo.setAttributeMap(attributeMap);
                elementPojoList.add(elementPojo);
                return elementPojo;
            });

            //维度范围行容器
            ElementPojo elementPojo1Sub2 = LambdaUtils.get(() -> {
                ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                StylePojo stylePojo = new StylePojo();
                stylePojo.setLineHeightString("30px");
                stylePojo.setLeftString("10px");
                stylePojo.setWidthString("100%");
                stylePojo.setWhiteSpaceString("normal");
                elementPojo.setStylePojo(stylePojo);
                elementPojo.setParentElementPojo(zeroElementPojo);
                elementPojoList.add(elementPojo);
                return elementPojo;
            });

            //维度范围标题
            LambdaUtils.get(() -> {
                ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                elementPojo.setValueString(ResManager.loadKDString("维度范围", "EbExamineEditPlugin_39", "epm-eb-formplugin", new Object[0]));
                StylePojo stylePojo = new StylePojo();
                stylePojo.setDisplayString("inline");
                stylePojo.setMarginRightString("10px");
                elementPojo.setStylePojo(stylePojo);
                elementPojo.setParentElementPojo(elementPojo1Sub2);
                elementPojoList.add(elementPojo);
                return elementPojo;
            });

            for (ExamineRangePojo examineRangePojo : examineModelPojo.getExamineDimensionExamineRangePojoList()) {

                if (examineRangePojo.getNumberString().equals(mainDimensionNumber)) {
                    msg.set(ResManager.loadKDString("“勾稽关系维度”不允许在检查范围中设置请在勾稽公式中设置,在勾稽公式设置中，表达式左右都必须设置指定勾稽关系维度成员", "EbExamineEditPlugin_0", "epm-eb-formplugin", new Object[0]));
                }
                //维度容器
                ElementPojo elementPojo1Sub1Sub1 = LambdaUtils.get(() -> {
                    ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                    StylePojo stylePojo = new StylePojo();
                    stylePojo.setDisplayString("inline");
                    elementPojo.setStylePojo(stylePojo);
                    elementPojo.setParentElementPojo(elementPojo1Sub2);
                    elementPojoList.add(elementPojo);
                    return elementPojo;
                });

                //文本内容
                ElementPojo elementPojo1Sub1Sub1Sub1 = LambdaUtils.get(() -> {
                    ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                    String dimName = "";
                    if ("1".equals(examineModelPojo.getShowType())) {
                        dimName = examineRangePojo.getNameString();
                    } else if ("2".equals(examineModelPojo.getShowType())) {
                        dimName = examineRangePojo.getNumberString();
                    } else {
                        dimName = examineRangePojo.getNameString() + ":" + examineRangePojo.getNumberString();
                    }

                    elementPojo.setValueString(dimName);
                    StylePojo stylePojo = new StylePojo();
                    stylePojo.setCursorString("pointer");
                    stylePojo.setColorString("#5582F3");
                    stylePojo.setDisplayString("inline");
                    elementPojo.setStylePojo(stylePojo);
                    elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
                    //增加事件
                    Map<String, String> attributeMap = new LinkedHashMap<>(16);
                    LambdaUtils.run(() -> {
                        EventPojo eventPojo = new EventPojo();
                        //页面ID
                        eventPojo.setPageIdString(formView.getPageId());
                        //自定义控件的KEY
                        eventPojo.setCustomControlKeyString("customcontrolap");
                        //阻止默认事件
                        eventPojo.setPreventDefaultBoolean(true);
                        //触发自定义控件的方法名称
                        eventPojo.setMethodNameString("windowFrontMethodProxy");
                        EvalPojo evalPojo = new EvalPojo();
                        List<String> evalStringList = new ArrayList<>(16);
                        // The range item is embedded as Base64 JSON; customEvent decodes it for
                        // "clickExamineRangePojo" and opens the member F7 of that dimension.
                        evalStringList.add(StrUtils.format("vm.$options.methods.invoke(vm.CommonUtils.getMap(vm.CommonUtils.EVENT_NAME_STRING, '{}', 'examineRangePojo', '{}'));", "clickExamineRangePojo", StrUtils.getBase64EncodeString(JsonUtils.getJsonString(examineRangePojo))));

                        evalPojo.setEvalStringList(evalStringList);
                        eventPojo.setEvalPojo(evalPojo);
                        attributeMap.put("onclick", EventUtils.getEventFunctionString(eventPojo));
                    });
                    elementPojo.setAttributeMap(attributeMap);
                    elementPojoList.add(elementPojo);
                    return elementPojo;
                });

                LambdaUtils.get(() -> {
                    ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                    elementPojo.setValueString("{");
                    StylePojo stylePojo = new StylePojo();
                    stylePojo.setDisplayString("inline");
                    elementPojo.setStylePojo(stylePojo);
                    elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
                    elementPojoList.add(elementPojo);
                    return elementPojo;
                });

                // Each member shows its text, its range name and a delete icon that sends the
                // dimension number and the member id.
                for (MemberCondition memberCondition : examineRangePojo.getExamineRangeMemberConditionList()) {
                    ElementPojo elementPojo1Sub1Sub1Sub1Sub1 = LambdaUtils.get(() -> {
                        ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                        String name = "";
                        if ("1".equals(examineModelPojo.getShowType())) {
                            name = memberCondition.getName();
                        } else if ("2".equals(examineModelPojo.getShowType())) {
                            name = memberCondition.getNumber();
                        } else {
                            name = memberCondition.getName() + ":" + memberCondition.getNumber();
                        }
                        elementPojo.setValueString(name + ",");
                        StylePojo stylePojo = new StylePojo();
                        stylePojo.setDisplayString("inline");
                        elementPojo.setStylePojo(stylePojo);
                        elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
                        elementPojoList.add(elementPojo);
                        return elementPojo;
                    });

                    ElementPojo elementPojo1Sub1Sub1Sub1Sub2 = LambdaUtils.get(() -> {
                        ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                        RangeEnum rangeByVal = RangeEnum.getRangeByVal(Integer.parseInt(memberCondition.getRange()));
                        elementPojo.setValueString(rangeByVal.getName());
                        StylePojo stylePojo = new StylePojo();
                        stylePojo.setDisplayString("inline");
                        elementPojo.setStylePojo(stylePojo);
                        elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
                        elementPojoList.add(elementPojo);
                        return elementPojo;
                    });

                    //删除按钮
                    ElementPojo pojo1 = LambdaUtils.get(() -> {
                        ElementPojo elementPojo = ElementUtils.create("i");
                        List<String> classStringList = new ArrayList<>(16);
                        classStringList.add("el-icon-circle-close");
                        elementPojo.setClassStringList(classStringList);
                        StylePojo stylePojo = new StylePojo();
                        stylePojo.setColorString("red");
                        elementPojo.setStylePojo(stylePojo);
                        Map<String, String> attributeMap = new LinkedHashMap<>(16);
                        LambdaUtils.run(() -> {
                            EventPojo eventPojo = new EventPojo();
                            //页面ID
                            eventPojo.setPageIdString(formView.getPageId());
                            //自定义控件的KEY
                            eventPojo.setCustomControlKeyString("customcontrolap");
                            //阻止默认事件
                            eventPojo.setPreventDefaultBoolean(true);
                            //触发自定义控件的方法名称
                            eventPojo.setMethodNameString("windowFrontMethodProxy");
                            EvalPojo evalPojo = new EvalPojo();
                            List<String> evalStringList = new ArrayList<>(16);
                            evalStringList.add(StrUtils.format("vm.$options.methods.invoke(vm.CommonUtils.getMap(vm.CommonUtils.EVENT_NAME_STRING, '{}', 'dimNumber', '{}', 'memberId', '{}'));", "delMember", examineRangePojo.getNumberString(), memberCondition.getId()));
                            evalPojo.setEvalStringList(evalStringList);
                            eventPojo.setEvalPojo(evalPojo);
                            attributeMap.put("onclick", EventUtils.getEventFunctionString(eventPojo));
                        });
                        elementPojo.setAttributeMap(attributeMap);
                        elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
                        elementPojoList.add(elementPojo);
                        return elementPojo;
                    });
                }


                LambdaUtils.get(() -> {
                    ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                    elementPojo.setValueString("}");
                    StylePojo stylePojo = new StylePojo();
                    stylePojo.setDisplayString("inline");
                    elementPojo.setStylePojo(stylePojo);
                    elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
                    elementPojoList.add(elementPojo);
                    return elementPojo;
                });


                //删除按钮
                if (!SysDimensionEnum.Metric.getNumber().equals(examineRangePojo.getNumberString()) && !SysDimensionEnum.Account.getNumber().equals(examineRangePojo.getNumberString())) {
                    LambdaUtils.get(() -> {
                        ElementPojo elementPojo = ElementUtils.create("i");
                        List<String> classStringList = new ArrayList<>(16);
                        classStringList.add("el-icon-circle-close");
                        elementPojo.setClassStringList(classStringList);
                        StylePojo stylePojo = new StylePojo();
                        stylePojo.setColorString("red");
                        elementPojo.setStylePojo(stylePojo);
                        Map<String, String> attributeMap = new LinkedHashMap<>(16);
                        LambdaUtils.run(() -> {
                            EventPojo eventPojo = new EventPojo();
                            //页面ID
                            eventPojo.setPageIdString(formView.getPageId());
                            //自定义控件的KEY
                            eventPojo.setCustomControlKeyString("customcontrolap");
                            //阻止默认事件
                            eventPojo.setPreventDefaultBoolean(true);
                            //触发自定义控件的方法名称
                            eventPojo.setMethodNameString("windowFrontMethodProxy");
                            EvalPojo evalPojo = new EvalPojo();
                            List<String> evalStringList = new ArrayList<>(16);
                            evalStringList.add(StrUtils.format("vm.$options.methods.invoke(vm.CommonUtils.getMap(vm.CommonUtils.EVENT_NAME_STRING, '{}', 'dimNumber', '{}'));", "delDimension", examineRangePojo.getNumberString()));

                            evalPojo.setEvalStringList(evalStringList);
                            eventPojo.setEvalPojo(evalPojo);
                            attributeMap.put("onclick", EventUtils.getEventFunctionString(eventPojo));
                        });
                        elementPojo.setAttributeMap(attributeMap);
                        elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
                        elementPojoList.add(elementPojo);
                        return elementPojo;
                    });
                }
            }

            // Wrapper for the add-dimension link; clicking the link raises "addDimension", which
            // lists the dimensions not yet used in ranges or groups.
            ElementPojo elementPojo2 = LambdaUtils.get(() -> {
                ElementPojo elementPojo = ElementUtils.createDivElementPojo();

                StylePojo stylePojo = new StylePojo();
                stylePojo.setColorString("#5582F3");
                stylePojo.setDisplayString("inline");
                elementPojo.setStylePojo(stylePojo);
                elementPojo.setParentElementPojo(elementPojo1Sub2);
                elementPojoList.add(elementPojo);
                return elementPojo;
            });
            //加号
            LambdaUtils.get(() -> {
                ElementPojo elementPojo1 = ElementUtils.create("i");
                List<String> classStringList = new ArrayList<>(16);
                classStringList.add("el-icon-circle-plus-outline");
                classStringList.add("padding_right_5px");
                elementPojo1.setClassStringList(classStringList);
                elementPojo1.setParentElementPojo(elementPojo2);
                elementPojoList.add(elementPojo1);
                return elementPojo1;
            });

            LambdaUtils.get(() -> {
                ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                elementPojo.setValueString(ResManager.loadKDString("增加维度", "EbExamineEditPlugin_40", "epm-eb-formplugin", new Object[0]));
                StylePojo stylePojo = new StylePojo();
                stylePojo.setCursorString("pointer");
                stylePojo.setColorString("#5582F3");
                stylePojo.setDisplayString("inline");
                elementPojo.setStylePojo(stylePojo);
                elementPojo.setParentElementPojo(elementPojo2);
                //增加事件
                Map<String, String> attributeMap = new LinkedHashMap<>(16);
                LambdaUtils.run(() -> {
                    EventPojo eventPojo = new EventPojo();
                    //页面ID
                    eventPojo.setPageIdString(formView.getPageId());
                    //自定义控件的KEY
                    eventPojo.setCustomControlKeyString("customcontrolap");
                    //阻止默认事件
                    eventPojo.setPreventDefaultBoolean(true);
                    //触发自定义控件的方法名称
                    eventPojo.setMethodNameString("windowFrontMethodProxy");
                    EvalPojo evalPojo = new EvalPojo();
                    List<String> evalStringList = new ArrayList<>(16);
                    evalStringList.add(StrUtils.format("vm.$options.methods.invoke(vm.CommonUtils.getMap(vm.CommonUtils.EVENT_NAME_STRING, '{}'));", "addDimension"));

                    evalPojo.setEvalStringList(evalStringList);
                    eventPojo.setEvalPojo(evalPojo);
                    attributeMap.put("onclick", EventUtils.getEventFunctionString(eventPojo));
                });
                elementPojo.setAttributeMap(attributeMap);
                elementPojoList.add(elementPojo);
                return elementPojo;
            });


            // Serializes the element list, linked by parent references, into the HTML string.
            return ElementUtils.getString(elementPojoList, false);
        });

        String htmlString1 = LambdaUtils.get(() -> {

            List<ElementPojo> elementPojoList = new ArrayList<>(16);

            ElementPojo zeroElementPojo = LambdaUtils.get(() -> {
                ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                elementPojo.setClassStringList(Lists.newArrayList("block"));
                elementPojoList.add(elementPojo);
                return elementPojo;
            });

            //颜色选择器
            ElementPojo elementPojo1Sub1 = LambdaUtils.get(() -> {
                ElementPojo elementPojo = ElementUtils.create("el-color-picker");
                Map<String, String> attributeMap = new LinkedHashMap<>();
                attributeMap.put("v-model", "commonComponentModelPojo.prefabricatedValueString");
                elementPojo.setAttributeMap(attributeMap);
                StylePojo stylePojo = new StylePojo();
                stylePojo.setWidthString("40px");
                stylePojo.setHeightString("20px");
                elementPojo.setStylePojo(stylePojo);
                elementPojo.setParentElementPojo(zeroElementPojo);
                elementPojoList.add(elementPojo);
                return elementPojo;
            });


            return ElementUtils.getString(elementPojoList, false);
        });
        // A warning gathered while drawing is shown only once.
        if (StringUtils.isNotEmpty(msg.toString())) {
            this.getView().showTipNotification(msg.toString());
        }

        CommonComponentModelPojo commonComponentModelPojo = new CommonComponentModelPojo();
        commonComponentModelPojo.setVueHtmlString(htmlString);
        StylePojo rootStylePojo = new StylePojo();
        commonComponentModelPojo.setRootStylePojo(rootStylePojo);
        // Caching the model here is what the delete, add and callback handlers read back before
        // changing and redrawing it.
        this.getPageCache().put("examineModelPojo", JsonUtils.getJsonString(examineModelPojo));
        RuleJsUtils.invokeCustom((CustomControl) this.getView().getControl("customcontrolap"), "updateModelPojo", JsonUtils.getWithoutNullJsonString(commonComponentModelPojo), null);
    }

	/**
	 * 缓存业务模型下数据集维度的编码与名称
	 */
	private void cacheUserdefinedDims(){
		// Maps lower-case dimension numbers of every dataset in the business model to their names;
		// a number met twice keeps the name read last.
		Map<String,String> numberNameMap = new HashMap<>(16);
		QFilter qf =new QFilter("businessmodel", "=", getView().getFormShowParameter().getCustomParam("businessmodel"));
		DynamicObjectCollection datasets = QueryServiceHelper.query("eb_dataset",
                "entryentity.datasetdim.number,entryentity.datasetdim.name", qf.toArray());
		if (datasets != null) {
			for (DynamicObject dataset : datasets) {
				String num = dataset.getString("entryentity.datasetdim.number");
				if (StringUtils.isNotBlank(num)) {
					numberNameMap.put(num.toLowerCase(), dataset.getString("entryentity.datasetdim.name"));
				}
			}
		}
		// beforeF7Select reads this map to caption F7 windows.
		getPageCache().put("bizmodelDims", SerializationUtils.serializeToBase64(numberNameMap));
	}

	/**
	 * 初始化维度列表项
	 * @param modelId
	 */
	private void initDimensionList(Object modelId) {
		// Offers the public dimensions of the model that no formula member uses yet. Example: when
		// a formula holds an Entity member, the list is filled with the other public dimensions
		// found in the model.
		Set<Object> hadDimNums = new HashSet<>(16) ;

		Map<String, ExamineFormulaInfo> examineFormulaInfoMap = getFormulaInfo();
		examineFormulaInfoMap.values().forEach(p->{
			hadDimNums.addAll(p.getDynamicInfoCollection().getAllValOfOneProp("dimNum"));
		});

		//用上面项来过滤 ，剩下的用来展现
		QFilter qf = new QFilter("number", "in", publicDimNumbers).and("model","=",modelId);

		// The numbers already used in formulas are excluded.
		qf.and("number","not in",hadDimNums) ;

		DynamicObjectCollection dims = QueryServiceHelper.query("epm_dimension",
				"id", qf.toArray());

		if (dims != null) {
			Object[] dimIds = new Object[dims.size()];
			for (int i = 0; i < dims.size(); i++) {
				dimIds[i] = dims.get(i).getLong("id");
			}

			getModel().setValue("dimensionlist", dimIds);
		}
	}

	/**
	 * 初始化公共维度
	 */
	private void initPublicDimensionList() {
		// Loads the dimension ids saved for this record and puts them in "dimensionlist"; with no
		// saved rows the field is left as it was.
		Long examineId = ConvertUtils.toLong(((BaseShowParameter)this.getView().getFormShowParameter()).getPkId());
		String sql = "select fbasedataid from t_eb_examine_dimgrop where fid="+examineId;
		DataSet ds = DB.queryDataSet("", DBRoute.of("epm"), sql, null);
		try {
			List<Object> dimsIds = new ArrayList<>(16);
			while (ds != null && ds.hasNext()) {
				Row row = ds.next();
				dimsIds.add(row.getLong("fbasedataid"));
			}
			if (!dimsIds.isEmpty()) {
				getModel().setValue("dimensionlist", dimsIds.toArray(new Object[] {}));
			}
		}finally {
			// The DataSet is closed in finally even when reading a row fails.
			if (ds != null) {
				ds.close();
			}
		}

	}

    // Reacts to field edits; the new value is taken from the first entry of the change set.
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
		String propKey = e.getProperty().getName();
		Object newVal = e.getChangeSet()[0].getNewValue();
        switch (propKey) {
            // A new failover way clears the tolerance value and rebuilds its allowed range.
            case "failoverway":
                // 清空容差值
                getModel().setValue("failoverval", null);
                updateFailoverVal(newVal);
				break;
            // A main-dimension change asks for confirmation, unless notChange marks the change as
            // one made by code; the answer arrives in confirmCallBack under "changeDimenson".
            case "maindimension":
                if (notChange) {
                    return;
                }
                getView().showConfirm(ResManager.loadKDString("切换维度会清空当前的公式及维度范围，是否继续？",
                                "EbExamineEditPlugin_32", "epm-eb-formplugin", new Object[0]),
                        MessageBoxOptions.YesNo, new ConfirmCallBackListener("changeDimenson", this));

				break;
			// A new template choice rebuilds the template tab.
			case "ebtemplates":
				// 选择模板,刷新维度项
				initTemplate();
				break;
			default:
				// Values written by showFormulaDim and by the restore in confirmCallBack are
				// skipped through notChange.
				if (notChange) {
					return;
				}
				if (EbExamineEditPlugin.isCustomItem(propKey)) {
					// 点击下拉框维度后，获取成员存入formulainfo
					this.handleDimMemberChange(propKey);
				}
				break;
		}
    }

    // Writes the member picked in a generated dimension field into a formula. The field's
    // page-cache entry holds a JSON list of id, number and name maps; only its first entry is
    // used, so each dimension holds one member per formula. With a formula in edit it is updated
    // in place ("formulaEdit"); otherwise a new member collection is built ("add").
    private void handleDimMemberChange(String propKey) {
		// 修改维度的时候
		List<DimensionItem> dimensionList = this.getAllDims(null, this.getBizModelId());
		dimensionList = dimensionList.stream().filter(x -> x.getFieldKey().equals(propKey)).collect(Collectors.toList());
		if (dimensionList != null && dimensionList.size() > 0) {
			String dimNum = dimensionList.get(0).getNumber();
			String infoString = this.getPageCache().get(propKey);
			// Without a cached selection there is nothing to apply.
			if (kd.epm.eb.common.utils.StringUtils.isEmpty(infoString)) {
				return;
			}
			String value = (String) this.getModel().getValue(propKey);
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> list = (List<Map<String, Object>>) SerializationUtils.fromJsonString(infoString, List.class);
			Map<String, Object> map = list.get(0);
			IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getModelId());
			// Set by the "membEdit" event; it names the formula whose member is being changed.
			String currentmemberkey = this.getPageCache().get("currentmemberkey");// 判断是哪个公式触发事件
			String optionType = "add";
			DynamicInfoCollection formulaInfo = null;
			ExamineFormulaInfo examineFormulaInfo = null;
			if (!StringUtils.isEmpty(currentmemberkey)) {
				examineFormulaInfo = this.getFormulaInfo().get(currentmemberkey);
				if (examineFormulaInfo != null) {
					formulaInfo = examineFormulaInfo.getDynamicInfoCollection();
				}
				optionType = "formulaEdit";
			}

			if (formulaInfo == null) {
				formulaInfo = new DynamicInfoCollection(
						ResManager.loadKDString("勾稽成员信息", "ExamineMemberEditPlugin_0", "epm-eb-formplugin", new Object[0]),
						new String[] { "id", "number", "name", "dimNum", "templateId", "templateName" }
				);
			}
			DynamicInfoCollection.InfoObject infoObject = formulaInfo.getInfoByOneProp("dimNum", dimensionList.get(0).getNumber());

			// An emptied field removes that dimension's member from the formula; for Account the
			// account and dataset ids are reset to zero as well.
			if (StringUtils.isEmpty(value)) {
				if (infoObject != null) {
					if (SysDimensionEnum.Account.getNumber().equals(dimNum)) {
						formulaInfo.setAccountId(0L);
						formulaInfo.setDatasetId(0L);
					}
					formulaInfo.removeInfoByOneProp("dimNum", dimensionList.get(0).getNumber());
				}
			} else {
				// A dimension not yet in the formula gets a new row; an existing row has its id,
				// number and name replaced.
				if (infoObject == null) {
					formulaInfo.addInfo(
							new Object[] { Long.parseLong(map.get("id").toString()), map.get("number").toString(),
									map.get("name").toString(), dimNum });
				} else {
					infoObject.setValueByPropName("id", Long.parseLong(map.get("id").toString()));
					infoObject.setValueByPropName("number", map.get("number").toString());
					infoObject.setValueByPropName("name", map.get("name").toString());
				}

				// An Account member also fixes the formula's account and dataset ids. When the
				// account is missing from the model cache a hint is shown and the collection is
				// not handed on.
				if (SysDimensionEnum.Account.getNumber().equals(dimNum)) {
					Member account = modelCache.getMember(SysDimensionEnum.Account.getNumber(), map.get("number").toString());
					if (account == null) {
						this.getView().showTipNotification(
								ResManager.loadKDString("请先选择科目。", "ExamineMemberEditPlugin_2", "epm-eb-formplugin", new Object[0]));
						return;
					}
					formulaInfo.setAccountId(account.getId());
					formulaInfo.setDatasetId(account.getDatasetId());
				}
			}
			// After an Account change the visible fields are recomputed, since the account's
			// dataset decides which dimensions apply; with no formula in edit showFormulaDim
			// returns at once.
			if (SysDimensionEnum.Account.getNumber().equals(dimNum)) {
				this.showFormulaDim(examineFormulaInfo);
			}
			this.newDealFormulaMembBackInfo(formulaInfo, optionType);
		}
    }

	/**
	 * 更新容差值类型
	 */
	private void updateFailoverVal(Object newVal) {
		// 更新数值控件，校验范围
		FieldAp fieldAp = new FieldAp();
		// Rebuilds the metadata of the "failoverval" decimal field: required, scale 10, zero
		// shown. Way "A" allows 0 to 9999999; any other way allows 0 to 1.
		fieldAp.setKey("failoverval");
		fieldAp.setName(new LocaleString(
				ResManager.loadKDString("容差值", "EbExamineEditPlugin_0",
						"epm-eb-formplugin", new Object[0])));
		DecimalField field = new DecimalField();
		field.setKey("failoverval");
		fieldAp.setField(field);
		field.setMustInput(true);
		field.setScale(10);
		field.setZeroShow(true);
		// 绝对值
        if (newVal.equals("A")) {
            field.setDataScope("[0,9999999]");
        } else {
            field.setDataScope("[0,1]");
        }
		this.getView().updateControlMetadata(fieldAp.getKey(), fieldAp.createControl());
	}

    // After a successful save: clears the "datachange" flag and the rule cache of the model, then
    // records which members and variables this rule references, both from the saved range and from
    // the formula members.
    @Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String opType = ((FormOperate) args.getSource()).getType();
		if ("save".equals(opType)) {
			getPageCache().put("datachange", "false");
			ExamineServiceImpl.getInstance().clearExamineCache(getModelId());
			this.getNumberViewMap();

			final Long modelId = getModelId();
			final IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
			Map<String, Dimension> dimensionMap = modelCacheHelper.getDimensionMap();
			//保存成员引用
			final List<MemberQuoteDao> quotes= Lists.<MemberQuoteDao>newLinkedList();
			MemberQuoteDao dao=null;
			// The saved record id identifies this rule as the resource of every reference.
			Long resourceId = (Long) getModel().getValue("id");
			// 范围
			String rangeStrs = (String) getModel().getValue("rangediminfo");
			if (StringUtils.isNotBlank(rangeStrs)) {
				Map<String, List<MemberCondition>> parseDimRangeMap = kd.epm.eb.common.utils.ObjectSerialUtil
						.parseObject(rangeStrs, new TypeReference<Map<String, List<MemberCondition>>>() {});
				for (Map.Entry<String, List<MemberCondition>> dimMemberConditionEntry : parseDimRangeMap.entrySet()) {
					String dimensionNumber = dimMemberConditionEntry.getKey();
					Dimension dimension = dimensionMap.get(dimensionNumber);
					List<MemberCondition> dimMemberCondition = dimMemberConditionEntry.getValue();
					if (CollectionUtils.isNotEmpty(dimMemberCondition)) {
						for (MemberCondition memberCondition : dimMemberCondition) {
							String memberNumber = memberCondition.getNumber();
							// A period variable is recorded by its variable id with type VARIABLE;
							// an ordinary member is recorded by member id. Numbers found as
							// neither are not recorded.
							if (TemplateVarCommonUtil.checkIsVar(memberNumber, dimensionNumber)) {
								DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_periodvariable", "id", new QFilter("model", "=", modelId)
										.and("dimension.id", "=", dimension.getId()).and("number", "=", memberNumber).toArray());
								if (dynamicObject != null) {
									quotes.add(new MemberQuoteDao(modelId, 0L, dimension.getId(),dynamicObject.getLong("id"), MemberTypeEnum.VARIABLE, MemberQuoteResourceEnum.Examine, resourceId));
								}
							} else {
								Member member = dimension.getMember(memberNumber);
								if (member != null) {
									quotes.add( new MemberQuoteDao(modelId, 0L, dimension.getId(),member.getId(),  MemberQuoteResourceEnum.Examine,resourceId));
								}
							}
						}
					}
				}
			}
			for (ExamineFormulaInfo examineFormulaInfo:getFormulaInfo().values()) {
				for (DynamicInfoCollection.InfoObject tempList : examineFormulaInfo.getDynamicInfoCollection().getValues()) {
					String dimensionNumber = (String) tempList.getValueByPropName("dimNum");
					// The "dataset" entries of a formula are not dimension members and are
					// skipped.
					if ("dataset".equalsIgnoreCase(dimensionNumber)) {
						continue;
					}
					String memberNumber = (String) tempList.getValueByPropName("number");
					Dimension dimension = dimensionMap.get(dimensionNumber);
					if (TemplateVarCommonUtil.checkIsVar(memberNumber, dimension.getNumber())) {
						DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_periodvariable", "id", new QFilter("model", "=", modelId)
								.and("dimension.id", "=", dimension.getId()).and("number", "=", memberNumber).toArray());
						if (dynamicObject != null) {
							quotes.add(new MemberQuoteDao(modelId, 0L, dimension.getId(),dynamicObject.getLong("id"), MemberTypeEnum.VARIABLE, MemberQuoteResourceEnum.Examine,resourceId));
						}
					} else {
						Member member = dimension.getMember(memberNumber);
						if (member != null) {
							quotes.add( new MemberQuoteDao(modelId, 0L, dimension.getId(),member.getId(),  MemberQuoteResourceEnum.Examine,resourceId));
						}
					}
				}
			}

			// The reference service is called only when at least one reference was found.
			if (!quotes.isEmpty()) {
				DispatchServiceHelper.invokeBizService("epm","eb","MemberQuoteService","save",new Object[]{quotes});
			}
		}
	}

    // Maps each dimension number of the business model to the view id of its view entry.
    private Map<String, Long> getNumberViewMap() {
        Map<String, Long> numberViewMap = new HashMap<>(16);
        String sql = "select t2.fnumber,t1.fviewid  from t_eb_viewentry t1  left join t_eb_dimension t2 on t1.fdimensionid=t2.fid  where t1.fid=?";
        Object businessModel = getView().getFormShowParameter().getCustomParam("businessmodel");
        DataSet ds = DB.queryDataSet("", DBRoute.of("epm"), sql, new Object[] { businessModel });
        if (ds != null) {
            try {
                while (ds.hasNext()) {
                    Row row = ds.next();
                    numberViewMap.put(row.getString("fnumber"), row.getLong("fviewid"));
                }
            } finally {
                ds.close();
            }
        }
		return numberViewMap;
	}

	/**
	 * 保存前校验：检查范围中科目维度的所有成员需同属于一个数据集
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		// Runs only for Save: the Account members of the saved range must all belong to one
		// dataset. The first member's dataset becomes the reference. Example: accounts in datasets
		// 7, 7 and 9 fail at the third member.
		super.beforeDoOperation(args);
		if (!(args.getSource() instanceof Save)) {
			return;
		}

		final Long modelId = getModelId();
		final IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
		// 范围
		String rangeStrs = (String) getModel().getValue("rangediminfo");
		ReportVarUtil.getVarValuesByRule(String.valueOf(ProcessTypeEnum.EXAMINE.getIndex()),modelId);
		if (StringUtils.isNotBlank(rangeStrs)) {
			Map<String, List<MemberCondition>> parseDimRangeMap = kd.epm.eb.common.utils.ObjectSerialUtil
					.parseObject(rangeStrs, new TypeReference<Map<String, List<MemberCondition>>>() {});
			for (Map.Entry<String, List<MemberCondition>> dimMemberConditionEntry : parseDimRangeMap.entrySet()) {
				String dimensionNumber = dimMemberConditionEntry.getKey();
				List<MemberCondition> dimMemberCondition = dimMemberConditionEntry.getValue();
				// 判断维度的成员是否是同一数据集
				Long datasetIdLong = null;
				if (CollectionUtils.isNotEmpty(dimMemberCondition)) {
					for (MemberCondition memberCondition : dimMemberCondition) {
						if (SysDimensionEnum.Account.getNumber().equals(dimensionNumber)) {
							Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), memberCondition.getNumber());
							Long itemDatasetIdLong = accountMember.getDatasetId();
							if (datasetIdLong == null) {
								datasetIdLong = itemDatasetIdLong;
							} else if(!datasetIdLong.equals(itemDatasetIdLong)) {

								throw new KDBizException(ResManager.loadKDString("检查范围中‘科目’的所有成员需要同属于一个数据集，请检查",
										"EbExamineEditPlugin_54", "epm-eb-formplugin", new Object[0]));
							}
						}
						memberCondition.getNumber();
					}
				}
			}
		}

	}


    // Converts the editor text into the stored formula and range. Cached members whose key is gone
    // from the text are dropped, the {"key"} tokens become "?", the format is checked, the range
    // is validated and stored, every formula member must hold a main-dimension member, and the
    // formula is parsed and test-run before it is stored. Example:
    // {"formult1"}={"formult2"}+{"formult3"} becomes ?=?+?.
    @SuppressWarnings("null")
    private void changeObject2StrB4Save(String formulaStr) {
        Map<String, ExamineFormulaInfo> formulaMembInfo = this.getFormulaInfo();
        Iterator<Map.Entry<String, ExamineFormulaInfo>> ite = formulaMembInfo.entrySet().iterator();
        while (ite.hasNext()) {
            Map.Entry<String, ExamineFormulaInfo> next = ite.next();
            if (!formulaStr.contains(next.getKey())) {
                ite.remove();
            }
        }
        List<ExamineFormulaInfo> formulaMembs = new ArrayList<>(16);
        // 将公式中成员部分用？替代存入formulaMembers
        formulaStr = dealFormulaStr(formulaStr, formulaMembInfo, formulaMembs);

        formulaStr = formulaStr.replaceAll("\\$\\$pp\\$\\$", markStr2.toString());
        // 清除脏数据
        Set<String> memberShowKeys = formulaMembInfo.keySet();
        Iterator<String> iterator = memberShowKeys.iterator();
        List<Integer> errorIndex = new ArrayList<>(16);
        int i = 0;
        while (iterator.hasNext()) {
            String key = iterator.next();
            if (!formulaMembInfo.containsKey(key)) {
                errorIndex.add(i);
                iterator.remove();
            }
            i++;
        }
        if (!errorIndex.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            char[] chars = formulaStr.toCharArray();
            i = 0;
            for (int j = 0; j < formulaStr.length(); j++) {
                if (chars[j] == markStr2) {
                    if (errorIndex.contains(i++)) {
                        continue;
                    }
                }
                sb.append(chars[j]);
            }
            formulaStr = sb.toString();
        }
        // 检查非法字符串
        String errorInfo = checkFormulaFormat(formulaStr);
        if (StringUtils.isNotBlank(errorInfo)){
            throw new KDBizException(errorInfo);
        }
        if (StringUtils.isNotBlank(errorInfo)) {
            throw new KDBizException(errorInfo);
        }
        // 更新维度成员 对象缓存
        updataFormulaInfoCache(formulaMembInfo);
        // 将选择的参与审核范围成员数组转化为字符串存入指标数据库
        IDataModel dataModel = this.getModel();

        // Validates the range against the formulas and writes its JSON to "rangediminfo"; it may
        // also rewrite "mutigroup".
        String rangeDimStr = newReduceDimRange2DBStr(formulaMembInfo);

        dataModel.setValue("rangediminfo", rangeDimStr);

        // Each formula member must include a member of the main dimension, for example an Account
        // member when Account is the main dimension.
        for (ExamineFormulaInfo examineFormulaInfo : formulaMembs) {
            DynamicInfoCollection.InfoObject dimNum = examineFormulaInfo.getDynamicInfoCollection().getInfoByOneProp("dimNum", getMainDimensionNumber());
            if (dimNum == null) {
                throw new KDBizException(ResManager.loadKDString("公式必须设置勾稽关系维度成员，请检查", "EbExamineEditPlugin_51", "epm-eb-formplugin", new Object[0]));
            }
        }

        // 将公式转化为存库格式
        String finalFormulaStr = reduceFormulaModel2DBStr(formulaStr, formulaMembs);

        // 试试表达式能否转化成功
        IExpress express;
        // A parse failure is logged and surfaced as a generic format message.
        try {
            express = ExamineUtils.parse(finalFormulaStr);
        } catch (Exception e) {
            log.error("examine:" + e);
            errorInfo = ResManager.loadKDString("公式格式不正确，请仔细检查。", "EbExamineEditPlugin_22", "epm-eb-formplugin", new Object[0]);
            throw new KDBizException(errorInfo);
        }

        // A trial check against the model's data.
        ExamineUtils.tryOnceMockCheck(express, getModelId());
        // 存入公式
        dataModel.setValue("formula", finalFormulaStr);

        // ---------------------  checkExamine ----------------
        String currId = dataModel.getValue("id").toString();
        // Only an enabled rule is checked for a range that overlaps another rule with the same
        // formula.
        String status = dataModel.getValue("status").toString();

        // 仅启用状态下检查适用范围是否重复
        if ("true".equals(status)) {
            checkExamineRange(finalFormulaStr, rangeDimStr, currId);
        }

    }

    /**
     * 合理性校验，
     * 不同审核，公式不能重复，且不能覆盖
     * 只检查自身。可能自己是覆盖的基准
     */
    private void checkExamineRange(String finalFormulaStr, String rangeDimStr, String id) {

        // Compares this rule with every other cached rule of the model that has exactly the same
        // stored formula. Two rules stay apart when they share a range dimension whose member
        // sets, both non-empty, are disjoint; otherwise the save fails. Example: Entity {E1}
        // against {E2} passes, while Entity {E1,E2} against {E2} with equal Account sets fails.
        List<ExamineDto> examineDtos = ExamineServiceImpl.getInstance().listExamineFromRedis(getModelId());

        Map<String, Set<String>> rangeDimInfo = ExamineUtils.parseDimRangeStrToMap(rangeDimStr, getModelId(), this.getBizModelId());

        if (examineDtos != null) {
            for (ExamineDto examineDto : examineDtos) {
                // 不是自己
                if (examineDto.getId().toString().equals(id)) {
                    continue;
                }
                // 同公式
                if (examineDto.getFormulaStr().equals(finalFormulaStr)) {
                    // Rules with no range dimension in common are not compared further.
                    Collection<String> examineAuditPojoNumberStringIntersectionSet = org.apache.commons.collections4.CollectionUtils.intersection(rangeDimInfo.keySet(),
                            examineDto.getScopes().keySet());
                    if (org.apache.commons.collections4.CollectionUtils.isEmpty(examineAuditPojoNumberStringIntersectionSet)) {
                        continue;
                    }

                    // 维度存在交集， 判断维度成员交集
                    boolean existEmptyMemberNumberStringIntersectionSet = false;
                    for (String ruleAuditPojoNumberString : examineAuditPojoNumberStringIntersectionSet) {
                        Set<String> memberNumberStringSet = rangeDimInfo.get(ruleAuditPojoNumberString);
                        Set<String> previousMemberNumberStringSet = examineDto.getScopes().get(ruleAuditPojoNumberString);
                        if (org.apache.commons.collections4.CollectionUtils.isEmpty(memberNumberStringSet)
                                || org.apache.commons.collections4.CollectionUtils.isEmpty(previousMemberNumberStringSet)) {
                            // A shared dimension left empty on either side does not separate the
                            // two rules.
                            continue;
                        }
                        // 任一维度成员无交集，则范围不重复
                        Collection<String> memberNumberStringIntersectionSet = org.apache.commons.collections4.CollectionUtils.intersection(memberNumberStringSet, previousMemberNumberStringSet);
                        if (org.apache.commons.collections4.CollectionUtils.isEmpty(memberNumberStringIntersectionSet)) {
                            existEmptyMemberNumberStringIntersectionSet = true;
                            break;
                        }
                    }
                    if (!existEmptyMemberNumberStringIntersectionSet) {
                        throw new KDBizException(ResManager.loadResFormat("%1与%2勾稽关系的适用范围重复，请检查", "RuleErrorInfo_32", "epm-eb-formplugin", new Object[]{getModel().getValue("number"), examineDto.getNumber()}));
                    }
                }

            }
        }

    }

    // Replaces each '?' with the next formula member as a quoted list of "dimension|member" pairs,
    // prefixed with "Template|id#" when the member comes from a template. Example: Account 1001
    // and Entity E01 give "Account|1001,Entity|E01"; with template 12345 the text starts
    // "Template|12345#.
    @SuppressWarnings("null")
    private String reduceFormulaModel2DBStr(String formulaStr, List<ExamineFormulaInfo> formulaMembs) {
        int count = 0;
        StringBuilder sb = new StringBuilder();
        char[] chars = formulaStr.toCharArray();
        String membNum = null;
        String dimNum = null;
        for (int j = 0; j < formulaStr.length(); j++) {
            if (chars[j] == markStr2) {
                ExamineFormulaInfo memberInfo = formulaMembs.get(count++);
                sb.append('\"');
                if (memberInfo.getTemplateId() != null) {
                    // Template|12345#
                    sb.append("Template").append('|').append(memberInfo.getTemplateId()).append('#');
                }
                for (DynamicInfoCollection.InfoObject dimMemb : memberInfo.getDynamicInfoCollection().getValues()) {
                    membNum = (String) dimMemb.getValueByPropName("number");
                    dimNum = (String) dimMemb.getValueByPropName("dimNum");
                    sb.append(dimNum);
                    sb.append('|');
                    sb.append(membNum);
                    sb.append(',');

                }
                // Overwrites the trailing comma with the closing quote.
                sb.setCharAt(sb.length() - 1, '\"');
            } else {
                sb.append(chars[j]);
            }
        }
        return sb.toString();
    }

    /**
     * 加上 未设置的科目，检查范围也是必须的
     */
    private String newReduceDimRange2DBStr(Map<String, ExamineFormulaInfo> formulaMembInfo) {
        String json = this.getPageCache().get("examineModelPojo");
        if (StringUtils.isBlank(json)) {
            // 新建的时候没有
            return "";
        }
        ExamineModelPojo examineModelPojo = JsonUtils.readValue(json, ExamineModelPojo.class);

        // 维度范围的维度+数据集，有设置值的 范围。维度的预置PropertyEnum
        List<ExamineRangePojo> examineDimensionExamineRangePojoList = examineModelPojo.getExamineDimensionExamineRangePojoList();

        // 组合范围原始的
        Set<ExamineGroup> examineGroupExamineRangePojoList = examineModelPojo.getExamineGroupExamineRangePojoList();
        // 存在 公式未设置的维度中，如果不在维度范围和 组合范围中则是空白
        Set<String> examineGroupRangeDims = new HashSet<>(16);
        Set<Long> groupIds = new HashSet<>(16);
        // Collects the dimensions covered by group ranges and rewrites "mutigroup" from the groups
        // in the range model.
        examineGroupExamineRangePojoList.stream().forEach(x->{
            examineGroupRangeDims.addAll(x.getDimMemberRangeMap().keySet());
            groupIds.add(x.getId());
        });
        // 设置组合
        this.getModel().setValue("mutigroup", groupIds.toArray());

        IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
        // 公式值设置的维度
        Set<String> formulaDims = new HashSet<>(16);

        formulaMembInfo.values().stream().forEach(x->x.getDynamicInfoCollection().getValues()
                .stream().forEach(infoObject -> formulaDims.add(infoObject.getValueByPropName("dimNum"))));

        // 设了范围的维度
        Set<String> examineRangeDims = examineDimensionExamineRangePojoList.stream().filter(
                examineRangePojo -> examineRangePojo.getExamineRangeMemberConditionList() != null
                        && !examineRangePojo.getExamineRangeMemberConditionList().isEmpty()).
                map(examineRangePojo -> examineRangePojo.getNumberString()).
                collect(Collectors.toSet());



        // 每个公式需要检查
        for (ExamineFormulaInfo examineFormulaInfo : formulaMembInfo.values()) {
            // 数据集维度
            Set<String> currDataSetDims = this.getAllDims(examineFormulaInfo.getDynamicInfoCollection().getDatasetId(), null)
                    .stream().map(x -> x.getNumber()).collect(Collectors.toSet());
            // 当前公式中，可能会属于别的公式的 包含的成员，但是范围没有设置。
            Set<String> currFormulaDimNums = examineFormulaInfo.getDynamicInfoCollection().getValues()
                    .stream().map(infoObject -> (String) infoObject.getValueByPropName("dimNum")).collect(Collectors.toSet());
            // Checks each dimension of this formula's dataset that the formula itself does not
            // set.
            for (String dimNum : currDataSetDims) {
                // 不属于当前公式
                if (!currFormulaDimNums.contains(dimNum)) {
                    // 包含在公式的所有维度
                    if (formulaDims.contains(dimNum)) {

                        // 未设置范围
                        if (!examineRangeDims.contains(dimNum) && !examineGroupRangeDims.contains(dimNum)) {
                            Dimension dimension = modelCacheHelper.getDimension(dimNum);
                            if (dimension == null) {
                                throw new KDBizException(ResManager.loadResFormat(
                                        "维度不存在:%1", "RuleManageQueryOp_6", "epm-eb-formplugin", new Object[]{dimNum}));
                            }
                            throw new KDBizException(ResManager.loadResFormat(
                                    "维度：【%1(%2)】 需在公式成员或检查范围中设置。", "EbExamineEditPlugin_34",
                                    "epm-eb-formplugin", new Object[]{dimension.getName(), dimension.getNumber()}));
                        }
                    }


                }
            }
            // Formulas without a dataset, such as template formulas with dataset id 0, skip the
            // non-preset dimension check.
            Set<String> noDefineDims = null;
            // 模板公式没有数据集
            if (examineFormulaInfo.getDynamicInfoCollection().getDatasetId()!=0){
                // 获取非预置维度，且不属于当前公式的维度
                noDefineDims = modelCacheHelper.getDimensionList(examineFormulaInfo.getDynamicInfoCollection().getDatasetId())
                        .stream().filter(x -> !(x.isPreset())).map(x -> x.getNumber()).collect(Collectors.toSet());
                for (String dimNum : noDefineDims) {
                    // 不属于当前公式
                    if (!currFormulaDimNums.contains(dimNum)) {

                        // A non-preset dimension of the dataset that the formula does not set must
                        // appear in the dimension range; the error names the formula's account and
                        // the missing dimension.
                        if (!examineRangeDims.contains(dimNum)) {
                            // 校验
                            Member member = modelCacheHelper
                                    .getMember(SysDimensionEnum.Account.getNumber(),
                                            examineFormulaInfo.getDynamicInfoCollection().getAccountId());
                            if (member == null) {
                                throw new KDBizException(ResManager.loadResFormat(
                                        "维度成员不存在:%1", "RuleManageQueryOp_7", "epm-eb-formplugin",
                                        new Object[]{examineFormulaInfo.getDynamicInfoCollection().getAccountId()}));
                            }
                            Dimension dimension = modelCacheHelper.getDimension(dimNum);
                            if (dimension == null) {
                                throw new KDBizException(
                                        ResManager.loadResFormat("维度不存在:%1", "RuleManageQueryOp_6", "epm-eb-formplugin",
                                                new Object[]{dimNum}));
                            }

                            throw new KDBizException(ResManager.loadResFormat(
                                    "科目【%1(%2)】对应的【%3(%4)】维度未指定成员取值，请检查设置",
                                    "EbExamineEditPlugin_36", "epm-eb-formplugin",
                                    new Object[]{member.getName(), member.getNumber(), dimension.getName(),
                                            dimension.getNumber()}));
                        }
                    }
                }
            }

        }

        // 非科目维度的时候 科目 维度范围必须设置
        if (!SysDimensionEnum.Account.getNumber().equals(this.getMainDimensionNumber())) {
            // When the main dimension is not Account, the Account range must hold at least one
            // member.
            ExamineRangePojo examineRangePojo = examineDimensionExamineRangePojoList.stream()
                    .filter(x-> SysDimensionEnum.Account.getNumber().equals(x.getNumberString()))
                    .findFirst().orElse(null);
            if (examineRangePojo == null || examineRangePojo.getExamineRangeMemberConditionList() == null
                    || examineRangePojo.getExamineRangeMemberConditionList().isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("勾稽维度非科目维度时，检查范围中科目维度成员必须设置。", "EbExamineEditPlugin_35", "epm-eb-formplugin", new Object[]{}));
            }
        }

        // Only ranges with members are stored, keyed by dimension number.
        Map<String, List<MemberCondition>> dimInfoMap = new HashMap<>(examineDimensionExamineRangePojoList.size());
        for (ExamineRangePojo dim : examineDimensionExamineRangePojoList) {
            String dimNum = dim.getNumberString();
            List<MemberCondition> memberConditionList = dim.getExamineRangeMemberConditionList();
            if (CollectionUtils.isNotEmpty(memberConditionList)) {
                dimInfoMap.put(dimNum, memberConditionList);
            }
        }
        return SerializationUtils.toJsonString(dimInfoMap);

    }

    /**
     * 校验公式的基本格式
     */
    private String checkFormulaFormat(String formulaStr) {
        // Returns null when the formula passes and the format message otherwise. Rejected: a
        // leading '+', a leading "--", any operator followed by '+', any operator followed by
        // "--", '=' followed by an operator or comparison sign, and '?' followed by '?' or a
        // digit. Example: "?+-?" passes, "?+--?" and "?=+?" fail. dealFormulaStr rejects blank
        // text earlier, so the first character exists.
        String errorInfo = null;
        char[] chars = formulaStr.toCharArray();
        int length = formulaStr.length();
        StringBuilder sb = new StringBuilder();
        // [+-*(/...]
        if (chars[0] == '+') {
            return errorInfo = ResManager.loadKDString("公式格式不正确，请仔细检查。", "EbExamineEditPlugin_22", "epm-eb-formplugin", new Object[0]);
        }
        if (chars[0] == '-' && length > 1 && chars[1] == '-') {
            return errorInfo = ResManager.loadKDString("公式格式不正确，请仔细检查。", "EbExamineEditPlugin_22", "epm-eb-formplugin", new Object[0]);
        }

        int operatorCount = 0;
        for (int j = 0; j < length; j++) {
            switch (chars[j]) {
                case '*':
                case '+':
                case '-':
                case '/':
                    // [++]  [-+] [*+] [/+]
                    if (j + 1 < length) {
                        if (chars[j + 1] == '+') {
                            return errorInfo = ResManager.loadKDString("公式格式不正确，请仔细检查。", "EbExamineEditPlugin_22", "epm-eb-formplugin", new Object[0]);
                        }
                    }
                    // [+--] [---] [*--] [/--]
                    if (j + 1 < length) {
                        if (chars[j + 1] == '-') {
                            if (j + 2 < length && chars[j + 2] == '-') {
                                return errorInfo =
                                        ResManager.loadKDString("公式格式不正确，请仔细检查。", "EbExamineEditPlugin_22", "epm-eb-formplugin", new Object[0]);
                            }

                        }
                    }
                    break;
                case '=':
                    List<Character> tempChars = Arrays.asList('+', '-', '*', '/', '>', '<', '=');
                    if (j + 1 < length && tempChars.contains(chars[j + 1])) {
                        return errorInfo = ResManager.loadKDString("公式格式不正确，请仔细检查。", "EbExamineEditPlugin_22", "epm-eb-formplugin", new Object[0]);
                    }
                    operatorCount++;
                    break;
                case '<':
                    operatorCount++;
                    // Two-character comparisons such as "<>", "<=" and ">=" are stepped over as
                    // one unit, so their second character is not checked again.
                    if (j + 1 < length && (chars[j + 1] == '>' || chars[j + 1] == '=')) {
                        sb.append(chars[j++]);
                    }
                    break;
                case '>':
                    operatorCount++;
                    if (j + 1 < length && chars[j + 1] == '=') {
                        sb.append(chars[j++]);
                    }
                    break;
                case '?':
                    if (j + 1 < length && (chars[j + 1] == markStr2 || (chars[j + 1] <= '9' && chars[j + 1] >= '0'))) {
                        return errorInfo = ResManager.loadKDString("公式格式不正确，请仔细检查。", "EbExamineEditPlugin_22", "epm-eb-formplugin", new Object[0]);
                    }
                    break;
                default:
                    break;
            }
            sb.append(chars[j]);
        }
        return errorInfo;
    }

    /**
     * 检查重名以及重复编码，返回错误信息，没有重名、重复编码时为空字符串
     */
    private String verifyNameAndNumber() {
        // Builds a message naming the name, the number or both when another rule of the same model
        // uses them; the record's own id is excluded, and an empty string means no clash.
        IDataModel dataModel = this.getModel();
        String name = (String) dataModel.getValue("name");
        String number = (String) dataModel.getValue("number");

        StringBuilder errorInfo = new StringBuilder();
        long modelId = this.getModelId();
        QFilter qModel = new QFilter("group.model", "=", modelId);
        QFilter qName = new QFilter("name", "=", name);
        QFilter qNumber = new QFilter("number", "=", number);
        Object id = dataModel.getValue("id");
        if (id != null) {
            qModel.and("id", "!=", id);
        }

        if (QueryServiceHelper.exists("eb_examine", new QFilter[]{qModel, qName})) {
            errorInfo.append(ResManager.loadKDString("“名称” ", "EbExamineEditPlugin_10", "epm-eb-formplugin", new Object[0]));
        }
        if (QueryServiceHelper.exists("eb_examine", new QFilter[]{qModel, qNumber})) {
            errorInfo.append(ResManager.loadKDString("“编码” ", "EbExamineEditPlugin_11", "epm-eb-formplugin", new Object[0]));
        }
        if (errorInfo.length() != 0) {
            errorInfo.append(ResManager.loadKDString("已存在。", "EbExamineEditPlugin_12", "epm-eb-formplugin", new Object[0]));
        }
        return errorInfo.toString();
    }

	// Scans for {"key"} tokens. A closed token becomes "$$pp$$" and its cached member, when known,
	// is appended to formulaMembs. When another {" starts before the token closes, the partial
	// text is copied back and scanning resumes at that brace; a token never closed is copied back
	// as it is.
	private String dealFormulaStr(String formulaStr, Map<String, ExamineFormulaInfo> formulaMembInfo,
			List<ExamineFormulaInfo> formulaMembs) {
		char[] formulaChar = formulaStr.toCharArray();
		char openBrace = '{';
		char openQuote = '"';
		char closeQuote = '"';
		char closeBrace = '}';
		StringBuilder newStr = new StringBuilder();
		StringBuilder memberKeyChar = new StringBuilder();
		int strLength = formulaStr.length();
		for (int i = 0; i < strLength; i++) {
			if (formulaChar[i] == openBrace && i + 1 < strLength && formulaChar[i + 1] == openQuote) {
				boolean matched = false;
				for (int j = i + 2; j < strLength; j++) {
					if (formulaChar[j] == closeQuote && j + 1 < strLength && formulaChar[j + 1] == closeBrace) {
						i = j + 1;
						matched = true;
						break;
					} else if (formulaChar[j] == openBrace && j + 1 < strLength && formulaChar[j + 1] == openQuote) {
						// Setting the index one short lets the outer loop's increment land on the
						// new opening brace.
						i = j - 1;
						break;
					} else {
						memberKeyChar.append(formulaChar[j]);
					}
				}
				if (formulaMembInfo.get(memberKeyChar.toString()) != null) {
					formulaMembs.add(formulaMembInfo.get(memberKeyChar.toString()));
				}
				if (matched) {
					newStr.append("$$pp$$");
				} else {
					newStr.append(openBrace);
					newStr.append(openQuote);
					newStr.append(memberKeyChar);
				}
				memberKeyChar.setLength(0);
			} else {
				newStr.append(formulaChar[i]);
			}
		}
		// An empty formula is refused.
		if (StringUtils.isBlank(newStr.toString())) {
			throw new KDBizException(ResManager.loadKDString("请先编辑公式", "EbExamineEditPlugin_3", "epm-eb-formplugin"));
		}
		// 公式检验
		String finalStr = newStr.toString().replaceAll("\\$\\$pp\\$\\$", "")// 公式成员
				.replaceAll("'([^'])*'", "")// 单引号内字符串
				.replaceAll("[\\+\\-\\*\\/\\(\\)\\.=><0-9]", "")// 运算符、括号、比较符和数字
				.replaceAll("@NOTNULL", "").replaceAll("IF", "").replaceAll("OR", "").replaceAll("AND", "")
				.replaceAll(",", "").trim();
		
		if (!finalStr.equals("")) {
			throw new KDBizException(ResManager.loadResFormat("公式存在无效字符：%1", "EbExamineEditPlugin_4",
					"epm-eb-formplugin", finalStr));
		}
		return newStr.toString();
	}
	
	// Returns the cached range collection or, when nothing is cached, a new empty one with the id,
	// number, lowNumber, name and members fields.
	private DynamicInfoCollection getDimRangeInfo() {
		DynamicInfoCollection dimInfo = null;
		String dimCacheStr = getPageCache().get("dimrange_cache");
		if (dimCacheStr != null) {
			dimInfo = (DynamicInfoCollection) SerializationUtils.deSerializeFromBase64(dimCacheStr);
		}
		if (dimInfo == null) {
			dimInfo = new DynamicInfoCollection(ResManager.loadKDString("适用范围", "EbExamineEditPlugin_21", "epm-eb-formplugin"), new String[] { "id", "number", "lowNumber","name", "members" });
		}
		return dimInfo;
	}
	
	// Passing null removes the cache entry.
	private void updateDimRangeCache(DynamicInfoCollection dimInfo) {
		if (dimInfo != null) {
			this.getPageCache().put("dimrange_cache", SerializationUtils.serializeToBase64(dimInfo));
		} else {
			this.getPageCache().remove("dimrange_cache");
		}
	}

	// Adds click listeners for the keys "dimtext0" to "dimtextN-1", matching the showKey values
	// that initDBStrToInfoModel assigns.
	private void addDimClickListener() {
		DynamicInfoCollection dimInfo = getDimRangeInfo();
		if (dimInfo != null && !dimInfo.isEmpty()) {
			int dimCount = dimInfo.getValues().size();
			String[] dimKeys = new String[dimCount];
			for (int i = 0; i < dimCount; i++) {
				dimKeys[i] = "dimtext" + i;
			}
			addClickListeners(dimKeys);
		}
	}

	// Routes clicks: the before and next buttons step through the search hits of their tree, and a
	// generated dimension field opens its member F7 with the current choice preselected and the
	// field key as callback id.
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		if(key.equals("searchbefore")) {
			TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), new TreeSearchUtil.TreeSearchParam("treeviewap", "treeviewapCacheKey", "treeviewapList", "treeviewapFocus", "treeviewapOldNodeCache", TreeSearchUtil.SearchBtnStatus.LEFT));
		}else if(key.equals("searchnext")) {
			TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), new TreeSearchUtil.TreeSearchParam("treeviewap", "treeviewapCacheKey", "treeviewapList", "treeviewapFocus", "treeviewapOldNodeCache", TreeSearchUtil.SearchBtnStatus.RIGHT));
		}else if(key.equals("searchbefore1")) {
			TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), new TreeSearchUtil.TreeSearchParam("treeviewap1", "treeviewapCacheKey1", "treeviewapList1", "treeviewapFocus1", "treeviewapOldNodeCache1", TreeSearchUtil.SearchBtnStatus.LEFT));
		}else if(key.equals("searchnext1")) {
			TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), new TreeSearchUtil.TreeSearchParam("treeviewap1", "treeviewapCacheKey1", "treeviewapList1", "treeviewapFocus1", "treeviewapOldNodeCache1", TreeSearchUtil.SearchBtnStatus.RIGHT));
		}else if(key.equals("searchbefore2")) {
			TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), new TreeSearchUtil.TreeSearchParam("treeviewap2", "treeviewapCacheKey2", "treeviewapList2", "treeviewapFocus2", "treeviewapOldNodeCache2", TreeSearchUtil.SearchBtnStatus.LEFT));
		}else if(key.equals("searchnext2")) {
			TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), new TreeSearchUtil.TreeSearchParam("treeviewap2", "treeviewapCacheKey2", "treeviewapList2", "treeviewapFocus2", "treeviewapOldNodeCache2", TreeSearchUtil.SearchBtnStatus.RIGHT));
		} else if (isCustomItem(key)) {
			// Loads the business-model dimensions if no earlier call on this instance has.
			if(bizAllDims == null) {
				IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
				bizAllDims = modelCacheHelper.getDimensionListByBusModel(getBizModelId());
			}
			//维度
			String dimKey = getCurrentDimNumber(key);
			Set<Long> selectIds = Sets.newLinkedHashSet();
			String _oldValueStr = this.getPageCache().get(key);
			// The field's cached JSON list supplies the ids to preselect; text that cannot be
			// parsed opens the F7 with nothing preselected.
			if (kd.bos.util.StringUtils.isNotEmpty(_oldValueStr)) {
				try {
					List<Map<String, Object>> _list = SerializationUtils.fromJsonString(_oldValueStr, List.class);
					if (_list != null && !_list.isEmpty()) {
						for (Map<String, Object> _entry : _list) {
							selectIds.add(IDUtils.toLong(_entry.get("id")));
						}
					}
				} catch (Exception e2) {
					// 缓存值无法解析时不回显已选成员
				}
			}
			
			openSingleViewpointF7(getModelId(), dimKey, selectIds, new CloseCallBack(this, key));
			
		}
	}
	
	
	// Opens a single-select member F7 for the dimension, or does nothing when the model id or the
	// callback is missing. Variables are offered, Account roots cannot be picked, permission is
	// not checked, and full rows come back as a DynamicObjectCollection, the type closedCallBack
	// expects for generated fields.
	public void openSingleViewpointF7(Long modelid, String dimKey, Set<Long> oldValues, CloseCallBack closeCallBack) {
		if(modelid == null || closeCallBack == null) {
			return;
		}
		Long businessModelId = getBizModelId();
		
		MemberF7Parameter f7Param = NewF7Utils.singleF7(modelid, NewF7Utils.getDimension(modelid, dimKey));
		f7Param.setShowVariable(true);
		f7Param.setHideDecompose(false);
		if (IDUtils.isNotNull(businessModelId)) {
			f7Param.setBusModelId(businessModelId);
		}
		if ("Account".equals(dimKey)) {
			f7Param.setCanSelectRoot(false);
		}
		f7Param.setSelectIds(oldValues);
		f7Param.setReturnClassName(DynamicObjectCollection.class.getName());
		f7Param.setReturnAllData(true);
		f7Param.setVerifyPermission(false);
		f7Param.setCutTree(false);
		NewF7Utils.openF7(getView(), f7Param, closeCallBack);
	}
	
	// Reads the business model id from the page cache, or on first use from the custom parameter,
	// which is then cached as a string.
	private Long getBizModelId() {
		String bizModel = this.getPageCache().get("businessmodel");
		if(bizModel == null || bizModel.isEmpty()) {
			Long bizModelId = (Long) getView().getFormShowParameter().getCustomParam("businessmodel");
			this.getPageCache().put("businessmodel", String.valueOf(bizModelId));
			return bizModelId;
		}else {
			return Long.parseLong(bizModel);
		}
	}
	

	// Opens the member picker for one range dimension under the "clickExamineRange" callback. The
	// dimension number is cached for clickExamineRangeCallBack; Metric uses a single-select leaf
	// F7, Entity a range F7 with properties, and other dimensions a range F7 without views.
	@SuppressWarnings("unchecked")
	private void showMulTiF7(String key,String number,long rootid, ExamineRangePojo examineRangePojo) {
		long modelId = getModelId();
		this.getPageCache().put("KEY_MODEL_ID", modelId + "");
		CloseCallBack closeCallBack = new CloseCallBack(this, key);
		List<QFilter> qFilters = Collections.singletonList(new QFilter("model", "=", modelId));
		long bizModelId = (Long) getView().getFormShowParameter().getCustomParam("businessmodel");
		DynamicObject bizModel = BusinessDataServiceHelper.loadSingle(bizModelId, "eb_businessmodel");
		// InternalCompany members are picked through the Entity view of the business model.
		String tempNumber = SysDimensionEnum.InternalCompany.getNumber().equalsIgnoreCase(number)? SysDimensionEnum.Entity.getNumber(): number;
		List<Long> views = bizModel.getDynamicObjectCollection("viewentry").stream().filter(p -> tempNumber.equalsIgnoreCase(p.getDynamicObject("dimension").getString("number"))).map(p -> p.getLong("view_id")).collect(Collectors.toList());
		Set<Long> ids = null;
		List<MemberCondition> membersRange;
		// Without a range item the current conditions are read from the page cache; the
		// intercompany dimension is cached under its number, other dimensions under the key.
		if(examineRangePojo == null){
			String cacheKey = number.equals(DimTypesEnum.INTERCOMPANY.getNumber()) ? number : key;
			List<Map<String, String>> membColl = SerializationUtils.fromJsonString(this.getPageCache().get(cacheKey), List.class);
			membersRange = new ArrayList<>(membColl.size());
			for (Map<String, String> map : membColl) {
				MemberCondition memberCondition = new MemberCondition(map.get("number"), map.get("name"), "", map.get("scope"));
				if(TemplateVarCommonUtil.checkIsVar(map.get("number"), number)){
					memberCondition.setVariable(true);
				}
				membersRange.add(memberCondition);
			}
		}else{
			membersRange = examineRangePojo.getExamineRangeMemberConditionList();
			if(membersRange!=null){
				// With a range item, the current member ids become the preselection.
				ids = membersRange.stream().map(x->Long.valueOf(x.getId())).collect(Collectors.toSet());
			}
		}
		if (CollectionUtils.isNotEmpty(membersRange)) {
			for (MemberCondition memberCondition : membersRange) {
				// Ids are blanked only after the preselection was collected above.
				memberCondition.setId("");
			}

		}
		// The first view entry of the dimension, or 0 when the business model has none.
		Long viewid = 0L;
		if (views != null && views.size() > 0) {
			viewid = views.get(0);
		}
		this.getPageCache().put("dimNumber", number);
		if (SysDimensionEnum.Metric.getNumber().equals(number)) {
			MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, SysDimensionEnum.Metric.getNumber()), ListSelectedRow.class.getName());
			f7Param.setBusModelId(bizModel.getLong("id"));
			f7Param.setOnlySelLeaf(true);
			//排除文本、日期、枚举类型
			List<String> notNumber = Arrays.asList(MetricDataTypeEnum.TEXT.getIndex(),
                    MetricDataTypeEnum.DATE.getIndex(), MetricDataTypeEnum.ENUM.getIndex());
			f7Param.addCustomFilter(new QFilter("datatype", "not in", notNumber) );
			if (ids != null && !ids.isEmpty()) {
				f7Param.setSelectIds(ids);
			}
			NewF7Utils.openF7(getView(), f7Param, closeCallBack);
		} else if (SysDimensionEnum.Entity.getNumber().equals(number)) {
			RangeF7Param param = new RangeF7Param();
			param.setBizModelId(bizModelId);
			param.setCloseCallBack(closeCallBack);
			param.setqFilters(qFilters);
			param.setSign(number);
			param.setOpenProperty(true);
			param.setQueryDecompose(true);
			param.setNeedPermCheck(true);
			param.setIsNeedVar("isNeedVar");
			param.setCon_list(membersRange);
			FormShowParameter formShowParameter = new FormShowParameter();
			param.setShowParameter(formShowParameter);
			CustomF7utils.openCustomF7Range(getModelId(), SysDimensionEnum.Entity.getNumber(), viewid, this.getView(), param);
		} else {
			RangeF7Param param = new RangeF7Param();
			param.setEnableView(false);
			param.setCloseCallBack(closeCallBack);
			param.setNeedPermCheck(true);
			param.setBizModelId(bizModelId);
			param.setCon_list(membersRange);
			param.setIsNeedVar("isNeedVar");
			CustomF7utils.openCustomF7Range(getModelId(), number, viewid, getView(), param);
		}
	}

	// Returns true once the record is found enabled; it is then switched to VIEW status, the save
	// and edit buttons are hidden and the answer is cached as "true". While the record is not
	// enabled nothing is cached, so the query runs on every call.
	private boolean isViewStatus() {
		String status = this.getPageCache().get("isViewStatus");
		if (StringUtils.isEmpty(status)) {
			BaseShowParameter formShow = (BaseShowParameter) this.getView().getFormShowParameter();
			QFilter qf = new QFilter("status", "=", true)
					.and(new QFilter("id", "=", ConvertUtils.toLong(formShow.getPkId())));
			boolean forbiddenStatus = QueryServiceHelper.exists("eb_examine", qf.toArray());
			if (forbiddenStatus) {
				formShow.setStatus(OperationStatus.VIEW);
				this.getView().setVisible(false, "barsave","baraddnew","formuladimedit", "bardimedit");
				this.getPageCache().put("isViewStatus", "true");
				return true;
			}
		}else if ("true".equals(status)) {
			return true;
		}
		return false;
	}

	// Prepares an existing record: defaults "mutigroup" to the main group, builds the trees, the
	// dimension fields and the template tab, selects the stored main dimension, turns the stored
	// range and formula into cached objects, and redraws the range view.
	@Override
	public void afterLoadData(EventObject e) {
		String gropId = this.getModel().getDataEntity().getString("group.id");
		DynamicObjectCollection mutigroup = this.getModel().getDataEntity().getDynamicObjectCollection("mutigroup");
		if(mutigroup==null || mutigroup.isEmpty()){
			this.getModel().setValue("mutigroup",new Object[]{gropId});
		}
		// Cached so a new record started from this page inherits the group in afterCreateNewData.
		this.getPageCache().put("groupId", gropId);
		long modelId = getModelId();
		initTree(modelId,null);
		this.buildDimList();
		this.initDimMemberTree();
		this.initTemplate();
		// The main dimension comes from the loaded model value, so the member tree above already
		// shows the stored dimension.
		Dimension dimension = getIModelCacheHelper().getDimension(getMainDimensionNumber());
		this.initDimList(dimension.getId(), modelId);
		this.initDBStrToInfoModel();
		this.initPublicDimensionList();
		FormShowParameter formShow = this.getView().getFormShowParameter();
		formShow.getStatus();
		getModel().setDataChanged(false);
		this.cacheUserdefinedDims();
		this.updateFailoverVal(getModel().getValue("failoverway"));
		initDimRange();
	}

	// Rebuilds the range model for drawing from the saved "rangediminfo" JSON and the groups in
	// "mutigroup"; dimensions are looked up by number to fill id and name.
	private void initDimRange() {
		ExamineModelPojo examineModelPojo = new ExamineModelPojo();
		examineModelPojo.setRemarkColor((String) this.getModel().getValue("remarkcolor"));
		DynamicObjectCollection rows = (DynamicObjectCollection) this.getModel().getValue("mutigroup");
		Set<Long> ids = rows.stream().map(x->x.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
		examineModelPojo.setExamineGroupExamineRangePojoList(ExamineServiceImpl.getInstance().listExamineGroupByIds(getModelId(), ids));
		String rangediminfo = (String) this.getModel().getValue("rangediminfo");
		Map<String, List<MemberCondition>> parseDimRangeMap = kd.epm.eb.common.utils.ObjectSerialUtil.parseObject(rangediminfo, new TypeReference<Map<String,List<MemberCondition>>>() {
		}, new Feature[0]);
		List<ExamineRangePojo> examineDimensionExamineRangePojoList = new ArrayList<>(parseDimRangeMap.size());
		examineModelPojo.setExamineDimensionExamineRangePojoList(examineDimensionExamineRangePojoList);
		IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
		for (Map.Entry<String, List<MemberCondition>> entry : parseDimRangeMap.entrySet()) {
			ExamineRangePojo examineRangePojo = new ExamineRangePojo();
			examineDimensionExamineRangePojoList.add(examineRangePojo);
			Dimension dimension = modelCacheHelper.getDimension(entry.getKey());
			if(dimension==null){
				continue;
			}
			examineRangePojo.setIdString(dimension.getId().toString());
			examineRangePojo.setNameString(dimension.getName());
			examineRangePojo.setNumberString(dimension.getNumber());
			examineRangePojo.setExamineRangeMemberConditionList(parseDimRangeMap.get(dimension.getNumber()));
		}
		invokeCustom(examineModelPojo, this.getView());
	}

    // Turns the saved range JSON into the cached range collection, one entry per dimension with a
    // showKey "dimtextN", filling member names and ids from the model or from period variables,
    // and then parses the saved formula into cached members.
    private void initDBStrToInfoModel() {
        IDataModel dataModel = this.getModel();
        String dimRangeStr = (String) dataModel.getValue("rangediminfo");
        String formulaStr = (String) dataModel.getValue("formula");
        if (!StringUtils.isBlank(dimRangeStr)) {
            DynamicInfoCollection dimInfo = new DynamicInfoCollection(ResManager.loadKDString("适用范围", "EbExamineEditPlugin_21", "epm-eb-formplugin",
                    new Object[0]), new String[]{"id", "number", "lowNumber", "name", "showCtrlKey", "members"});
            Map<String, List<MemberCondition>> dimMembNumMap = kd.epm.eb.common.utils.ObjectSerialUtil.parseObject(dimRangeStr, new TypeReference<Map<String, List<MemberCondition>>>() {
            }, new Feature[0]);
            DynamicInfoCollection dimMembInfos = null;
            int count = 0;
            List<MemberCondition> membList = null;
            for (Map.Entry<String, List<MemberCondition>> entry : dimMembNumMap.entrySet()) {
                String dimNum = entry.getKey();
                membList = entry.getValue();
                dimMembInfos = new DynamicInfoCollection(ResManager.loadKDString("维度成员信息", "EbExamineEditPlugin_16", "epm-eb-formplugin",
                        new Object[0]), new String[]{"id", "number", "name", "pid", "scope"});
                String showKey = "dimtext" + count++;
                for (MemberCondition memb : membList) {
                    dimMembInfos.addInfo(new Object[]{memb.getId(), memb.getNumber(), memb.getName(), "", memb.getRange()});
                }
                dimInfo.addInfo(new Object[]{null, dimNum, dimNum.toLowerCase(), null, showKey, dimMembInfos});
            }
            Map<String, DynamicInfoCollection> dimMembFullInfo = ExamineServiceHelper.qureyDimMembInfoByMemberCondition(dimMembNumMap, this.getModelId());
            for (DynamicInfoCollection.InfoObject dim : dimInfo.getValues()) {
                String dimNum = (String) dim.getValueByPropName("number");
                DynamicInfoCollection membFullInfo = dimMembFullInfo.get(dimNum);
                DynamicInfoCollection membersInfo = (DynamicInfoCollection) dim.getValueByPropName("members");
                DynamicInfoCollection.InfoObject fullMemb = null;
                for (DynamicInfoCollection.InfoObject memb : membersInfo.getValues()) {
                    String membNum = (String) memb.getValueByPropName("number");
                    // Variables are resolved through eb_periodvariable instead of the member
                    // cache.
                    if (TemplateVarCommonUtil.checkIsVar(membNum, dimNum)) {
                        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("eb_periodvariable",
                                "id,name",
                                new QFilter("model", "=", this.getModelId()).and("number", "=", membNum).toArray());
                        memb.setValueByPropName("name", dynamicObject.getString("name"));
                        memb.setValueByPropName("id", dynamicObject.getString("id"));
                        continue;
                    }
                    fullMemb = membFullInfo.getInfoByOneProp("number", membNum);
                    memb.setValueByPropName("name", fullMemb.getValueByPropName("name"));
                    memb.setValueByPropName("id", fullMemb.getValueByPropName("id"));
                }
            }
            // 缓存适用范围
            updateDimRangeCache(dimInfo);
        }
        // 将公式字符串转为对象缓存列表才显示
        this.newChangeFormulaStr2Map(formulaStr);
    }

    /**
     * 解析公式字符串，缓存公式信息并重建公式文本控件
     */
    private void newChangeFormulaStr2Map(String formulaStr) {
        // 获取公式中的维度和成员
        List<String> membInfoStrList = new ArrayList<String>(10);
        // Reads a stored formula back into editor tokens. The helpers split out the member
        // strings, build one ExamineFormulaInfo per member in order, and load member names and
        // ids. Each '#' begins a member: it receives a unique key, its labelled token
        // {"key","label"} goes into the editor text, and the marker after it is skipped until a
        // 'K'.
        formulaStr = ExamineServiceHelper.findMembInfoStr(membInfoStrList, formulaStr);
        // 整理每一条公式信息
        List<ExamineFormulaInfo> examineFormulaInfos = new ArrayList<ExamineFormulaInfo>(10);
        Map<String, Set<String>> dimMapMembNums = ExamineServiceHelper.mapDimMembNums(examineFormulaInfos, membInfoStrList);
        // 获取模板id与名称的对应关系
        Map<Long, String> templateInfoMap = ExamineServiceImpl.getInstance().getTemplateInfoMap(this.getModelId());
        // 整理维度和成员号之后，获取成员的信息
        Map<String, DynamicInfoCollection> dimMembFullInfo = ExamineServiceHelper.qureyDimMembInfo(dimMapMembNums, this.getModelId());
        // 将公式信息列表解析为标签列表
        char[] newChars = formulaStr.toCharArray();
        int count = 0;
        String showKey = null;
        ExamineFormulaInfo formMember = null;
        Map<String, ExamineFormulaInfo> memberMap = new LinkedHashMap<>();
        StringBuilder showVal = new StringBuilder();
        DynamicInfoCollection.InfoObject dimMembInfo = null;
        StringBuilder sb = new StringBuilder();
        Boolean isParam = true; // 是否处于普通文本中
        for (int i = 0; i < formulaStr.length(); i++) {
            if (newChars[i] == '#') {
                isParam = false;
                // Members are consumed in the same order the helpers found them, so the count of
                // '#' markers must equal the list size.
                formMember = examineFormulaInfos.get(count++);
                // 生成唯一的标签key
                showKey = "formult" + System.currentTimeMillis() + count;
                memberMap.put(showKey, formMember);
                if (formMember.getTemplateId() != null) {
                    String templateName = templateInfoMap.get(formMember.getTemplateId());
                    formMember.setTemplateName(templateName);
                    showVal.append(templateName).append('|');
                }
                // 读取各个维度的成员实际名称
                for (DynamicInfoCollection.InfoObject memb : formMember.getDynamicInfoCollection()
                        .getValues()) {
                    String dimN = (String) memb.getValueByPropName("dimNum");
                    if ("dataset".equalsIgnoreCase(dimN)) {
                        continue;
                    }
                    String membN = (String) memb.getValueByPropName("number");
                    dimMembInfo = dimMembFullInfo.get(dimN)
                            .getInfoByOneProp("number", membN);
                    String name = (String) dimMembInfo.getValueByPropName("name");
                    String id = (String) dimMembInfo.getValueByPropName("id");
                    memb.setValueByPropName("name", name);
                    memb.setValueByPropName("id", id);
                    // The label shows the template name if any, then the main dimension name and
                    // the member name, each followed by '|'.
                    if (dimN.equals(getMainDimensionNumber())) {
                        // 显示业务对象
                        Dimension dimension = this.getIModelCacheHelper().getDimension(dimN);
                        showVal.append(dimension.getName());
                        showVal.append('|');
                        showVal.append(name);
                        showVal.append('|');
                    }
                }
                sb.append("{\"").append(showKey).append("\",\"").append(showVal.substring(0, showVal.length() - 1)).append("\"}");
                showVal.setLength(0);
                // 跳过标记后的字符
                i = i + 4;
                continue;
            }
            if (!isParam && newChars[i] == 'K') {
                isParam = true;
                continue;
            }
            if (isParam) {
                sb.append(newChars[i]);
                continue;
            } else {
                i++;
            }
        }
        // For formulas with an Account member, the account tree query supplies the account id and
        // its dataset id.
        if(dimMembFullInfo.get("Account") != null){
            QFilter qf = new QFilter("id", "in", Convert.toLongArray(dimMembFullInfo.get("Account").getAllValOfOneProp("id")));
            DynamicObjectCollection accounts = QueryServiceHelper.query("epm_accountmembertree", "id,dataset.id",qf.toArray());

            for(ExamineFormulaInfo val : memberMap.values()){
                for(DynamicObject account : accounts){
                    long accountId = account.getLong("id");
                    Object valOfOnePropByAnotherProp = val.getDynamicInfoCollection().getValOfOnePropByAnotherProp("id", "dimNum", "Account");
                    Long currAccountId = valOfOnePropByAnotherProp == null ? 0L : Long.parseLong(valOfOnePropByAnotherProp.toString());
                    if(accountId == currAccountId){
                        val.getDynamicInfoCollection().setAccountId(accountId);
                        val.getDynamicInfoCollection().setDatasetId(account.getLong("dataset.id"));
                        break;
                    }
                }
            }
        }
        updataFormulaInfoCache(memberMap);
        CustomControl control = (CustomControl) this.getControl("examineformultext");
        JSONObject data = new JSONObject();
        data.put("operate", "rebuildText");
        data.put("data", sb.toString());
        // In view status the editor is told to stay read-only.
        if (isViewStatus()) {
            data.put("isView", "true");
        }
        control.setData(data);
    }

    // Dispatches events raised by the HTML area and the editor. The event name selects the action;
    // the arguments are JSON, Base64 JSON or plain text depending on the action.
    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        String actionName = e.getEventName();
        String key = e.getEventArgs();
        e.getEventArgs();
        switch (actionName) {
            case "clickExamineRangePojo":
                JsonNode jsonNode = JsonUtils.readTree(e.getEventArgs());
                // Decodes the Base64 range item built by invokeCustom and opens the member picker
                // for its dimension.
                ExamineRangePojo examineRangePojo = JsonUtils.readValue(StrUtils.getBase64unEncodeString(jsonNode.get(FrontUtils.getNameString(ExamineRangePojo.class)).textValue()), ExamineRangePojo.class);
                this.showMulTiF7("clickExamineRange", examineRangePojo.getNumberString(), 0L, examineRangePojo);
                break;
            case "clickExamineGroup":
                JsonNode examineGroupJson = JsonUtils.readTree(e.getEventArgs());
                ExamineGroup examineGroup = JsonUtils.readValue(StrUtils.getBase64unEncodeString(examineGroupJson.get(FrontUtils.getNameString(ExamineGroup.class)).textValue()), ExamineGroup.class);
                this.showExamineGroupEditF7(examineGroup);
                break;
            // Marks which formula is being edited and shows its dimension fields;
            // handleDimMemberChange uses the cached key to update that formula.
            case "membEdit":
                JSONObject param = JSONObject.parseObject(e.getEventArgs());
                String currentMemberKey = param.getString("currentKey");
                this.getPageCache().put("currentmemberkey", currentMemberKey);
                this.showFormulaDim(this.getFormulaInfo().get(currentMemberKey));
                // 查看状态下禁用公式范围面板
                if (this.isViewStatus()) {
                    this.getView().setEnable(Boolean.FALSE, new String[]{"flexpanelap13"});
                }
                Tab tab = this.getView().getControl("tabap2");
                String tab2ActivityKey = this.getPageCache().get("tab2_activity_key");
                if ("formlascope".equals(tab2ActivityKey)) {
                    tab.selectTab("formlascope");
                }
                tab.activeTab("formlascope");
                break;
            // Newlines, control characters and spaces are stripped before the save pipeline runs,
            // so "A = B" is handled as "A=B".
            case "getNewText":
                String newFormulaStr = String.valueOf(e.getEventArgs());
                newFormulaStr = newFormulaStr.replaceAll("\n", "").replaceAll("\\p{C}", "").replaceAll(" ", "");
                dealNewTextCommand(newFormulaStr);
                break;
            // Drops cached members whose key no longer appears in the editor text.
            case "refreshCache":
                String formulaStr = String.valueOf(e.getEventArgs());
                formulaStr = formulaStr.replaceAll("\n", "").replaceAll("\\p{C}", "").replaceAll(" ", "");
                updateFormulaCacheFromHtml(formulaStr);
                break;
            // Removes one member from a range dimension by id and redraws; the change is flagged
            // for the close check.
            case "delMember":
                JsonNode jsonNode1 = JsonUtils.readTree(e.getEventArgs());
                String dimNumber = jsonNode1.get("dimNumber").textValue();
                String memberId = jsonNode1.get("memberId").textValue();
                String json = this.getPageCache().get("examineModelPojo");
                ExamineModelPojo examineModelPojo = JsonUtils.readValue(json, ExamineModelPojo.class);
                List<ExamineRangePojo> examineDimensionExamineRangePojoList = examineModelPojo.getExamineDimensionExamineRangePojoList();
                for (ExamineRangePojo examineRangePojo1 : examineDimensionExamineRangePojoList) {
                    if (examineRangePojo1.getNumberString().equals(dimNumber)) {
                        List<MemberCondition> examineRangeMemberConditionList = examineRangePojo1.getExamineRangeMemberConditionList();
                        examineRangeMemberConditionList = examineRangeMemberConditionList.stream().filter(x -> !x.getId().equals(memberId)).collect(Collectors.toList());
                        examineRangePojo1.setExamineRangeMemberConditionList(examineRangeMemberConditionList);
                    }
                }
                this.invokeCustom(examineModelPojo, this.getView());
                this.getPageCache().put("datachange", "true");
                break;
            // Removes one group by id and redraws.
            case "delExamineGroup":
                JsonNode examineGroupJsonNode = JsonUtils.readTree(e.getEventArgs());
                String id = examineGroupJsonNode.get("id").textValue();
                String delExamineGroupjson = this.getPageCache().get("examineModelPojo");
                ExamineModelPojo delExamineGroupModelPojo = JsonUtils.readValue(delExamineGroupjson, ExamineModelPojo.class);
                Set<ExamineGroup> examineGroups = delExamineGroupModelPojo.getExamineGroupExamineRangePojoList().stream().filter(x -> !x.getId().toString().equals(id)).collect(Collectors.toSet());
                delExamineGroupModelPojo.setExamineGroupExamineRangePojoList(examineGroups);
                this.invokeCustom(delExamineGroupModelPojo, this.getView());
                this.getPageCache().put("datachange", "true");
                break;
            // Lists the business-model dimensions that are not the main dimension and not used by
            // any range or group, and adds the chosen ones in addDimensionCallBack.
            case "addDimension":
                ListShowParameter showParameter = ShowFormHelper.createShowListForm("epm_dimension", true);
                QFBuilder qfBuilder = new QFBuilder("model", "=", this.getModelId());
                // 业务模型下的维度
                Set<String> addDims = this.getAllDims(null, this.getBizModelId()).stream().map(x -> x.getNumber()).collect(Collectors.toSet());
                // 去掉主维度
                Object maindimension = this.getModel().getValue("maindimension");
                // The combo value "id-number" is split to remove the main dimension by number.
                if (maindimension != null) {
                    String[] s = maindimension.toString().split("-");
                    if (s != null && s.length > 1) {
                        addDims.remove(s[1]);
                    }
                }

                String json1 = this.getPageCache().get("examineModelPojo");
                ExamineModelPojo examineModelPojo1 = JsonUtils.readValue(json1, ExamineModelPojo.class);
                List<ExamineRangePojo> examineDimensionExamineRangePojoList1 = examineModelPojo1.getExamineDimensionExamineRangePojoList();

                if (examineDimensionExamineRangePojoList1 != null && !examineDimensionExamineRangePojoList1.isEmpty()) {
                    addDims.removeAll(examineDimensionExamineRangePojoList1.stream().map(x -> x.getNumberString()).collect(Collectors.toSet()));
                }

                Set<ExamineGroup> examineGroups1 = examineModelPojo1.getExamineGroupExamineRangePojoList();
                if (examineGroups1 != null && !examineGroups1.isEmpty()) {
                    for (ExamineGroup examineGroup1 : examineGroups1) {
                        if (examineGroup1.getDimMemberRangeMap() != null) {
                            addDims.removeAll(examineGroup1.getDimMemberRangeMap().keySet());
                        }
                    }
                }

                qfBuilder.add(new QFilter("number", "in", addDims));
                showParameter.setCloseCallBack(new CloseCallBack(this, "addDimension"));
                showParameter.getListFilterParameter().getQFilters().addAll(qfBuilder.toList());
                this.getView().showForm(showParameter);
                break;
            // Removes a range dimension by number and redraws; Metric and Account have no delete
            // icon.
            case "delDimension":
                JsonNode jsonNode2 = JsonUtils.readTree(e.getEventArgs());
                String dimNumber1 = jsonNode2.get("dimNumber").textValue();
                String json2 = this.getPageCache().get("examineModelPojo");
                ExamineModelPojo examineModelPojo2 = JsonUtils.readValue(json2, ExamineModelPojo.class);
                List<ExamineRangePojo> examineDimensionExamineRangePojoList2 = examineModelPojo2.getExamineDimensionExamineRangePojoList();
                examineDimensionExamineRangePojoList2 = examineDimensionExamineRangePojoList2.stream().filter(x -> !x.getNumberString().equals(dimNumber1)).collect(Collectors.toList());
                examineModelPojo2.setExamineDimensionExamineRangePojoList(examineDimensionExamineRangePojoList2);
                this.invokeCustom(examineModelPojo2, this.getView());
                this.getPageCache().put("datachange", "true");
                break;
            case "closeTab":
                this.closeTabs(Collections.singleton(key));
                break;
            // The argument is a JSON list of objects; only entries holding an "id" are closed.
            case "closeTabs":
                Set<String> keys = new HashSet<>(16);
                Object keys_obj = JSONUtils.parse(key, Object.class);
                if (keys_obj instanceof List) {
                    List key_list = (List) keys_obj;
                    Object id_obj;
                    for (Object item : key_list) {
                        if (item instanceof Map && null != (id_obj = ((Map) item).get("id"))) {
                            keys.add(String.valueOf(id_obj));
                            continue;
                        }
                    }
                }
                if (keys.size() > 0) {
                    this.closeTabs(keys);
                }
                break;
            case "addExamineGroup":
                this.showExamineGroupListF7();
                break;
            case "f(x)":
            default:
                break;
        }
    }

    /**
     * 显示公式所需维度钩子
     */
    private void showFormulaDim(ExamineFormulaInfo examineFormulaInfo) {

        // Shows the dimension fields for the formula being edited: fields of the formula's dataset
        // become visible, the others hidden, and each field is refilled from the formula's
        // members. notChange is set first so these writes do not reach handleDimMemberChange.
        if (examineFormulaInfo == null) {
            return;
        }

        long datasetId = examineFormulaInfo.getDynamicInfoCollection().getDatasetId();
        //过滤出当前数据集的维度
        Set<String> dataSetDims = this.getAllDims(datasetId, null).stream().map(x -> x.getNumber()).collect(Collectors.toSet());

        if (bizAllDims == null) {
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
            bizAllDims = modelCacheHelper.getDimensionListByBusModel(this.getBizModelId());
        }

        this.getView().setVisible(true, new String[]{"flexpanelap811"});
        notChange = true;
        for (Dimension dimension : bizAllDims) {
            String controlKey = getControlKey(dimension);
            // 清空原有选择
            this.getModel().setValue(controlKey, (Object) null);
            if (dataSetDims.contains(dimension.getNumber())) {
                this.getView().setVisible(true, new String[]{controlKey});
            } else {
                this.getView().setVisible(false, new String[]{controlKey});
            }
            if (examineFormulaInfo != null && examineFormulaInfo.getDynamicInfoCollection() != null && !examineFormulaInfo.getDynamicInfoCollection().isEmpty()) {
                List<Map<String, Object>> list = new ArrayList<>(examineFormulaInfo.getDynamicInfoCollection().getValues().size());
                StringBuilder sb = new StringBuilder();
                for (DynamicInfoCollection.InfoObject infoObject : examineFormulaInfo.getDynamicInfoCollection().getValues()) {
                    if (dimension.getNumber().equals(infoObject.getValueByPropName("dimNum").toString())) {
                        HashMap<String, Object> map = new HashMap<>(16);
                        map.put("id", infoObject.getValueByPropName("id").toString());
                        map.put("number", infoObject.getValueByPropName("number").toString());
                        map.put("name", infoObject.getValueByPropName("name").toString());
                        sb.append(infoObject.getValueByPropName("name").toString()).append(",");
                        list.add(map);
                    }
                }
                // Caches, under the field key, a JSON list of the formula's members for that
                // dimension; an empty list is cached when there are none, which
                // handleDimMemberChange later reads.
                this.getPageCache().put(controlKey, SerializationUtils.toJsonString(list));
                if (StringUtils.isNotEmpty(sb.toString())) {
                    // Field text is the member names joined with commas.
                    this.getModel().setValue(controlKey, sb.substring(0, sb.length() - 1));
                }
                // 公式名称
                this.getModel().setValue("formulaname", getFormulaName(examineFormulaInfo));
            }
        }
        this.getView().updateView("flexpanelap13");
    }

    /**
     * 获取维度唯一字段
     */
    private String getControlKey(Dimension dimension) {
        // Key of a generated dimension field, "cus_item_" followed by member model and sequence;
        // isCustomItem recognises it by the prefix.
        return "cus_item_" + dimension.getMemberModel() + dimension.getSeq();
    }

    // Builds the formula label: template name, main dimension name, then the names of its
    // main-dimension members, separated by '|', for example "T1|DimName|M1".
    private String getFormulaName(ExamineFormulaInfo examineFormulaInfo) {
        StringBuilder showVal = new StringBuilder();
        if (examineFormulaInfo.getTemplateName() != null) {
            showVal.append(examineFormulaInfo.getTemplateName()).append('|');
        }
        // 显示业务对象
        IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
        Dimension dimension = modelCacheHelper.getDimension(getMainDimensionNumber());
        if (dimension == null) {
            return showVal.toString();
        }
        showVal.append(dimension.getName()).append('|');
        for (DynamicInfoCollection.InfoObject info : examineFormulaInfo.getDynamicInfoCollection().getValues()) {
            if (getMainDimensionNumber().equals(info.getValueByPropName("dimNum"))) {
                showVal.append((String) info.getValueByPropName("name"));
                showVal.append('|');
            }
        }
        return showVal.substring(0, showVal.length() - 1);
    }

	// Opens the group picker; ids of groups already in the range model are passed so the picker
	// can leave them out.
	private void showExamineGroupListF7() {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("eb_examinecategory_f7");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		Map<String, Object> paramsMap = new HashMap<>(16);
		paramsMap.put("model", getModelId());
		paramsMap.put("businessmodel", getView().getFormShowParameter().getCustomParam("businessmodel"));
		// 已有的分组去重
		String json = getPageCache().get("examineModelPojo");
		ExamineModelPojo examineModelPojo = JsonUtils.readValue(json, ExamineModelPojo.class);
		Set<Long> ids = examineModelPojo.getExamineGroupExamineRangePojoList().stream().map(x -> x.getId()).collect(Collectors.toSet());
		paramsMap.put("currentids", JsonUtils.getJsonString(ids));
		showParameter.setCustomParams(paramsMap);
		showParameter.setCloseCallBack(new CloseCallBack(this, "examineGroupListCloseCallBack"));
		showParameter.setCaption(ResManager.loadKDString("勾稽关系分组", "ExamineListPlugin_40", "epm-eb-formplugin"));
		this.getView().showForm(showParameter);
	}

	// Opens one group in view status with its id and name serialized as a tree node.
	private void showExamineGroupEditF7(ExamineGroup examineGroup) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("eb_examinecategory");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		Map<String, Object> paramsMap = new HashMap<>(16);
		paramsMap.put("model", getModelId());
		paramsMap.put("businessmodel", examineGroup.getBizModelId());
		TreeNode clickNode = new TreeNode();
		clickNode.setId(examineGroup.getId().toString());
		HashMap<String, Object> map = new LinkedHashMap<>(16);
		map.put("name", examineGroup.getName());
		clickNode.setData(map);
		paramsMap.put("clickNodePageParam", ObjectSerialUtil.toByteSerialized(clickNode));
		showParameter.setCustomParams(paramsMap);
		showParameter.setCloseCallBack(new CloseCallBack(this, "examineGroupCloseCallBack"));
		paramsMap.put("needLockMemberScope", "1");
		showParameter.setStatus(OperationStatus.VIEW);
		showParameter.setCaption(ResManager.loadKDString("修改分类", "ExamineListPlugin_11", "epm-eb-formplugin"));
		this.getView().showForm(showParameter);
	}


	// Closes tabs by key, rebuilds the container from the remaining tabs, and when the current tab
	// is closed selects the first remaining one. With no tabs left the template panel is hidden.
	// The client is then told which tabs to close.
	public void closeTabs(Set<String> keys) {
		if (keys==null || keys.isEmpty()){
			return;
		}
		TabAp tabap = new TabAp();
		tabap.setKey("tabap1");
		tabap.setName(new LocaleString("tabap1"));
		tabap.setGrow(0);
		// Tabs are released on the restored manager, which is written back to the cache below.
		TabManager tabManager = getTabManager();
		keys.forEach(k->{
			tabManager.releaseTabByKey(k);
		});
		Iterator<TabInfo> it = tabManager.iterator();

		while (it.hasNext()) {
			final TabInfo tab = it.next();
			final TabPageAp page = new TabPageAp();
			page.setKey(tab.getTabKey());
			page.setName(new LocaleString(tab.getTabName()));
			tabap.getItems().add(page);
		}


		Map<String, Object> features = tabap.createControl();
		Map<String, Object> busyTips = new HashMap(1);
		busyTips.put("zh_CN", ResManager.loadKDString("数据加载中，请稍后...", "BgTaskExecutePlugin_5", "epm-eb-formplugin"));
		features.put("busyTip", busyTips);
		this.getView().updateControlMetadata("tabap1", features);
		String currentTabKey = getPageCache().get("tabKey");
		String activeTabKey = null;
		if (keys.contains(currentTabKey)){
			TabInfo firstTabInfo = tabManager.getFirstTabInfo();
			if (firstTabInfo != null) {
				tabManager.setSelectTabInfo(firstTabInfo.getTabKey());
				activeTabKey = firstTabInfo.getTabKey();
			}
		}
		cacheTabManager(tabManager);
		// Remaining tabs stay closable and the newly selected tab is activated.
		if(tabManager.getTabCount()>0){
			// 剩余页签都可关闭
			tabManager.iterator().forEachRemaining(tabInfo->{
				Map<String, Object> closeMap = new HashMap<>(1);
				closeMap.put("closable", true);
				this.getView().updateControlMetadata(tabInfo.getTabKey(), closeMap);
			});
			Tab reporttab = (Tab) this.getView().getControl("tabap1");
			if (reporttab != null && activeTabKey != null) {
				reporttab.activeTab(activeTabKey);
			}
		}else {
			// 隐藏公式编辑区域
			this.getView().setVisible(false,"flexpanelap10");
			clearSelects(keys);
		}

		clearSelects(keys);
		this.getView().executeClientCommand("closeTab",new Object[]{keys});
	}

	// Removes the closed keys, read as ids, from the cached "totalSelect" id set and stores the
	// set again.
	public void clearSelects(Set<String> keys){
		if (keys==null || keys.isEmpty()){
			return;
		}
		String totalSelectStr = this.getPageCache().get("totalSelect");
		Set<Long> processIds= new HashSet<>(16);
		if(StringUtils.isNotEmpty(totalSelectStr)) {
			processIds = (Set<Long>) SerializationUtils.deSerializeFromBase64(totalSelectStr);
		}
		if(processIds!=null) {
			processIds.removeAll(IDUtils.toLongs(keys));
			String cache = SerializationUtils.serializeToBase64(processIds);
			getPageCache().put("totalSelect", cache);
		}
	}

	/**
	 * @Description: 检查公式缓存数据是否与当前编辑框对应；
	 * 不对应的删掉，只保留和当前显示的一致的
	 */
	private Map<String, ExamineFormulaInfo> updateFormulaCacheFromHtml(String newFormulaStr) {
		// Keeps only cached members whose key still occurs in the editor text and caches the
		// result.
		Map<String, ExamineFormulaInfo> formulaInfo = getFormulaInfo();
		Iterator<Map.Entry<String, ExamineFormulaInfo>> it = formulaInfo.entrySet().iterator();
		String showKey = null;
		while (it.hasNext()) {
			showKey = it.next().getKey();
			if (newFormulaStr.indexOf(showKey) == -1) {
				it.remove();
			}
		}
		updataFormulaInfoCache(formulaInfo);
		return formulaInfo;
	}

	// Finishes the save or add-new started in itemClick. A blank number is generated from the
	// main-dimension member, name and number must be unique, and the text is converted and
	// validated before the real button is clicked.
	private void dealNewTextCommand(String newFormulaStr) {
		String operation = getPageCache().get("currentOperation");
		switch (operation) {
			case "beforeSave":
			case "beforeAddNew":
				//处理编码生成
				String number = (String) getModel().getValue("number");
				if (StringUtils.isBlank(number)) {
					// Generation needs both a main dimension and a formula that holds one of its
					// members; either missing stops with a hint.
					String mainDimensionNumber = getMainDimensionNumber();
					if (StringUtils.isBlank(mainDimensionNumber)) {
						getView().showTipNotification(ResManager.loadKDString("请先选择勾稽关系维度。", "FixTemplatePreview_0", "epm-eb-formplugin"));
						return;
					}
					Map<String, ExamineFormulaInfo> formulaInfo = getFormulaInfo();
					String memberNumber = "";
					for (ExamineFormulaInfo dynamicInfoCollection  : formulaInfo.values()) {
						DynamicInfoCollection.InfoObject infoObject = dynamicInfoCollection.getDynamicInfoCollection().getInfoByOneProp("dimNum", mainDimensionNumber);
						if (infoObject != null) {
							memberNumber = (String) infoObject.getValueByPropName("number");
							break;
						}
					}
					if (StringUtils.isBlank(memberNumber)) {
						getView().showTipNotification(ResManager.loadKDString("公式中缺少勾稽关系维度成员，请仔细检查。", "EbExamineEditPlugin_55", "epm-eb-formplugin"));
						return;
					}
					DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_examine_number_agc");
					// Example: main dimension Account with member 1001 gives the base
					// "Account:1001".
					dynamicObject.set("number", mainDimensionNumber + ":" + memberNumber);
					dynamicObject.set("modelid", getModelId());

					String newNumber = getNewNumber(dynamicObject);

					// 勾稽编码
					getModel().setValue("number", newNumber);
				}
				// 校验名称和编码
				String errorInfo = verifyNameAndNumber();
				if (StringUtils.isNotEmpty(errorInfo)) {
					this.getView().showTipNotification(errorInfo);
					break;
				}
				//编辑框文本框转换，编辑框缓存同步到后台
				changeObject2StrB4Save(newFormulaStr);
				//执行保存命令
				String controlKey = operation.toLowerCase().replaceAll("before", "btn");
				Button btnSave = (Button) getControl(controlKey);
				btnSave.click();
				break;
			default:
				break;
		}
	}

	// Asks the code rule for a sequence, strips its leading zeros and appends it to the base
	// number, for example "Account:1001" and "000123" give "Account:1001_123". A number already
	// used in the model makes the method call itself for the next sequence; a null sequence fails.
	private String getNewNumber(DynamicObject dynamicObject) {
		String number = CodeRuleServiceUtils.getNumber("eb_examine_number_agc", dynamicObject);
		if (number == null) {
			throw new KDBizException(ResManager.loadKDString("平台编码生成器获取编码失败，请重试", "EbExamineEditPlugin_52",
					"epm-eb-formplugin"));
		}
		number = dynamicObject.get("number") + "_" + number.replaceAll("^(0+)","");

		// 编码已存在时重新生成
		if (QueryServiceHelper.exists("eb_examine", new QFilter("number", "=", number)
				.and("model", "=", getModelId()).toArray())) {
			number = getNewNumber(dynamicObject);
		}
		return number;
	}

	// Stores the member map serialized in Base64; null removes the entry.
	private void updataFormulaInfoCache(Map<String, ExamineFormulaInfo> info) {
		if (info == null) {
			this.getPageCache().remove("formulaInfo_cache");
		} else {
			this.getPageCache().put("formulaInfo_cache", SerializationUtils.serializeToBase64(info));
		}
	}

	// Returns a new map deserialized from the cache, or an empty ordered map; changes are kept
	// only after updataFormulaInfoCache is called.
	private Map<String, ExamineFormulaInfo> getFormulaInfo() {
		Map<String, ExamineFormulaInfo> fromulaInfo = null;
		String infoStr = this.getPageCache().get("formulaInfo_cache");
		if (infoStr != null) {
			fromulaInfo = (Map<String, ExamineFormulaInfo>) SerializationUtils.deSerializeFromBase64(infoStr);
		}
		if (fromulaInfo == null) {
			fromulaInfo = new LinkedHashMap<>();
		}
		return fromulaInfo;
	}


	// Routes dialog results by action id; several branches match by substring, so the order of the
	// checks decides which branch handles an id.
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String key = closedCallBackEvent.getActionId();
		if (key.equals("confirmShowDimList") &&
				closedCallBackEvent.getReturnData() != null) {
			MulBasedataEdit dimControl = (MulBasedataEdit) this.getControl("dimensionlist");
			dimControl.addBeforeF7SelectListener(this);
			dimControl.click();
		} else if (key.equals("examineGroupListCloseCallBack")) {
			// Adds returned groups not already in the range model and redraws.
			Set<Long> returnData = (Set<Long>) closedCallBackEvent.getReturnData();
			if (returnData != null && returnData.size() > 0) {
				// 已有的分组获取出来
				String examineModelPojoString = getPageCache().get("examineModelPojo");
				ExamineModelPojo examineModelPojo = JsonUtils.readValue(examineModelPojoString, ExamineModelPojo.class);
				Set<Long> currentIds = examineModelPojo.getExamineGroupExamineRangePojoList().stream().map(x -> x.getId()).collect(Collectors.toSet());
				Set<ExamineGroup> examineGroupExamineRangePojoList = examineModelPojo.getExamineGroupExamineRangePojoList();
				Set<ExamineGroup> examineGroups = ExamineServiceImpl.getInstance().listExamineGroupByIds(getModelId(), returnData).stream().filter(x -> !currentIds.contains(x.getId())).collect(Collectors.toSet());
				examineGroupExamineRangePojoList.addAll(examineGroups);
				invokeCustom(examineModelPojo, this.getView());
			}
		} else if (key.contains("orgSelect")) {
			fillDataToOrgEntry(closedCallBackEvent, key);
		} else if (key.contains("clickExamineRange")) {
			clickExamineRangeCallBack(closedCallBackEvent);
			// 维度回调
		} else if (key.contains("addDimension")) {
			addDimensionCallBack(closedCallBackEvent);
			this.getPageCache().put("datachange", "true");
		} else if ("examineParamSetting".equals(key)){
			String returnData = (String)closedCallBackEvent.getReturnData();
			if (StringUtils.isNotBlank(returnData)){
				// The parameter dialog returns a Base64 map whose three values are written to the
				// model.
				Map<String, Object> dataMap = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(returnData);
				getModel().setValue("failoverway",dataMap.get("failoverway"));
				getModel().setValue("failoverval",dataMap.get("failoverval"));
				getModel().setValue("remarkcolor",dataMap.get("remarkcolor"));
			}
		}  else if (isCustomItem(key)) {
			// A generated dimension field receives full rows. The JSON list is cached under the
			// field key before the field value is set, because setting the value raises
			// propertyChanged, which reads that cache in handleDimMemberChange.
			DynamicObjectCollection rows = (DynamicObjectCollection) closedCallBackEvent.getReturnData();
			if (rows == null || rows.size() <= 0) {
				return;
			}
			List<Map<String, Object>> list = new ArrayList<>(rows.size());
			StringBuilder sb = new StringBuilder();
			for (DynamicObject dynamicObject : rows) {
				Map<String, Object> map = new HashMap<>(16);
				map.put("id", dynamicObject.getLong("id"));
				map.put("number", dynamicObject.getString("number"));
				map.put("name", dynamicObject.getString("name"));
				sb.append(dynamicObject.getString("name"));
				sb.append(",");
				list.add(map);
			}
			this.getPageCache().put(key, SerializationUtils.toJsonString(list));

			this.getModel().setValue(key, sb.subSequence(0, sb.length()-1));
			this.getPageCache().put("datachange", "true");
		} else {
			// Any other callback expects list rows; each row's key is written to the field, so the
			// last row wins.
			ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
			if (returnData == null || returnData.size() <= 0) {
				return;
			}
			for (ListSelectedRow listSelectedRow : returnData) {
				this.getModel().setValue(key, listSelectedRow.getPrimaryKeyValue());
			}
			this.getPageCache().put("datachange", "true");
		}
	}

	// Builds the member tree of the main dimension in the business model's view. Account members
	// are grouped by dataset; other dimensions are built recursively from the root member. For
	// AuditTrail only the "BudgetOccupation" child is kept.
	private void initDimMemberTree() {
		long bizModelId = (Long) getView().getFormShowParameter().getCustomParam("businessmodel");

		TreeNode rootNode = new TreeNode(null, "", "root");
		IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
		Dimension dimension = modelCacheHelper.getDimension(getMainDimensionNumber());
		Long viewId = DatasetServiceHelper.getViewIdByBusModelIdOfDim(bizModelId, dimension.getNumber());
		Member rootMember = modelCacheHelper.getMember(dimension.getNumber(), viewId, dimension.getNumber());

		if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())) {
			buildAccountTree(rootNode, bizModelId, rootMember);
		} else {
			TreeNode treeNode = buildTreeNode(rootMember, rootNode.getId());
			rootNode.addChild(treeNode);
		}

		rootNode.setIsOpened(true);
		TreeView accountTree = getControl("treeviewap2");
		// The tree is cleared and the filtered root is added, so repeated calls replace the
		// previous dimension's tree.
		accountTree.deleteAllNodes();
		LambdaUtils.run(() -> {
			// 审计科目只留预算占用
			if (!SysDimensionEnum.AuditTrail.getNumber().equals(dimension.getNumber())) {
				return;
			}
			List<Member> childrenMemberList = rootMember.getChildren();
			if (CollectionUtils.isEmpty(childrenMemberList)) {
				return;
			}
			Member budgetOccupationMember = childrenMemberList
					.stream()
					.filter(item -> "BudgetOccupation".equals(item.getNumber()))
					.findFirst()
					.orElse(null);
			if (budgetOccupationMember == null) {
				return;
			}
			Set<String> filterIdStringSet = new LinkedHashSet<>(16);
			filterIdStringSet.add(ObjUtils.getString(budgetOccupationMember.getId()));
			TreeNodeUtils.filter(rootNode, filterIdStringSet);
		});
		accountTree.addNode(rootNode);
		List<TreeNode> childrenTreeNodeList = rootNode.getChildren();
		if (CollectionUtils.isNotEmpty(childrenTreeNodeList)) {
			for (TreeNode treeNode : childrenTreeNodeList) {
				treeNode.setIsOpened(true);
			}
		}
		// The JSON copy is what searches on this tree read; the old search state is cleared after
		// the rebuild.
		getPageCache().put("treeviewapCacheKey2", SerializationUtils.toJsonString(rootNode));

		TreeSearchUtil.clearSearchPageCache(getPageCache(),
				new TreeSearchUtil.TreeSearchParam("treeviewap2", "treeviewapCacheKey2",
						"treeviewapList2", "treeviewapFocus2",
						"treeviewapOldNodeCache2"));
		getOrCacheTreeNode("treeviewap2", rootNode);

		// 设置标题
		Label label = (Label) getControl("labelap3");
		label.setText(dimension.getName());
	}

	/**
	 * @Title: getOrCacheTreeNode
	 * @Description: 节点为空时从缓存读取，否则缓存节点
	 * @param treeNode:
	 **/
	private TreeNode getOrCacheTreeNode(String treeKeyString, TreeNode treeNode) {
		// Reads the cached tree when given null, otherwise caches the given tree; the write path
		// always returns null.
		if (treeNode == null) {
			String cacheString = getPageCache().get(treeKeyString + "_" + "cache");
			if (cacheString != null) {
				return SerializationUtils.fromJsonString(cacheString, TreeNode.class);
			}
		} else {
			getPageCache().put(treeKeyString + "_" + "cache", SerializationUtils.toJsonString(treeNode));
		}
		return null;
	}

    // Groups the root account's direct children by dataset, keeping only datasets of the business
    // model. Datasets are ordered by the lowest member sequence they hold. Example: dataset 5 with
    // sequences 3 and 8 and dataset 9 with sequence 1 give the order 9, then 5.
    private void buildAccountTree(TreeNode rootTreeNode, Long bizModelIdLong, Member rootAccountMember) {
        //key 数据集ID，value 数据集下成员集合
        Map<Long, List<Member>> dataSetMemberMap = new HashMap<>(16);
        //key 数据集ID，value 数据集下最小成员顺序号
        Map<Long, Integer> dataSetIdMinMemberSeqMap = new HashMap<>(16);
        if (bizModelIdLong != null && !bizModelIdLong.equals(0L)
                && rootAccountMember.getChildren() != null) {
            List<Long> dataSetIdLongList = DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(bizModelIdLong);
            for (Member member : rootAccountMember.getChildren()) {
                if (!dataSetIdLongList.contains(member.getDatasetId())) {
                    continue;
                }
                dataSetMemberMap.computeIfAbsent(member.getDatasetId(), k -> new ArrayList<>(16)).add(member);
                Integer minMemberSeqInteger = dataSetIdMinMemberSeqMap.get(member.getDatasetId());
                if (minMemberSeqInteger != null && minMemberSeqInteger <= member.getSeq()) {
                    continue;
                }
                dataSetIdMinMemberSeqMap.put(member.getDatasetId(), member.getSeq());
            }
        }
        String selectFieldArrayString = "id,name,number";
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("getdataset", "eb_dataset",
                selectFieldArrayString, new QFilter("id", "in", dataSetMemberMap.keySet()).toArray(), null)) {
            Map<String, Map<String, Object>> columnMap = DbUtils.getColumnMap(dataSet, selectFieldArrayString, "id");
            // With no dataset rows found, no nodes are added below the root.
            if (MapUtils.isEmpty(columnMap)) {
                return;
            }
            //按成员顺序号排序得到数据集ID集合
            List<Long> dataSetIdLongList = dataSetIdMinMemberSeqMap.entrySet().stream()
                    .sorted(Map.Entry.comparingByValue())
                    .map(Map.Entry::getKey)
                    .collect(Collectors.toList());
            //新报表时根节点名称显示为 ”科目编码 科目名称“
            String rootNodeText = isNewEbForm() ? SysDimensionEnum.Account.getNumber() + " "
                    + SysDimensionEnum.Account.getChineseName() : null;
            for (Long dataSetIdLong : dataSetIdLongList) {
                Map<String, Object> map = columnMap.get(ObjUtils.getString(dataSetIdLong));
                TreeNode dataSetTreeNode = new TreeNode(rootTreeNode.getId(), dataSetIdLong + "_D",
                        rootNodeText == null ? ObjUtils.getString(map.get("name")) : rootNodeText);
                dataSetTreeNode.setIsOpened(true);
                rootTreeNode.addChild(dataSetTreeNode);
                List<Member> memberList = dataSetMemberMap.get(dataSetIdLong);
                if (org.apache.commons.collections4.CollectionUtils.isEmpty(memberList)) {
                    continue;
                }
                //成员先按照顺序号排序
                memberList = memberList.stream()
                        .sorted(Comparator.comparing(BaseCache::getSeq))
                        .collect(Collectors.toList());
                for (Member member : memberList) {
                    dataSetTreeNode.addChild(buildTreeNode(member, dataSetIdLong.toString()));
                }
            }
        }
    }

    // Builds a member node labelled "number name" and recurses into the children, which are sorted
    // by sequence.
    private TreeNode buildTreeNode(Member parentMember, String parentIdString) {
        TreeNode treeNode = new TreeNode(parentIdString, String.valueOf(parentMember.getId()),
                parentMember.getNumber() + " " + parentMember.getName());
        List<Member> memberList = parentMember.getChildren();
        if (org.apache.commons.collections4.CollectionUtils.isEmpty(memberList)) {
            return treeNode;
        }
        //成员先按照顺序号排序
        memberList = memberList.stream()
                .sorted(Comparator.comparing(BaseCache::getSeq))
                .collect(Collectors.toList());
        for (Member member : memberList) {
            treeNode.addChild(buildTreeNode(member, treeNode.getId()));
        }
        return treeNode;
    }

    /**
     * 增加维度选择按钮回调
     *
     * @param evt
     */
    private void addDimensionCallBack(ClosedCallBackEvent evt) {
        // Adds each chosen dimension to the range model with no members and redraws; ids missing
        // from the model cache are skipped.
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) evt.getReturnData();
        if (returnData != null && returnData.size() > 0) {
            String examineModelPojoString = this.getPageCache().get("examineModelPojo");
            ExamineModelPojo examineModelPojo = JsonUtils.readValue(examineModelPojoString,
                    ExamineModelPojo.class);
            List<ExamineRangePojo> examineDimensionExamineRangePojoList = examineModelPojo
                    .getExamineDimensionExamineRangePojoList();
            IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
            for (ListSelectedRow selectedRow : returnData) {
                ExamineRangePojo examineRangePojo = new ExamineRangePojo();
                Dimension dimension = modelCacheHelper
                        .getDimension(Long.valueOf(Long.parseLong(selectedRow.getPrimaryKeyValue().toString())));
                if (dimension == null)
                    continue;
                examineRangePojo.setNameString(dimension.getName());
                examineRangePojo.setNumberString(dimension.getNumber());
                List<MemberCondition> examineRangeMemberConditionList = new ArrayList<>();
                examineRangePojo.setExamineRangeMemberConditionList(examineRangeMemberConditionList);
                examineDimensionExamineRangePojoList.add(examineRangePojo);
            }
            invokeCustom(examineModelPojo, this.getView());
        }
    }

    /**
     * 维度范围F7选择回调
     *
     * @param evt
     */

    private void clickExamineRangeCallBack(ClosedCallBackEvent evt) {
        // Applies the picker result to the dimension cached by showMulTiF7; Metric, Entity and the
        // other dimensions each return a different row shape.
        String dimNumber = this.getPageCache().get("dimNumber");
        long bizModelId = (Long) this.getView().getFormShowParameter().getCustomParam("businessmodel");
        DynamicObject bizModel = BusinessDataServiceHelper.loadSingle(Long.valueOf(bizModelId), "eb_businessmodel");
        List<Long> views = bizModel.getDynamicObjectCollection("viewentry").stream()
                .filter(p -> dimNumber.equalsIgnoreCase(p.getDynamicObject("dimension").getString("number")))
                .map(p -> p.getLong("view_id")).collect(Collectors.toList());
        Long viewid = Long.valueOf(0);
        if (views.size() > 0) {
            viewid = views.get(0);
        }
        String examineModelPojoString = this.getPageCache().get("examineModelPojo");
        ExamineModelPojo examineModelPojo = JsonUtils.readValue(examineModelPojoString,
                ExamineModelPojo.class);
        if (SysDimensionEnum.Metric.getNumber().equals(dimNumber)) {
            closeCallBackMetricSel(examineModelPojo, evt);
        } else if (SysDimensionEnum.Entity.getNumber().equals(dimNumber)) {
            closeCallBackOrgSel(examineModelPojo, evt);
        } else {
            closeCallBackOtherDimSel(dimNumber, examineModelPojo, evt);
        }
    }

    // Applies organisation picker rows to a range field. Property rows expand to the Entity
    // members that carry the property in the business model's view; other rows use "memberid".
    // Each choice becomes "id_scope", deduplicated in insertion order.
    private void fillDataToOrgEntry(ClosedCallBackEvent evt, String key) {
        DynamicObjectCollection returnData = (DynamicObjectCollection) evt.getReturnData();
        if (returnData != null && returnData.size() > 0) {
            long bizModelId = (Long) this.getView().getFormShowParameter().getCustomParam("businessmodel");
            DynamicObject bizModel = BusinessDataServiceHelper.loadSingle(Long.valueOf(bizModelId), "eb_businessmodel");
            List<Long> views = bizModel.getDynamicObjectCollection("viewentry").stream()
                    .filter(p -> SysDimensionEnum.Entity.getNumber().equalsIgnoreCase(p.getDynamicObject("dimension").getString("number")))
                    .map(p -> p.getLong("view_id")).collect(Collectors.toList());
            Long viewid = Long.valueOf(0);
            if (views.size() > 0) {
                viewid = views.get(0);
            }
            IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(getModelId());

            Dimension dimension = orCreate.getDimension(SysDimensionEnum.Entity.getNumber());

            Set<String> valueSet = new LinkedHashSet<>(16);
            for (DynamicObject returnDatum : returnData) {
                String scope = returnDatum.getString("scope");
                if (RangeF7PropertyCataEnum.Property.getIndex().equals(returnDatum.getString("type"))) {
                    // 属性
                    MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(this.getModelId());
                    long relationId = returnDatum.getLong("mid");
                    List<Member> members = memberPropCache.getMembersByPropValues(dimension.getId(), Long.valueOf(relationId));
                    if (CollectionUtils.isNotEmpty(members)) {
                        for (Member member : members) {
                            Member dimensionMember = dimension.getMember(viewid, member.getNumber());
                            if (dimensionMember == null) {
                                continue;
                            }
                            valueSet.add(dimensionMember.getId() + "_" + scope);
                        }
                    }
                } else {
                    valueSet.add(returnDatum.getString("memberid") + "_" + scope);
                }
            }
            DynamicInfoCollection memberInfo = new DynamicInfoCollection(
                    ResManager.loadKDString("范围维度成员", "EbExamineEditPlugin_1", "epm-eb-formplugin", new Object[0]),
                    new String[]{"id", "number", "name", "pid", "scope"});
            StringBuilder sb = new StringBuilder();
            for (String s : valueSet) {
                String[] split = s.split("_");
                // Only entries splitting into exactly id and scope are used.
                if (split.length == 2) {
                    String id = split[0];
                    int scope = Integer.parseInt(split[1]);
                    String pid = "";
                    Member member = dimension.getMember(Long.valueOf(Long.parseLong(id)));
                    String number = member.getNumber();
                    String name = member.getName();
                    memberInfo.addInfo(new Object[]{id, number, name, pid, scope});
                    // Range ONLY shows just the name; other ranges append a connector text and the
                    // range name.
                    if (RangeEnum.ONLY.getIndex() == scope) {
                        sb.append(name).append(',');
                    } else {
                        sb.append(name).append(ResManager.loadKDString("的", "EbExamineEditPlugin_13", "epm-eb-formplugin", new Object[0]))
                                .append(RangeEnum.getRangeByVal(scope).getName()).append(',');
                    }
                }
            }
            if (sb.length() > 0) {
                sb.setLength(sb.length() - 1);
            }
            // The field key is the callback key up to its first underscore.
            this.getModel().setValue(key.split("_")[0], sb.toString());
            DynamicInfoCollection dimInfo = this.getDimRangeInfo();
            DynamicInfoCollection.InfoObject dim = dimInfo.getInfoByOneProp("showCtrlKey", key.split("_")[0]);
            if (dim != null) {
                // An empty selection stores null members for that range entry.
                if (memberInfo.isEmpty()) {
                    memberInfo = null;
                }
                dim.setValueByPropName("members", memberInfo);

                this.updateDimRangeCache(dimInfo);
            }
        }
    }

    // Labels a formula member with the main dimension and its member in the cached show type, then
    // adds or relabels it in the editor and caches it. "formulaEdit" keeps the key of the formula
    // in edit; any other value creates a new "formult" key from the current time.
    private void newDealFormulaMembBackInfo(DynamicInfoCollection formulaMemberInfo, String backKey) {
        String showType = StringUtils.isEmpty(this.getPageCache().get("showType")) ? "1"
                : this.getPageCache().get("showType");
        StringBuilder showVal = new StringBuilder();
        // 处理内容范围维度成员 目前暂支持单个维度取值
        Object maindimension = this.getView().getModel().getValue("maindimension");
        // No label can be built without a main dimension, so a hint is shown instead.
        if (maindimension == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择勾稽关系维度。", "FixTemplatePreview_0",
                    "epm-eb-formplugin", new Object[0]));
            return;
        }
        String[] split = maindimension.toString().split("-");
        IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
        Dimension dimension = modelCacheHelper.getDimension(Long.valueOf(Long.parseLong(split[0])));
        if ("1".equals(showType)) {
            showVal.append(dimension.getName());
        } else if ("2".equals(showType)) {
            showVal.append(dimension.getNumber());
        } else {
            showVal.append(dimension.getName()).append(":").append(dimension.getNumber());
        }
        showVal.append('|');
        for (DynamicInfoCollection.InfoObject info : formulaMemberInfo.getValues()) {
            if (!dimension.getNumber().equals((String) info.getValueByPropName("dimNum"))) {
                continue;
            }
            if ("1".equals(showType)) {
                showVal.append((String) info.getValueByPropName("name"));
            } else if ("2".equals(showType)) {
                showVal.append((String) info.getValueByPropName("number"));
            } else {
                showVal.append((String) info.getValueByPropName("name")).append(":")
                        .append((String) info.getValueByPropName("number"));
            }
            showVal.append('|');
            break;
        }
        if (showVal.length() != 0) {
            CustomControl customControl = this.getView().getControl("examineformultext");
            String memberKey = "formult" + System.currentTimeMillis();
            Map<String, ExamineFormulaInfo> formultInfo = getFormulaInfo();
            String newShowVal = showVal.substring(0, showVal.length() - 1);
            if (backKey.equals("formulaEdit")) {
                memberKey = this.getPageCache().get("currentmemberkey");
                JSONObject data = new JSONObject();
                data.put("operate", "updateText");
                StringBuilder sb = new StringBuilder();
                sb.append("{\"");
                sb.append(memberKey);
                sb.append("\",\"").append(newShowVal).append("\"}");
                data.put("data", sb.toString());
                customControl.setData(data);
            } else {
                customControl.setData(packAddText(memberKey, newShowVal));
            }
            formulaMemberInfo.setName(newShowVal);
            // An edited formula keeps its cached entry, which keeps its template data; a new key
            // gets a new ExamineFormulaInfo.
            ExamineFormulaInfo examineFormulaInfo = formultInfo.containsKey(memberKey) ? formultInfo.get(memberKey) : new ExamineFormulaInfo();
            examineFormulaInfo.setDynamicInfoCollection(formulaMemberInfo);
            formultInfo.put(memberKey, examineFormulaInfo);
            updataFormulaInfoCache(formultInfo);
            getPageCache().put("datachange", "true");
        } else {
            throw new KDBizException(ResManager.loadKDString("成员信息返回出错",
                    "EbExamineEditPlugin_18", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * 该方法主要是将需要向customControl传值的内容封装成对应格式json对象
     */
    public static Object packAddText(String key, String text) {
        // Builds the editor's "addText" payload, for example
        // {"operate":"addText","data":"{\"formult1\",\"DimName|M1\"}"}.
        StringBuilder sb = new StringBuilder();
        sb.append("{\"");
        sb.append(key);
        sb.append("\",\"");
        sb.append(text);
        sb.append("\"}");
        JSONObject data = new JSONObject();
        data.put("operate", "addText");
        data.put("data", sb.toString());
        return data;
    }

    /**
     * 返回模型ID，优先读取页面缓存
     */
    @Override
    public Long getModelId() {
        // Reads the model id from the page cache, or on first use from the "model" custom
        // parameter, which is then cached.
        Long modelId = Long.valueOf(0L);
        String modelIdString = this.getPageCache().get("KEY_MODEL_ID");
        if (StringUtils.isEmpty(modelIdString)) {
            modelId = Long.parseLong(PluginUtils.getCustomParams(getView(), "model").toString());
            getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
            return modelId;
        } else {
            return Long.parseLong(modelIdString);
        }
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        // The template tab container opens the selected template: type "1" as the dynamic template
        // editor, type "4" as the fixed template preview, other types show nothing. The left tab
        // container rebuilds the related-template tree or the catalog tree.
        String tabKey = tabSelectEvent.getTabKey();
        if (tabKey == null)
            return;
        if ("tabap1".equals(((Tab) tabSelectEvent.getSource()).getKey())) {
            // Remembered so handleTabs can tell when the same tab is opened again.
            getPageCache().put("tab1_lastActiveTab", tabKey);
            getTabManager().getSelectedTabInfo();
            getTabManager().setSelectTabInfo(tabKey);
            TabInfo tabInfo = getTabManager().searchTab(tabKey);
            if (tabInfo != null) {
                DynamicObject dyna = BusinessDataServiceHelper.loadSingle(tabKey,
                        "eb_templateentity");
                if (dyna == null) {
                    return;
                }
                if ("1".equals(dyna.getString("templatetype"))) {
                    showDynaTemplate(dyna);
                } else if ("4".equals(dyna.getString("templatetype"))) {
                    showPreviewForm(dyna);
                }
            }
        } else if ("tabap".equals(((Tab) tabSelectEvent.getSource()).getKey())) {
            // 关联模板树
            if ("relatetemplate".equals(tabKey)) {
                initRelationTempateTree();
            } else if ("selecttemplate".equals(tabKey)) {
                initTree(this.getModelId(), null);
            }
        }
    }

    private void initRelationTempateTree() {
        // Builds the related-template tree: a root with id "0" holding the chosen templates and
        // the templates used by formula members, each id added once.
        TreeNode root = new TreeNode();
        root.setId("0");
        root.setParentid("");
        root.setText("test");
        Map<String, Object> data = new HashMap<String, Object>(16);
        data.put("id", root.getId());
        data.put("name", root.getText());
        data.put("level", "1");
        root.setData(data);

        MulBasedataDynamicObjectCollection ebtemplates = (MulBasedataDynamicObjectCollection) this.getModel().getValue("ebtemplates");
        if (ebtemplates != null) {
            for (DynamicObject dynamicObject : ebtemplates) {
                TreeNode treeNode = root.getTreeNode(dynamicObject.getDynamicObject("fbasedataid").getString("id"));
                if (treeNode == null) {
                    treeNode = new TreeNode();
                    treeNode.setParentid(root.getId());
                    treeNode.setId(dynamicObject.getDynamicObject("fbasedataid").getString("id"));
                    treeNode.setText(dynamicObject.getDynamicObject("fbasedataid").getString("name"));
                    Map<String, Object> nodeData = new HashMap<String, Object>(16);
                    nodeData.put("id", treeNode.getId());
                    nodeData.put("name", treeNode.getText());
                    nodeData.put("level", "2");
                    treeNode.setData(nodeData);
                    root.addChild(treeNode);
                }
            }
        }

        Map<String, ExamineFormulaInfo> examineFormulaInfoMap = getFormulaInfo();
        if (examineFormulaInfoMap != null) {
            for (ExamineFormulaInfo examineFormulaInfo : examineFormulaInfoMap.values()) {
                if (examineFormulaInfo.getTemplateId() == null) {
                    continue;
                }
                TreeNode treeNode = root.getTreeNode(examineFormulaInfo.getTemplateId().toString());
                if (treeNode == null) {
                    treeNode = new TreeNode();
                    treeNode.setParentid(root.getId());
                    treeNode.setId(examineFormulaInfo.getTemplateId().toString());
                    treeNode.setText(examineFormulaInfo.getTemplateName());
                    Map<String, Object> nodeData = new HashMap<String, Object>(16);
                    nodeData.put("id", treeNode.getId());
                    nodeData.put("name", treeNode.getText());
                    nodeData.put("level", "2");
                    treeNode.setData(nodeData);
                    root.addChild(treeNode);
                }
            }
        }
        this.getPageCache().put("treeviewapCacheKey1", SerializationUtils.toJsonString(root));
        TreeView tree = this.getView().getControl("treeviewap1");

        // The tree is replaced, focused on the root and opened two levels deep.
        tree.deleteAllNodes();
        tree.addNode(root);
        // 选中根节点
        tree.focusNode(root);
        // 展开根节点
        tree.expand(root.getId());
        if (root.getChildren() != null) {
            for (TreeNode treeNode : root.getChildren()) {
                tree.expand(treeNode.getId());
            }
        }
    }

    // Embeds the dynamic template editor in the template panel with the template's base
    // information, data and variable base. The page id combines the view's page id, the template
    // id and the current time, so each opening gets a new page.
    private void showDynaTemplate(DynamicObject dyna) {           // 动态模板
        this.getView().setVisible(true, "flexpanelap10");
        BgTemplate templateBaseInfo = new BgTemplate();
        // True only when the entity type has the property and the value is not null.
        Predicate<String> pexist = prop -> dyna.getDataEntityType().getProperties().containsKey(prop) && dyna.get(prop) != null;
        templateBaseInfo.setId(dyna.getLong("id"));
        templateBaseInfo.setName(dyna.getString("name"));
        templateBaseInfo.setNumber(dyna.getString("number"));
        templateBaseInfo.setTemplatetype(dyna.getInt("templatetype"));
        templateBaseInfo.setDataunit(kd.bos.util.StringUtils.isEmpty(dyna.getString("dataunit")) ? "0" : dyna.getString("dataunit"));
        templateBaseInfo.setDatasetID(Long.valueOf(dyna.getLong("dataset.id")));
        templateBaseInfo.setModelID(defaultIfNotExist(pexist, "model", 0L, () -> dyna.getDynamicObject("model").getLong("id")));
        templateBaseInfo.setCatalog(defaultIfNotExist(pexist, "templateCatalog", 0L, () -> dyna.getDynamicObject("templateCatalog").getLong("id")));
        templateBaseInfo.setStatus(dyna.getString("templatestatus"));
        templateBaseInfo.setIsReadOnly(dyna.getBoolean("isreadonly") ? "1" : "0");
        templateBaseInfo.setIsDimRelation(dyna.getBoolean("isrelation") ? "1" : "0");
        templateBaseInfo.setFloatcalculate(dyna.getBoolean("floatcalculate") ? "1" : "0");
        DynamicObjectCollection dynamicObjectCollection = dyna.getDynamicObjectCollection("dimrelationinfo2");
        List<Long> dimRelations = dynamicObjectCollection.stream().map(e -> e.getLong("fbasedataid_id")).collect(Collectors.toList());
        templateBaseInfo.setDimRelations(dimRelations);
        templateBaseInfo.setBizModel(DatasetServiceHelper.getInstance().queryBizmodelByDatasetId(dyna.getLong("dataset.id")));
        templateBaseInfo.setDimMemDefaultDisplayType(dyna.getInt("dimmemdefaultdisplaytype"));
        String data = (String) dyna.get("data");
        templateBaseInfo.setVarBase((String) dyna.get("varbaseforeb"));
        String pageId = this.getView().getPageId() + templateBaseInfo.getId() + System.currentTimeMillis();
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setParentPageId(getView().getPageId());
        formShowParameter.setCustomParam("RealParentPageId", getView().getPageId());
        formShowParameter.setPageId(pageId);
        formShowParameter.setFormId("eb_dynamictemp_examine");
        StyleCss css = new StyleCss();
        css.setHeight("100%");

        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey("flexpanelap10");
        formShowParameter.getOpenStyle().setInlineStyleCss(css);

        formShowParameter.setCaption(ResManager.loadResFormat("编辑动态模板-%1", "BgTemplateListPlugin_11", "epm-eb-formplugin", new Object[]{templateBaseInfo.getName()}));

        formShowParameter.setCustomParam("KEY_MODEL_ID", templateBaseInfo.getModelID());
        formShowParameter.setCustomParam(BGTEMPLATE_INFO, ObjectSerialUtil.toByteSerialized(templateBaseInfo));
        formShowParameter.setCustomParam("varbaseforeb", (String) dyna.get("varbaseforeb"));
        formShowParameter.setCustomParam(TEMPLATE_MODEL, data);
        formShowParameter.setCustomParam("parentpageid", getView().getPageId());
        formShowParameter.setCustomParam("templateid", dyna.getString("id"));
        formShowParameter.setCustomParam("parentform", "examine");

        getView().showForm(formShowParameter);

    }

    public IClientViewProxy getClientViewProxy() {
        return this.getView().getService(IClientViewProxy.class);
    }

    // Returns null for an empty id, otherwise the template model part of the pair.
    private ITemplateModel getTemplateModel(String temId) {
        if (StringUtils.isEmpty(temId)) {
            return null;
        }
        Pair<ITemplateModel, String> templateModel = IReportHelper.getTemplateModel(temId);
        return templateModel.getLeft();
    }

    // 固定模板的预览
    public void showPreviewForm(DynamicObject dyna) {

        // Embeds the fixed template preview in the template panel; this plugin is passed
        // serialized as "parentplugin", and the template model is passed only when it can be
        // loaded.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCaption(ResManager.loadResFormat("预览固定模板-%1", "FixTemplateProcess_30", "epm-eb-formplugin"));
        formShowParameter.setParentPageId(getView().getPageId());
        formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
        formShowParameter.setCustomParam("parentplugin", ObjectSerialUtil.toByteSerialized(this));
        this.getView().setVisible(true, "flexpanelap10");
        formShowParameter.setCustomParam("parentform", "examine");
        formShowParameter.setCustomParam("templateid", dyna.getLong("id"));
        formShowParameter.setCustomParam("spreadserial", dyna.getString("spreadserial"));
        ITemplateModel templateModel = getTemplateModel(dyna.getString("id"));
        if (templateModel != null) {
            formShowParameter.setCustomParam(BGTEMPLATE_INFO, ObjectSerialUtil.toByteSerialized(templateModel.getTemplateBaseInfo()));
            formShowParameter.setCustomParam(TEMPLATE_MODEL, FixtemplateSerializerUtil.toJson(templateModel));
        }

        StyleCss css = new StyleCss();
        css.setHeight("100%");
        formShowParameter.setFormId("eb_fixtemppreview_examine");
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey("flexpanelap10");
        formShowParameter.getOpenStyle().setInlineStyleCss(css);

        getView().showForm(formShowParameter);

    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // A member clicked in the main-dimension tree becomes a new formula member; a click in any
        // other tree opens the clicked template as a tab.
        TreeNodeClickListener.super.treeNodeClick(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("treeviewap2".equals(key)) {
            String nodeId = evt.getNodeId().toString();
            if (StringUtils.isBlank(nodeId)) {
                return;
            } else {
                // Dataset grouping nodes carry the "_D" suffix and stand for no member.
                if (nodeId.endsWith("_D")) {
                    return;//以_D结尾的节点，不处理
                }
            }
            //右侧部分
            DynamicInfoCollection membInfo = new DynamicInfoCollection(
                    ResManager.loadKDString(
                            "勾稽成员信息",
                            "ExamineServiceHelper_1",
                            "epm-eb-business",
                            new Object[0]),
                    new String[]{"id", "number", "name", "dimNum"});
            Member member = this
                    .getIModelCacheHelper()
                    .getMember(this.getMainDimensionNumber(),
                            Long.valueOf(evt.getNodeId().toString()));
            // An unknown id still hands on an empty collection, whose label then shows only the
            // dimension text.
            if (member != null) {
                membInfo.addInfo(member.getId(), member.getNumber(),
                        member.getName(), member.getDimension().getNumber());
                // 科目成员，设置数据集和科目
                if (SysDimensionEnum.Account.getNumber()
                        .equals(member.getDimension().getNumber())) {
                    membInfo.setDatasetId(member.getDatasetId());
                    membInfo.setAccountId(member.getId());
                }
            }
            // 回填成员信息
            this.newDealFormulaMembBackInfo(membInfo, "add");

        } else {
            String nodeId = evt.getNodeId().toString();
            // Catalog nodes match no template, so the query returns null and handleTabs ignores
            // it.
            DynamicObject tempDy = QueryServiceHelper.queryOne("eb_templateentity", "id,name,templatetype", new QFilter("id", "=", Long.valueOf(nodeId)).toArray());
            handleTabs(tempDy);
        }
    }

    /**
     * 其他维度成员选择F7回调
     */
    private void closeCallBackOtherDimSel(String dimNumber, ExamineModelPojo examineModelPojo, ClosedCallBackEvent evt) {
        // Replaces the conditions of the matching range dimension with the picked rows, taking id
        // from "mid", range from "scope" and marking variables, and then redraws.
        DynamicObjectCollection returnData = (DynamicObjectCollection) evt.getReturnData();
        if (returnData == null || returnData.size() == 0) {
            return;
        }
        List<ExamineRangePojo> examineDimensionExamineRangePojoList = examineModelPojo.getExamineDimensionExamineRangePojoList();
        for (ExamineRangePojo examineRangePojo : examineDimensionExamineRangePojoList) {
            if (!examineRangePojo.getNumberString().equals(dimNumber)) {
                continue;
            }
            List<MemberCondition> examineRangeMemberConditionList = new ArrayList<>(returnData.size());
            examineRangePojo.setExamineRangeMemberConditionList(examineRangeMemberConditionList);
            for (DynamicObject dynamicObject : returnData) {
                MemberCondition memberCondition = new MemberCondition();
                examineRangeMemberConditionList.add(memberCondition);
                String number = dynamicObject.getString("number");
                memberCondition.setId(dynamicObject.getString("mid"));
                memberCondition.setNumber(number);
                memberCondition.setName(dynamicObject.getString("name"));
                memberCondition.setRange(dynamicObject.getString("scope"));
                memberCondition.setVariable(TemplateVarCommonUtil.checkIsVar(number, dimNumber));
            }
        }
        invokeCustom(examineModelPojo, getView());
    }

    /**
     * 单位维度编辑页回调
     */
    private void closeCallBackOrgSel(ExamineModelPojo examineModelPojo, ClosedCallBackEvent evt) {
        // Same as the other dimensions for Entity, but also keeps the long number and marks rows
        // of the property type.
        DynamicObjectCollection returnData = (DynamicObjectCollection) evt.getReturnData();
        if (returnData == null || returnData.size() == 0)
            return;
        List<ExamineRangePojo> examineDimensionExamineRangePojoList = examineModelPojo.getExamineDimensionExamineRangePojoList();
        for (ExamineRangePojo examineRangePojo : examineDimensionExamineRangePojoList) {
            if (!examineRangePojo.getNumberString().equals(SysDimensionEnum.Entity.getNumber()))
                continue;
            List<MemberCondition> examineRangeMemberConditionList = new ArrayList<>(returnData.size());
            examineRangePojo.setExamineRangeMemberConditionList(examineRangeMemberConditionList);
            for (DynamicObject dynamicObject : returnData) {
                MemberCondition memberCondition = new MemberCondition();
                examineRangeMemberConditionList.add(memberCondition);
                memberCondition.setId(dynamicObject.getString("mid"));
                memberCondition.setNumber(dynamicObject.getString("number"));
                memberCondition.setName(dynamicObject.getString("name"));
                memberCondition.setRange(dynamicObject.getString("scope"));
                memberCondition.setLongnumber(dynamicObject.getString("longnumber"));
                String type = dynamicObject.getString("type");
                memberCondition.setProp(RangeF7PropertyCataEnum.Property.getIndex().equals(type));
                memberCondition.setVariable(TemplateVarCommonUtil.checkIsVar(dynamicObject.getString("number"),
                        SysDimensionEnum.Entity.getNumber()));
            }

        }
        invokeCustom(examineModelPojo, getView());
    }

    /**
     * 指标维度编辑页回调
     */
    private void closeCallBackMetricSel(ExamineModelPojo examineModelPojo, ClosedCallBackEvent evt) {
        // Only the first selected Metric row is used. The Metric range is replaced with that
        // member at range ONLY, or left empty when the member is not in the model cache.
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) evt.getReturnData();
        if (CollectionUtils.isEmpty(returnData)) {
            return;
        }
        ListSelectedRow listSelectedRow = returnData.get(0);
        List<ExamineRangePojo> examineDimensionExamineRangePojoList = examineModelPojo.getExamineDimensionExamineRangePojoList();
        for (ExamineRangePojo examineRangePojo : examineDimensionExamineRangePojoList) {
            if (examineRangePojo.getNumberString().equals(SysDimensionEnum.Metric.getNumber())) {
                List<MemberCondition> examineRangeMemberConditionList = new ArrayList<>(1);
                examineRangePojo.setExamineRangeMemberConditionList(examineRangeMemberConditionList);
                Map<String, Object> dataMap = listSelectedRow.getDataMap();
                Long memberidLong = Convert.toLong(dataMap.get("memberid"));
                Member member = getIModelCacheHelper().getMember(SysDimensionEnum.Metric.getNumber(), memberidLong);
                if (member != null) {
                    MemberCondition memberCondition = new MemberCondition();
                    memberCondition.setId(String.valueOf(dataMap.get("memberid")));
                    memberCondition.setNumber(String.valueOf(dataMap.get("number")));
                    memberCondition.setName(String.valueOf(dataMap.get("name")));
                    memberCondition.setRange(String.valueOf(RangeEnum.ONLY.getIndex()));
                    memberCondition.setVariable(TemplateVarCommonUtil.checkIsVar(String.valueOf(dataMap.get("number")),
                            SysDimensionEnum.Metric.getNumber()));
                    examineRangeMemberConditionList.add(memberCondition);
                }
            }
        }

        invokeCustom(examineModelPojo, getView());
    }

}

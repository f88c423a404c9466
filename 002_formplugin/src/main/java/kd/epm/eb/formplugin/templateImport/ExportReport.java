/*
 * Builds one Excel workbook from several report templates. afterCreateNewData decodes the
 * template-to-member map sent by the parent form, and gettempMessage turns each template into a
 * model and a spread manager. Each template is then rendered on the page spread and filled with
 * OLAP data, formula values and a page-dimension header, and the front end is asked to send the
 * finished sheet back. showPreviewForm collects the returned sheets until their count matches
 * processSize in the page cache, merges them with createSheet under the sheet names cached per
 * index, and exports the book. The current model and spread manager live in fields and in
 * page-cache entries, and the getters rebuild them from the cache when a field is empty.
 */
package kd.epm.eb.formplugin.templateImport;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.spread.event.ISpreadAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.business.template.TemplateFormulaUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.enums.SpreadTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.spread.util.GZIPUtils;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.report.reportview.DynamicReportProcess;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.adaptor.OlapQuerySync.ViewArea;
import kd.epm.eb.spread.adaptor.SpreadJsAction;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.command.style.CellStyleInfo;
import kd.epm.eb.spread.command.style.VerticalAlignEnum;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.DefaultTemplateModel;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateFactory;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.afix.serializer.FixtemplateSerializerUtil;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.pageviewpanel.PageViewPanelDraw;
import kd.epm.eb.spread.template.spread.IReportModelSupport;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.EbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.book.EBook;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;
import kd.epm.eb.spread.template.spreadmanager.fix.FixSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.serializer.EbSpreadManagerSerializerUtil;
import kd.epm.eb.spread.template.spreadmanager.serializer.afix.FixSpreadManagerSerializerUtil;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.viewpointdim.DefaultViewPointDimensionEntry;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class ExportReport extends AbstractFormPlugin implements IReportModelSupport {
    /**
     * Sends spread commands (rebuild, value updates, styling, row and column changes, export) to
     * the control named by getSpreadKey; it is created in initialize.
     */
    private SpreadContainer spreadInvoker;
    /**
     * Current spread manager, set per template in afterCreateNewData. getEbSpreadManager and
     * getSpreadManager both return it when set, but fall back to different page-cache keys when it
     * is null.
     */
    protected IEbSpreadManager ebSpreadManager = null;
    /**
     * Current template model. When it is null, getTemplateModel parses the model from the page
     * cache on every call and does not store the result here.
     */
    private ITemplateModel templateModel = null;
    /**
     * Decoded book JSON strings in the order showPreviewForm receives them; createSheet uses the
     * first one as the base book and appends the others to it.
     */
    private LinkedList<String> spreadjs = new LinkedList<>();
    /**
     * Count of sheets received by showPreviewForm; the merge and export start when its text equals
     * the cached processSize.
     */
    private int i;
    /**
     * Read lazily from the taskprocessid show parameter; both null and 0 count as not yet read.
     */
    private Long taskprocessid;
    private String processType;
    private static final Log log = LogFactory.getLog(ExportReport.class);
    /**
     * 缓存表模型关键字
     */
    public static final String SPREAD_MANANGER_CACHE_KEY = "spread_mananger_cache_key";
    // 修改单元格公式不加拆分线 默认 不加
    private boolean isDivideCell = false;

    @Override
    public void initialize() {
        // The key must match the one given to SpreadJsAction in getSpreadDataModelService so that
        // both address the same control.
        spreadInvoker = new SpreadContainer(this.getView(), getSpreadKey());
        addSpreadService();
    }

    /**
     * 绑定服务
     */
    private void addSpreadService() {
        // 获取页面上Spread控件
        this.getView().addService(ISpreadAction.class, (ISpreadAction) getSpreadDataModelService());
    }

    /**
     * 获取表服务
     */
    protected Object getSpreadDataModelService() {
        // The action is given this plugin and the spread key. The callback names used later,
        // showPreviewForm and closeView, match public methods here that each take one Object
        // argument.
        return new SpreadJsAction(this, getSpreadKey());
    }

    private String getSpreadKey() {
        return "template_spread";
    }

    private Long getTaskProcessId() {
        // A stored 0 is treated like null, so the parameter is read again on the next call;
        // IDUtils.toLong decides what an absent parameter becomes.
        if (this.taskprocessid == null || this.taskprocessid == 0L) {
            this.taskprocessid = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("taskprocessid"));
        }
        return this.taskprocessid;
    }

    public String getProcessType() {
        // A missing parameter leaves the field null, so the parameter is looked up again on each
        // later call.
        if (this.processType == null) {
            this.processType = (String) this.getView().getFormShowParameter().getCustomParam("processtype");
        }
        return this.processType;
    }

    /**
     * The field keeps its previous value when the parameter is absent or empty; it defaults to
     * false.
     */
    public boolean isDivideCell() {
        Object isDivideCellObj = this.getView().getFormShowParameter().getCustomParam("isDivideCell");
        if (isDivideCellObj != null && StringUtils.isNotEmpty(isDivideCellObj.toString())) {
            // Boolean.parseBoolean accepts only "true" in any letter case, so "TRUE" gives true
            // while "yes" or "1" give false.
            isDivideCell = Boolean.parseBoolean(isDivideCellObj.toString());
        }
        return isDivideCell;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        try {
            log.info((String) this.getView().getFormShowParameter().getCustomParam("temp"));
            // The temp parameter is a Base64 Java-serialized map. Its keys are the primary keys of
            // the template entities, and each value is a String-to-Long map that gettempMessage
            // passes to setDefaultDimMember. An absent parameter throws a NullPointerException
            // here, which the outer catch reports to the parent.
            Map<String, Map<String, Long>> temp = (Map<String, Map<String, Long>>) SerializationUtils.deSerializeFromBase64(this.getView().getFormShowParameter().getCustomParam("temp").toString());
            Map<String, Long> pageEntityMember = new HashMap(16);
            Object pageEntityMemberParam = this.getView().getFormShowParameter().getCustomParam("pageEntityMember");
            // Optional JSON object whose keys become entity member numbers and whose values become
            // member ids in setTemplatePageViewEntity; a blank or missing value keeps the empty
            // map.
            if (pageEntityMemberParam != null && StringUtils.isNotBlank(pageEntityMemberParam.toString())) {
                pageEntityMember = JSONUtils.parse(pageEntityMemberParam.toString(), Map.class);
            }
            // The result is a HashMap, so templates are rendered and named in hash-iteration
            // order, not in the order of the temp map.
            Map<String, Map<ITemplateModel, IEbSpreadManager>> processAndTempaltemap = gettempMessage(temp, pageEntityMember);
            // 按照模板创建sheet，模板名称按创建顺序对应sheet名称
            Map<String, String> tempAndName = new HashMap(16);
            // 按照模板遍历，生成spread，传给前台JS
            int num = 0;
            // k counts the non-empty templates sent to the front end; it is the
            // sheet-name index and is cached as processSize.
            int k = 0;
            for (Entry<String, Map<ITemplateModel, IEbSpreadManager>> map_message : processAndTempaltemap.entrySet()) {
                // The limit is checked before each template group, so the template that crosses it
                // is still fully rendered. Example: with templates of 400 by 800 cells each, the
                // first passes at num 0, the second passes at num 320000, and num reaches 640000,
                // so a third would be skipped. The finally block still runs after this return.
                if (num > 500000) {// 最大单元格上限50w
                    return;
                }

                for (final Entry<ITemplateModel, IEbSpreadManager> temp_message : map_message.getValue().entrySet()) {
                    try {
                        // gettempMessage puts exactly one pair into each inner map, so this branch
                        // runs for every template. It sets the field and the isOne flag, and
                        // showPreviewForm uses that flag to choose the export title.
                        if (map_message.getValue().size() == 1) {
                            setEbSpreadManager(map_message.getValue().entrySet().iterator().next().getValue());
                            getPageCache().put("isOne", "1");
                        }
                        ITemplateModel iTemplateModel = temp_message.getKey();
                        IEbSpreadManager SpreadManager = temp_message.getValue();
                        // 加缓存，为了适应前台按模板循环

                        setEbSpreadManagerCache(SpreadManager);
                        // Both setters write the fields and the page cache. replaceFormulaCells,
                        // addPageDimToReport and modifyName read through them, so these calls must
                        // come before those steps.
                        setTemplateModel(iTemplateModel);

                        // A fixed-layout model ends the whole export. The exception passes the
                        // inner catch unchanged, and the outer catch reports it to the parent and
                        // closes the view.
                        if (iTemplateModel instanceof FixTemplateModel) {
                            throw new UnsupportedOperationException("not support fixTemplate");              //不支持固定表样
                        } else {
                            // The name is cached under index k before the emptiness test. If the
                            // template is then skipped, k does not advance, so the next template
                            // overwrites that index with its own name.
                            putTempNameToChache(k, iTemplateModel, tempAndName);                            ///将sheet名缓存

                            IEBook ieBook = SpreadManager.getEbook();

                            // 空模板跳过
                            if (ieBook.getSheet(0).getValueAreaRowStart() > 0) {
                                // Reached only when the value area starts below row 0; a sheet
                                // whose value area starts at row 0 is skipped without being sent.
                                // The book JSON is gzip-compressed and Base64-encoded, and
                                // showPreviewForm strips the same six-character "base64" prefix
                                // when the sheet comes back.
                                byte[] bb;
                                try {
                                    // 将表数据压缩并转为base64
                                    String spreadjson = ieBook.toJsonWithRealRowCol();
                                    bb = Base64.getEncoder().encode(GZIPUtils.compress(spreadjson));
                                } catch (java.io.UncheckedIOException ex) {
                                    // Compression failures surface as a business exception
                                    // carrying the original message.
                                    throw new KDBizException(ex.getMessage());
                                }
                                // The page has one spread control, so each template's book
                                // replaces the previous one before being filled, read back and
                                // replaced again.
                                this.spreadInvoker.rebuildSpread("base64" + new String(bb));    //重置spread
                                // 取单元格上限 只取valueArea 部分
                                ViewArea viewArea = new ViewArea(SpreadManager.getEbook().getSheet(0).getValueAreaRowStart(), SpreadManager.getEbook().getSheet(0).getRealMaxRows(),
                                        SpreadManager.getEbook().getSheet(0).getValueAreaColStart(), SpreadManager.getEbook().getSheet(0).getRealMaxCols());
                                // Adds this sheet's end row times end column to the running total
                                // that the 500000 check reads.
                                num += putMaxCellNum(viewArea);
                                // 查询并填充单元格数据
                                refreshDyCellData(iTemplateModel, SpreadManager, viewArea);
                                // 单元格公式替换成单元格值
                                this.replaceFormulaCells();
                                // Centers every formula area vertically; the areas come from the
                                // keys of the manager's formula map.
                                updateFormulaCellStyle();
                                // Header rows and columns are inserted only after the data and
                                // formula values have been written.
                                this.addPageDimToReport();
                                updatePageDimCellStyle();
                                // Asks the front end for its current spread JSON, which comes back
                                // through showPreviewForm. The export waits for one reply per sent
                                // template.
                                this.spreadInvoker.getSpreadJson("showPreviewForm");
                                // k counts only the sheets actually sent. processSize is rewritten
                                // after each one, so it holds the final total once the loop ends.
                                k++;
                                // 记录已处理的模板数量
                                getPageCache().put("processSize", k + "");
                            }
                        }

                    } catch (Exception ex) {
                        log.error(ex);
                        // Rethrown so that the outer catch reports the error to the parent and
                        // closes the view.
                        throw ex;
                    }
                }
            }
        } catch (Exception ex) {
            log.error(ex);
            this.getView().returnDataToParent(ResManager.loadResFormat("导出数据发生异常：%1", "ExportReport_2", "epm-eb-formplugin", ThrowableHelper.toString(ex)));
            this.getView().close();
            throw ex;
        } finally {
            // Runs in every outcome, including the early return at the cell limit. After an error
            // it follows the error message already returned; on success it is sent before the
            // exported sheets come back through the callbacks.
            this.getView().returnDataToParent("close");
        }
    }

    private ITemplateModel getTemplateModel() {

        // Without the field, the model is rebuilt from the cached JSON using its stored type. An
        // unknown or missing type gives null, and callers then skip their work.
        if (this.templateModel == null) {
            String templateModelStr = getPageCache().get("templateModel");

            String templateModelType = getPageCache().get("templateModelType");
            if (StringUtils.equals(templateModelType, "DefaultTemplateModel")) {
                return TemplateModelJSONUtil.parseITemplateModel(templateModelStr);
            } else if (StringUtils.equals(templateModelType, "FixTemplateModel")) {
                return FixtemplateSerializerUtil.read(templateModelStr);
            }
            return null;
        }
        return this.templateModel;
    }

    private IEbSpreadManager getEbSpreadManager() {
        // A cached spreadType of "fix" selects the fixed-layout reader, and any other value
        // selects the dynamic reader. An empty cache entry returns the null field.
        if (this.ebSpreadManager == null) {
            String ebSpreadManager = getPageCache().get("ebSpreadManager");
            if (StringUtils.isNotEmpty(ebSpreadManager)) {
                String spreadType = getPageCache().get("spreadType");
                if (StringUtils.equals("fix", spreadType)) {
                    return FixSpreadManagerSerializerUtil.read(ebSpreadManager);
                } else {
                    return EbSpreadManagerSerializerUtil.read(ebSpreadManager);
                }
            }
        }
        return ebSpreadManager;
    }

    private void setEbSpreadManagerCache(IEbSpreadManager ebSpreadManager) {
        // A null manager is ignored, so the previous field and cache entries stay. spreadType
        // records which reader getEbSpreadManager should use.
        if (ebSpreadManager != null) {
            this.ebSpreadManager = ebSpreadManager;
            getPageCache().put("ebSpreadManager", EbSpreadManagerSerializerUtil.toJson(ebSpreadManager));
            getPageCache().put("spreadType", ebSpreadManager instanceof FixSpreadManager ? "fix" : "dynamic");
        }
    }

    private void setTemplateModel(ITemplateModel templateModel) {
        // Only the two known model classes are written to the cache. Any other model type sets the
        // field but leaves the earlier cache entries in place.
        if (templateModel != null) {
            this.templateModel = templateModel;

            if (templateModel instanceof DefaultTemplateModel) {
                getPageCache().put("templateModelType", "DefaultTemplateModel");
                getPageCache().put("templateModel", TemplateModelJSONUtil.toJSONString(templateModel));
            } else if (templateModel instanceof FixTemplateModel) {
                getPageCache().put("templateModelType", "FixTemplateModel");
                getPageCache().put("templateModel", FixtemplateSerializerUtil.toJson(templateModel));
            }
        }
    }

    private void setPageDimCellStyle() {
        // Sets one row height per page view dimension, starting at row 0, and widens column 0.
        // Example: with two page view dimensions, rows 0 and 1 get height 30 and column 0 gets
        // width 50.
        List<Integer> rowindexs = new ArrayList<>(16);
        IEbSpreadManager ebSpreadManager = this.getEbSpreadManager();
        if (ebSpreadManager == null) {
            return;
        }
        Map<String, PageViewDimMember> pageViewDims = ebSpreadManager.getPageViewDims();
        for (int k = 0; k < pageViewDims.size(); k++) {
            rowindexs.add(k);
        }
        this.spreadInvoker.setRowsHeight(rowindexs, 30);
        List<Integer> columns = new ArrayList<>(1);
        columns.add(0);
        this.spreadInvoker.setColumnsWidth(columns, 50);
    }

    private int putMaxCellNum(ViewArea viewArea) {
        // Counts from the sheet origin, not from the value-area start. Example: an end row of 100
        // and an end column of 50 count as 5000 cells, whatever the start row and column are.
        return viewArea.getEndrow() * viewArea.getEndcol();
    }

    private void putTempNameToChache(int k, ITemplateModel iTemplateModel, Map<String, String> tempAndName) {
        // 处理 sheet name
        String name = getPageCache().get("sheet");
        if (name != null) {
            Map<String, String> parse = (Map<String, String>) SerializationUtils.deSerializeFromBase64(name);
            parse.put(k + "", iTemplateModel.getTemplateBaseInfo().getName());
            getPageCache().put("sheet", SerializationUtils.serializeToBase64(parse));
        } else {
            tempAndName.put(k + "", iTemplateModel.getTemplateBaseInfo().getName());
            getPageCache().put("sheet", SerializationUtils.serializeToBase64(tempAndName));
        }
    }

    /**
     * 设置缓存变量
     *
     * @param templateModel
     * @param spreadManage
     */
    private void setCacheVar(ITemplateModel templateModel, IEbSpreadManager spreadManage) {
        // 直接从templateModel中获取
        if (spreadManage != null) {
            // The process id, process type and the template's variable string are set on the
            // manager before the page panel is drawn, because setCacheVar is called ahead of
            // build().
            spreadManage.setProcessId(this.getTaskProcessId());
            spreadManage.setProcessType(this.getProcessType());
            spreadManage.setVarFlagStr(templateModel.getTemplateBaseInfo().getVarBase());
        }
    }

    /**
     * 按模板构建模板模型和表格管理器
     *
     * @param map
     * @return
     */
    private Map<String, Map<ITemplateModel, IEbSpreadManager>> gettempMessage(Map<String, Map<String, Long>> map, Map<String, Long> pageEntityMember) {
        // The result is keyed by template primary key, and each value holds a single
        // model-to-manager pair.
        Map<String, Map<ITemplateModel, IEbSpreadManager>> processAndTempaltemap = new HashMap(16);

        for (Entry<String, Map<String, Long>> mapEntry : map.entrySet()) {
            // The map key is used as the primary key of eb_templateentity, and the loaded object
            // is read without a null check.
            DynamicObject dyna = BusinessDataServiceHelper.loadSingle(mapEntry.getKey(), "eb_templateentity");
            BgTemplate templateBaseInfo = new BgTemplate();

            // Templates of the BCMFLOAT type fall into the empty branch, so they add no entry and
            // produce no sheet.
            if (BgTemplateTypeEnum.BCMFLOAT.getNumber().equals(dyna.getInt("templatetype") + "")) {

            } else {
                templateBaseInfo.setVarBase(dyna.getString("varbaseforeb"));
                templateBaseInfo.setId(dyna.getLong("id"));
                templateBaseInfo.setName(dyna.getString("name"));
                templateBaseInfo.setNumber(dyna.getString("number"));
                templateBaseInfo.setTemplatetype(dyna.getInt("templatetype"));
                templateBaseInfo.setDataunit(dyna.getString("dataunit"));
                templateBaseInfo.setModelID(dyna.getLong("model.id"));
                templateBaseInfo.setCatalog(dyna.getLong("templateCatalog.id"));
                templateBaseInfo.setDatasetID(dyna.getLong("dataset.id"));
                // The spread type is always set to report, whatever the entity stores.
                templateBaseInfo.setSpreadType(SpreadTypeEnum.SPREADTYPE_REPORT.getIndex());

                ITemplateModel templateModel = null;
                String data = (String) dyna.get("data");
                // Stored data JSON is parsed into a model; without data, the factory builds a
                // blank model for the template type, and a null model is skipped.
                if (!StringUtils.isEmpty(data)) {
                    // 解析内容模型
                    templateModel = TemplateModelJSONUtil.parseITemplateModel(data);
                } else {
                    // 按模板类型新建模型
                    templateModel = TemplateFactory.buildTemplateModel(String.valueOf(templateBaseInfo.getTemplatetype()));
                }
                if (templateModel == null) {
                    continue;
                }
                templateModel.setTemplateBaseInfo(templateBaseInfo);
                // Entity members from the show parameter are added before the page panel is built.
                setTemplatePageViewEntity(templateModel, pageEntityMember);
                IEbSpreadManager spreadManager = null;
                if (templateModel instanceof FixTemplateModel) {

                    spreadManager = new FixSpreadManager();
                    // Every dataset dimension the template does not place is added as a viewpoint
                    // before the manager reads the model.
                    this.checkDimensionisAll(templateModel);
                    //特别处理下固定表样 在 spreadManage上的 cache  模板变量缓存
                    setCacheVar(templateModel, spreadManager);

                    PageViewPanelDraw pageViewPanelDraw = new PageViewPanelDraw(null, templateModel, spreadManager);
                    // In the fixed-layout branch, initModelObj runs after the panel object is
                    // created but before the panel is built.
                    spreadManager.initModelObj(templateModel);


                    // The panel is built without page locking, with permission checks on, and
                    // without hiding target dimensions, the same settings as the dynamic branch.
                    pageViewPanelDraw.setNeedlockpage(false);
                    pageViewPanelDraw.setNeedCheckPerm(true);
                    //不隐藏目标维
                    pageViewPanelDraw.setShowHideDim(false);
                    //设置默认维度成员
                    pageViewPanelDraw.setDefaultDimMember(mapEntry.getValue());
                    //绘制多维页面看板到表格上
                    pageViewPanelDraw.build();
                    //构建报表
                    spreadManager.buildReportManager(templateModel);

                } else {
                    spreadManager = new EbSpreadManager();
                    this.checkDimensionisAll(templateModel);
                    spreadManager.initModelObj(templateModel);

                    // The dynamic book starts with one sheet named after the template number, and
                    // that sheet keeps cell styles.
                    IEBook ieBook = new EBook(new String[]{templateModel.getTemplateBaseInfo().getNumber()});
                    spreadManager.setEbook(ieBook);
                    ieBook.getSheet(0).setStyleCell(true);
                    //特别处理下动态表 在 spreadManage上的 cache  模板变量缓存
                    setCacheVar(templateModel, spreadManager);

                    PageViewPanelDraw pageViewPanelDraw = new PageViewPanelDraw(null, templateModel, spreadManager);

                    pageViewPanelDraw.setNeedlockpage(false);
                    pageViewPanelDraw.setNeedCheckPerm(true);
                    pageViewPanelDraw.setShowHideDim(false);
                    pageViewPanelDraw.setDefaultDimMember(mapEntry.getValue());
                    //绘制多维页面看板到表格上
                    pageViewPanelDraw.build();
                    // The report is built after the page panel has been drawn on the manager.
                    spreadManager.buildReportManager(templateModel);

                }
                // Copies the template's formula map to the manager, where replaceFormulaCells and
                // getFormulaAreas later read it.
                spreadManager.setFormulaMap(templateModel.getFormulaMap());

                Map<ITemplateModel, IEbSpreadManager> tempalteMap = new HashMap(16);
                tempalteMap.put(templateModel, spreadManager);
                processAndTempaltemap.put(mapEntry.getKey(), tempalteMap);
            }
        }
        // When isReportQuery is present with any value, every template entity whose catalog is -1
        // is deleted, after all templates have already been loaded above.
        if (this.getView().getFormShowParameter().getCustomParam("isReportQuery") != null) {
            DeleteServiceHelper.delete("eb_templateentity", new QFilter[]{new QFilter("templatecatalog", "=", -1L)});
        }
        return processAndTempaltemap;
    }

    private void setTemplatePageViewEntity(ITemplateModel templateModel, Map<String, Long> pageEntityMember) {
        // Only the first page entry whose dimension is the entity dimension gets the members.
        // Nothing changes when there are no page entries or no entity entry.
        if (templateModel != null && CollectionUtils.isNotEmpty(templateModel.getPagemembentry())) {
            Optional<IPageDimensionEntry> optional = templateModel.getPagemembentry()
                    .stream()
                    .filter(entry -> SysDimensionEnum.Entity.getNumber().equals(entry.getDimension().getNumber()))
                    .findFirst();
            // Each map key becomes a member number and its value the member id, and every pair is
            // appended to the entity page entry.
            optional.ifPresent(pageDimensionEntry -> pageEntityMember.forEach((key, value) -> {
                IDimensionMember dimensionMember = new DefaultDimMember();
                dimensionMember.setId(value);
                dimensionMember.setNumber(key);
                pageDimensionEntry.addOneMember(dimensionMember);
            }));
        }
    }

    private String createSheet() {
        // With no received sheets there is nothing to merge, so an empty string is returned.
        if (spreadjs.size() == 0) {
            return "";
        }
        Set<String> list = new HashSet<>(16);
        // 获取sheet名称
        String sheet = getPageCache().get("sheet");
        Map<String, String> parse = new HashMap(16);
        if (sheet != null) {
            parse = (Map<String, String>) SerializationUtils.deSerializeFromBase64(sheet);
        }
        String sheet_json = spreadjs.get(0);
        JSONObject sheet_object = JSONObject.parseObject(sheet_json);
        JSONObject sheets = (JSONObject) sheet_object.get("sheets");
        // This local i shadows the field. It counts the sheets appended to the base book, and
        // sheetCount is later set to i + 1.
        int i = 0;
        for (String json : spreadjs) {
            // The base JSON is always first in the list, and its only sheet is renamed with the
            // index-0 name.
            if (sheet_json.equals(json)) {
                JSONObject sheet_new = (JSONObject) sheets.get(sheets.keySet().toArray()[0]);
                // 处理 sheet name
                String name = getName(parse, list, i);
                sheet_new.put("name", name);
            } else {
                // Each other JSON gets the next index. Its first sheet is renamed, given that
                // index and stored in the base book under its name. Example: three JSON strings
                // end with i at 2, so sheetCount becomes 3.
                i++;
                JSONObject object = JSONObject.parseObject(json);
                JSONObject sheets_new = (JSONObject) object.get("sheets");
                JSONObject sheets_new1 = (JSONObject) sheets_new.get(sheets_new.keySet().toArray()[0]);
                // 处理 sheet name
                String name = getName(parse, list, i);
                sheets_new1.put("name", name);
                sheets_new1.put("index", i);
                sheets.put(name, sheets_new1);
            }
        }
        // 修改book
        sheet_object.put("sheetCount", i + 1);
        // The first sheet is made the active one in the merged book.
        sheet_object.put("activeSheetIndex", 0);
        String pJson = JSONObject.toJSONString(sheet_object);
        // The merged book is compressed and encoded the same way as in afterCreateNewData, with
        // the same "base64" prefix.
        String encodedJson = new String(Base64.getEncoder().encode(GZIPUtils.compress(pJson)));
        return "base64" + encodedJson;
    }

    private String getName(Map<String, String> parse, Set<String> list, int i) {
        // A name already used gets its index appended. Example: two templates both named "A" at
        // indexes 0 and 1 become "A" and "A1". When no name is cached for the index, null is
        // recorded and returned.
        String name = parse.get(i + "");
        if (name != null) {
            if (list.contains(parse.get(i + ""))) {
                name = name + (i + "");
            }
        }
        list.add(name);
        return name;
    }

    private boolean isShowEmptyRow() {
        final FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        final Object isShowEmptyRow = formShowParameter.getCustomParam("isShowEmptyRow");
        // An absent parameter means empty rows stay shown; any value other than "true" in some
        // letter case hides them.
        if (isShowEmptyRow == null) {
            return true;
        }
        return Boolean.parseBoolean(isShowEmptyRow.toString());
    }

    private boolean isShowEmptyCol() {
        final FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        final Object isShowEmptyCol = formShowParameter.getCustomParam("isShowEmptyCol");
        // Same rule as for rows: absent means shown, and only "true" in some letter case keeps
        // empty columns visible.
        if (isShowEmptyCol == null) {
            return true;
        }
        return Boolean.parseBoolean(isShowEmptyCol.toString());
    }

    private void refreshDyCellData(ITemplateModel iTemplateModel, IEbSpreadManager spreadManager, ViewArea viewArea) {
        DynamicReportProcess dyReportProcess = new DynamicReportProcess();
        dyReportProcess.setEbSpreadManager(spreadManager);
        // Gathers the dimension members of every cell in the view area. A null result skips both
        // the OLAP query and the empty row and column handling.
        Map<String, Set<CellDimMember>> allDimMems = dyReportProcess.getAllDimensionMembers(viewArea);

        if (allDimMems == null) {
            return;
        }
        // The OLAP query gets the template, the manager, the spread wrapper, this page id, the
        // view area, an empty set, the gathered members and the model cache.
        OlapQuerySync olapQuerySync = new OlapQuerySync(iTemplateModel,
                spreadManager, this.spreadInvoker, getView().getPageId(),
                viewArea, new HashSet<>(16), allDimMems,
                ModelCacheContext.getOrCreate(iTemplateModel.getModelId()));
        //刷新数据
        olapQuerySync.refreshCellData(false);
        //刷新空行空列状态
        hideShowEmptyRowCols(false, this.isShowEmptyCol());
        // Columns are handled before rows. Each call changes the visibility of empty indexes only.
        hideShowEmptyRowCols(true, this.isShowEmptyRow());
    }

    public void hideShowEmptyRowCols(boolean isRow, boolean isVisible) {
        // Reads the field first and otherwise the SPREAD_MANANGER_CACHE_KEY entry. During
        // afterCreateNewData the field is already set by setEbSpreadManagerCache.
        final IEbSpreadManager spreadManager = this.getSpreadManager();
        Set<Integer> indexs = new HashSet<>(16);
        Set<Integer> indexsWithData = new HashSet<>(16); // 保存行或列中有数据的索引
        final ISheet sheet = spreadManager.getEbook().getSheet(0);
        if (sheet != null) {
            final List<List<ECell>> table = sheet.getTable();
            List<ECell> cells = null;

            // The bounds cover the value area, with both end values exclusive.
            int rStart = sheet.getValueAreaRowStart();
            int rEnd = sheet.getRealMaxRows();
            int cStart = sheet.getValueAreaColStart();
            int cEnd = sheet.getRealMaxCols();

            if (isRow) {
                // A row counts as having data as soon as one cell in the column range holds a
                // non-null value; null row lists and null cells are passed over. Example: for rows
                // 3 to 5 with a value only in row 4, rows 3 and 5 remain as empty.
                for (int i = rStart; i < rEnd; i++) {
                    indexs.add(i);
                    for (int j = cStart; j < cEnd; j++) {
                        cells = table.get(i);

                        if (cells == null || cells.get(j) == null || cells.get(j).getValue() == null) {
                            continue;
                        }
                        // 找到行中有数据的一列即可判定此行有数据
                        indexsWithData.add(i);
                        break;
                    }
                }
            } else {
                // Same scan turned around: each column is tested down the value-area rows, using
                // the same column index in every row list.
                for (int i = cStart; i < cEnd; i++) {
                    indexs.add(i);
                    for (int j = rStart; j < rEnd; j++) {
                        cells = table.get(j);

                        if (cells == null || cells.get(i) == null || cells.get(i).getValue() == null) {
                            continue;
                        }
                        // 找到列中有数据的一行即可判定此列有数据
                        indexsWithData.add(i);
                        break;
                    }
                }
            }
            // indexs中会有indexsWithData中的索引，此步骤是为了将所有有数据的行或者列去掉得到所有空行，空列。
            // 此时只要判断indexs中是否有值，即可知道是否有空行或者空列
            indexs.removeAll(indexsWithData);

            if (isRow) {
                // Only the empty indexes are passed, so rows or columns that have data are never
                // hidden or shown here.
                spreadInvoker.setRowsVisible(Lists.newArrayList(indexs), isVisible);
            } else {
                spreadInvoker.setColumnsVisible(Lists.newArrayList(indexs), isVisible);
            }
        }
    }

    public void showPreviewForm(Object param) {
        String spreadserial = ((Map<String, Object>) param).get("data") + "";
        // Drops the six-character "base64" prefix, then decodes and decompresses the rest back
        // into book JSON.
        String spreadjson = spreadserial.substring(6);
        String ssjson = new String(GZIPUtils.uncompress(Base64.getDecoder().decode(spreadjson)));
        spreadjs.add(ssjson);
        // 已接收的表格数
        i++;
        String j = getPageCache().get("processSize");
        String isOne = getPageCache().get("isOne");
        String name = ResManager.loadKDString("报表批量导出", "ExportReport_0", "epm-eb-formplugin");
        // Title precedence: a non-empty modifyName result wins, then the single-export title when
        // isOne is cached, and otherwise the batch title.
        if (StringUtils.isNotEmpty(isOne)) {
            name = ResManager.loadKDString("报表导出", "ExportReport_1", "epm-eb-formplugin");
        }
        if (StringUtils.isNotEmpty(modifyName())) {
            name = modifyName();
        }
        // 全部模板的表格数据都已返回时，合并后导出
        if ((i + "").equals(j)) {
            String sheet = createSheet();
            // The merged book replaces the spread, is exported under the chosen title, and the
            // closeView callback then ends the form.
            this.spreadInvoker.rebuildSpread(sheet);
            this.spreadInvoker.exportExcelFile(name);
            this.spreadInvoker.callbackAction("closeView");
        }
    }

    private void updateFormulaCellStyle() {
        List<CellArea> cellAreas = getFormulaAreas();
        AreasStyle areasStyle = new AreasStyle();
        areasStyle.setRange(cellAreas);
        CellStyleInfo cellStyleInfo = new CellStyleInfo();
        cellStyleInfo.setVa(VerticalAlignEnum.Center);
        areasStyle.setStyle(cellStyleInfo);
        areasStyle.setStyle(cellStyleInfo);
        spreadInvoker.setCellStyle(Collections.singletonList(areasStyle));
    }

    private void updatePageDimCellStyle() {
        CellArea cellArea = getPageDimArea();
        AreasStyle areasStyle = new AreasStyle();
        areasStyle.setRange(Collections.singletonList(cellArea));
        CellStyleInfo cellStyleInfo = new CellStyleInfo();
        cellStyleInfo.setVa(VerticalAlignEnum.Center);
        areasStyle.setStyle(cellStyleInfo);
        areasStyle.setStyle(cellStyleInfo);
        spreadInvoker.setCellStyle(Collections.singletonList(areasStyle));
    }

    /**
     * Without a model, null is returned as the area.
     */
    private CellArea getPageDimArea() {
        ITemplateModel templateModel = getTemplateModel();
        if (templateModel == null) {
            return null;
        }
        List<IPageDimensionEntry> pageMemberEntry = templateModel.getPagemembentry();
        int dimAreaSize = pageMemberEntry.size();
        String startPos = ExcelUtils.xy2Pos(0, 0);
        // Example: three page entries give the range from xy2Pos(0, 0) to xy2Pos(2, 1).
        String endPos = ExcelUtils.xy2Pos(dimAreaSize - 1, 1);
        return new CellArea(startPos + ":" + endPos);
    }

    private List<CellArea> getFormulaAreas() {
        List<CellArea> cellAreas = new ArrayList<>(16);
        IEbSpreadManager spreadManager = getEbSpreadManager();
        Map<String, Map<String, String>> formulaMap = spreadManager.getFormulaMap();
        // An empty formula map gives an empty area list.
        if (formulaMap.size() == 0) {
            return cellAreas;
        }
        formulaMap.keySet().forEach(k -> cellAreas.add(new CellArea(k)));
        return cellAreas;
    }

    private void replaceFormulaCells() {
        IEbSpreadManager spreadManager = getEbSpreadManager();
        Map<String, Map<String, String>> formulaMap = spreadManager.getFormulaMap();
        // Formulas are replaced only when the manager has a formula map with entries and a model
        // can be read from the field or the cache.
        if (formulaMap.size() == 0) {
            return;
        }
        ITemplateModel templateModel = getTemplateModel();
        if (templateModel == null) {
            return;
        }
        String dataUnit = templateModel.getTemplateBaseInfo().getDataunit();
        String processType = this.getProcessType();
        // The entity number comes from the parent view's page cache, not from this form's
        // parameters.
        String entityNumber = this.getView().getParentView().getPageCache().get("current_entity_number");
        Long processId = this.getTaskProcessId();
        Long modelId = spreadManager.getModelobj().getId();
        TemplateFormulaUtil instance = TemplateFormulaUtil.getInstance();
        List<ECell> cells = new ArrayList<>(16);
        formulaMap.forEach((key, value) -> {
            // Each formula-map key is an area. Its formula value is computed from the data unit,
            // formula type, process type and id, entity and model, then prefixed with preText
            // (null or empty becomes ""). The text is expanded into cells for that area, using the
            // divide setting read from the show parameter.
            String formulaValue = instance.getFormulaValue(dataUnit, value.get("formulaType"), processType, processId, entityNumber, modelId);
            String preText = value.get("preText");
            cells.addAll(instance.getAllAreaCells(key, (StringUtils.isEmpty(preText) ? "" : preText) + formulaValue, isDivideCell()));
        });
        // All formula cells are sent to the spread in one update.
        this.spreadInvoker.updateCellValue2(cells);
    }

    private String modifyName() {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String parentFormId = showParameter.getParentFormId();
        // Only these two parent forms get a custom file name; for any other parent the default
        // title is used.
        if (StringUtils.equals(parentFormId, "eb_executetask") || StringUtils.equals(parentFormId, "eb_reportbyscheme")) {
            Long modelId = IDUtils.toLong(showParameter.getCustomParam("modelId"));
            Long org = IDUtils.toLong(showParameter.getCustomParam("org"));
            Long version = IDUtils.toLong(showParameter.getCustomParam("version"));

            // Any id that is 0 means no custom name.
            if (modelId == 0L || version == 0L || org == 0L) {
                return "";
            }
            IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(modelId);

            // 文件名：报表名称_组织名称_版本名称
            String templateJson = getPageCache().get("templateModel");
            // The cached model is the last one set, so during a batch the name uses that template.
            // Example: template "A", organization "B" and version "C" give "A_B_C". A missing
            // member or model gives "".
            if (StringUtils.isNotEmpty(templateJson)) {
                ITemplateModel iTemplateModel = TemplateModelJSONUtil.parseITemplateModel(templateJson);
                Member memberEny = orCreate.getMember(SysDimensionEnum.Entity.getNumber(), org);
                Member memberVer = orCreate.getMember(SysDimensionEnum.Version.getNumber(), version);
                if (memberEny != null && memberVer != null && iTemplateModel != null) {
                    return String.join("_",
                            iTemplateModel.getTemplateBaseInfo().getName(),
                            memberEny.getName(),
                            memberVer.getName());
                }
            }
        }
        return "";
    }

    /**
     * 加载页面维度
     */
    private void addPageDimToReport() {
        ITemplateModel templateModel = getTemplateModel();
        IEbSpreadManager ebSpreadManager = getEbSpreadManager();
        if (ebSpreadManager == null || templateModel == null) {
            return;
        }
        List<IPageDimensionEntry> pagemembentry = templateModel.getPagemembentry();
        Map<String, PageViewDimMember> pageViewDims = ebSpreadManager.getPageViewDims();
        // Without selected page view members there is no header to add.
        if (pageViewDims == null) {
            return;
        }
        List<Integer> colIndexList = new ArrayList<>(16);
        List<Integer> rowIndexList = new ArrayList<>(16);
        List<ECell> pageDimCells = new ArrayList<>(16);

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(templateModel.getModelId());
        // For each page entry whose selected member exists in the model cache, three cells go into
        // column i: the dimension name in row 0, the member name in row 1 and the member number in
        // row 2. A skipped entry leaves its column index unused.
        for (int i = 0; i < pagemembentry.size(); i++) {
            IPageDimensionEntry iPageDimensionEntry = pagemembentry.get(i);
            IDimension dimension = iPageDimensionEntry.getDimension();
            String dimensionNumber = dimension.getNumber();
            PageViewDimMember pageViewDimMember = pageViewDims.get(dimensionNumber);
            if (pageViewDimMember != null) {
                String dimensionMemberNumber = pageViewDimMember.getNumber();
                Member member = modelCacheHelper.getMember(dimensionNumber, dimensionMemberNumber);
                if (member != null) {
                    String memberName = member.getName();
                    String dimName = member.getDimension().getName();
                    String number = member.getNumber();
                    ECell dimCell = new ECell();
                    dimCell.setValue(dimName);
                    dimCell.setRowAndCol(0, i);
                    pageDimCells.add(dimCell);

                    ECell memberCell = new ECell();
                    memberCell.setValue(memberName);
                    memberCell.setRowAndCol(1, i);
                    pageDimCells.add(memberCell);

                    ECell numberCell = new ECell();
                    numberCell.setValue(number);
                    numberCell.setRowAndCol(2, i);
                    pageDimCells.add(numberCell);

                    colIndexList.add(i);
                }
            }
        }
        // Three rows are always inserted at 0 to 2, while columns are inserted only for the
        // entries that got cells.
        for (int j = 0; j < 3; j++) {
            rowIndexList.add(j);
        }
        // Rows and columns are inserted before the values are written, so the new cells land in
        // the inserted space.
        spreadInvoker.insertRowCol(rowIndexList, colIndexList, false);
        this.spreadInvoker.updateCellValue2(pageDimCells);
        setPageDimCellStyle();
    }

    public void closeView(Object param) {
        // Invoked through the closeView callback after the export; it reports success to the
        // parent and then closes.
        this.getView().returnDataToParent("success");
        this.getView().close();
    }

    protected void checkDimensionisAll(ITemplateModel templateModel) {
        // Templates without base info or with id 0 are left unchanged.
        if (templateModel == null || templateModel.getTemplateBaseInfo() == null || templateModel.getTemplateBaseInfo().getId() == 0) {
            return;
        }

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(templateModel.getModelId());
        Set<String> datasetDims = BgDimensionServiceHelper.getDataSetDims(templateModel.getTemplateBaseInfo().getDatasetID());
        Set<String> templatemodelNumbers = new HashSet<>(16);
        // Collects every dimension number the template already places: hidden, viewpoint and page
        // entries, row and column area dimensions, and the row and column dimension list.
        for (IViewPointDimensionEntry iViewPointDimensionEntry : templateModel.getHidedimentry()) {
            templatemodelNumbers.add(iViewPointDimensionEntry.getDimension().getNumber());
        }
        for (IViewPointDimensionEntry iViewPointDimensionEntry : templateModel.getViewpointmembentry()) {
            templatemodelNumbers.add(iViewPointDimensionEntry.getDimension().getNumber());
        }
        for (IPageDimensionEntry iPageDimensionEntry : templateModel.getPagemembentry()) {
            templatemodelNumbers.add(iPageDimensionEntry.getDimension().getNumber());
        }

        if (templateModel.getAreaRangeEntry() != null) {
            for (IDimension rowdimension : templateModel.getAreaRangeEntry().getRowdimensions()) {
                templatemodelNumbers.add(rowdimension.getNumber());
            }
            for (IDimension coldimension : templateModel.getAreaRangeEntry().getColdimensions()) {
                templatemodelNumbers.add(coldimension.getNumber());
            }
        }

        if (templateModel.getRowcolDims() != null) {
            templatemodelNumbers.addAll(templateModel.getRowcolDims());
        }
        //补充需要的维度.
        for (String dimNumber : datasetDims) {
            if (!templatemodelNumbers.contains(dimNumber)) {
                Dimension dimension = modelCacheHelper.getDimension(dimNumber);
                String membernumber = dimension.getShortNumber() + "None";
                Member none_member = modelCacheHelper.getMember(dimension.getNumber(), membernumber);

                if (none_member == null) {
                    log.error("Dimension: " + dimension.getNumber() + "not search which number = ：" + membernumber);
                    continue;
                }
                IViewPointDimensionEntry viewdimension = new DefaultViewPointDimensionEntry();
                // A new DefaultDimension copies the id, name, number and sequence from the cached
                // dimension, so the entry holds its own dimension object.
                IDimension dimensionCopy = new DefaultDimension();
                dimensionCopy.setId(dimension.getId());
                dimensionCopy.setName(dimension.getName());
                dimensionCopy.setNumber(dimension.getNumber());
                dimensionCopy.setDSeq(dimension.getSeq());
                viewdimension.setDimension(dimensionCopy);

                IDimensionMember dimensionmember = new DefaultDimMember();
                dimensionmember.setNumber(none_member.getNumber());
                dimensionmember.setId(none_member.getId());
                viewdimension.setMember(dimensionmember);
                templateModel.addViewpointmembentry(viewdimension);
            }
        }
        return;
    }

    public IEbSpreadManager getSpreadManager() {
        // Returns the field when set. Otherwise it reads SPREAD_MANANGER_CACHE_KEY, and an empty
        // entry leaves the result null.
        if (ebSpreadManager != null) {
            return ebSpreadManager;
        }
        String serial = this.getPageCache().get(SPREAD_MANANGER_CACHE_KEY);
        if (StringUtils.isNotEmpty(serial)) {
            ebSpreadManager = EbSpreadManagerSerializerUtil.read(serial);
        }
        return ebSpreadManager;
    }

    public void setEbSpreadManager(IEbSpreadManager ebSpreadManager) {
        this.ebSpreadManager = ebSpreadManager;
    }

    public void cacheSpreadManager() {
        // A null manager writes null under the key; otherwise the manager is serialized with the
        // dynamic serializer.
        if (ebSpreadManager == null) {
            this.getPageCache().put(SPREAD_MANANGER_CACHE_KEY, null);
        } else {
            this.getPageCache().put(SPREAD_MANANGER_CACHE_KEY, EbSpreadManagerSerializerUtil.toJson(ebSpreadManager));
        }
    }
}

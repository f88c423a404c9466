/*
 * Swaps the diff-analysis sheet's column dimension for one of the page (common) dimensions.
 * beforeExecute lazily builds the model cache, member permission cache and spread container, and
 * hands the first two to the spread manager; doExecute reads them through the getters, so it
 * relies on that setup. doExecute checks the request, moves the old column dimension back to the
 * page dimensions with one permitted member, loads the new column members, and rebuilds the sheet
 * columns both on the server and in the client spread. It then reloads cell data through
 * RefreshCellDataCommand, and afterExecute caches the updated spread manager.
 */
package kd.epm.eb.formplugin.analyze.command;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.permission.IMemberPermCache;
import kd.epm.eb.common.permission.MemberPermCacheServiceHelper;
import kd.epm.eb.ebSpread.util.GZIPUtils;
import kd.epm.eb.formplugin.analyze.DiffAnalyzeHelper;
import kd.epm.eb.formplugin.analyze.IDiffAnalyzePlugin;
import kd.epm.eb.spread.analyze.DiffAnalyzeScheme;
import kd.epm.eb.spread.command.rangedefined.SheetFrozenInfo;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.template.spreadmanager.DiffCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IDiffAnalyzeSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

/**
 * 切换列维度
 */
public class SwitchColDimensionCommand extends DiffAnalyzeCommand {
    /**
     * Number of the dimension that should become the column dimension; with memNumber and range it
     * selects the new column members through DiffAnalyzeHelper.getMember.
     */
    private String dimNumber;
    private String memNumber;
    private int range;
    /**
     * These four stay null until a setter or beforeExecute fills them.
     */
    private IDiffAnalyzeSpreadManager spreadManager = null;
    private IModelCacheHelper modelCacheHelper = null;
    private IMemberPermCache memberPerm = null;
    private SpreadContainer spreadContainer = null;

    private static final Log log = LogFactory.getLog(SwitchColDimensionCommand.class);

    public SwitchColDimensionCommand(String dimNumber, String memNumber,int range, IDiffAnalyzeSpreadManager spreadManager) {
        this.dimNumber = dimNumber;
        this.memNumber = memNumber;
        this.range = range;
        this.spreadManager=spreadManager;
    }

    @Override
    protected void beforeExecute(IDiffAnalyzePlugin formPlugin) {
        super.beforeExecute(formPlugin);
        // Each resource is built only if a setter has not already supplied it; without a spread
        // manager there is no model id, so nothing is built.
        if (modelCacheHelper == null && spreadManager != null) {
            this.modelCacheHelper = ModelCacheContext.getOrCreate(spreadManager.getModelid());
        }
        if (memberPerm == null && modelCacheHelper != null && spreadManager != null) {
            // The business model passed here is the one resolved from the spread manager's dataset
            // id.
            memberPerm = MemberPermCacheServiceHelper.build(null,
                    spreadManager.getModelid(),
                    modelCacheHelper.getBusModelByDataSet(spreadManager.getDatasetid()),
                    null);
        }
        if (spreadContainer == null) {
            this.spreadContainer = new SpreadContainer(this.formView, formPlugin.getSpreadKey());
        }
        if(spreadManager!=null) {
            // The spread manager is given the same caches this command uses, even when they are
            // still null.
            spreadManager.setModelCacheHelper(modelCacheHelper);
            spreadManager.setMemberPerm(memberPerm);
        }
    }

    @Override
    protected void doExecute(IDiffAnalyzePlugin formPlugin) {
        Dimension colDimension = spreadManager.getColDimension();
        List<Dimension> commonDimension = spreadManager.getCommonDimension();
        List<DiffCellDimMember> rowCellDimMembers = spreadManager.getRowCellDimMembers();
        List<DiffCellDimMember> colCellDimMembers = spreadManager.getColCellDimMembers();
        ISheet sheet = spreadManager.getEbook().getSheet(0);
        DiffAnalyzeScheme schemeConfig = formPlugin.getSchemeConfig();
        // An empty map by default, so getMembers can call containsKey without a null check when
        // the scheme has no config JSON.
        Map<String,String> configMap = new HashMap<>(8);
        if (schemeConfig!=null && StringUtils.isNotEmpty(schemeConfig.getConfigJson())){
            configMap = SerializationUtils.fromJsonString(schemeConfig.getConfigJson(), Map.class);
        }
        // A missing argument or sheet state ends the command silently, without an error.
        if (dimNumber == null) {
            return;
        } else if (memNumber == null) {
            return;
        } else if (colDimension == null) {
            return;
        } else if (commonDimension == null) {
            return;
        }
        //进行切换
        if (colDimension != null && !dimNumber.equals(colDimension.getNumber())) {
            // A dimension that already appears among the row drill members cannot become the
            // column dimension.
            if (rowCellDimMembers != null) {
                for (DiffCellDimMember cellDimMember : rowCellDimMembers) {
                    if (cellDimMember != null && cellDimMember.getDimNumber().equals(dimNumber)) {
                        throw new KDBizException(ResManager.loadKDString(
                                "该维度已被钻取过行。", "DiffAnalyzeSpreadManager_1", "epm-eb-formplugin"
                        ));
                    }
                }
            }
            //当前选中列维度
            String originColDimNumber = colDimension.getNumber();
            String originColDimMember = null;
            //将列维度移动到公共维度上
            Dimension originColDimension = Dimension.loadFormCache(getModelCacheHelper().getDimension(originColDimNumber));
            Dimension newColDimension = null;
            // Keeps the first non-null column member the user has permission on; for example, with
            // columns A (no permission) and B, B is kept.
            if (colCellDimMembers != null && colCellDimMembers.size() > 0) {
                Optional<DiffCellDimMember> cellDimMember = colCellDimMembers.stream()
                        .filter(e -> e != null && !getMemberPerm().isNoperm(e.getDimNumber(),e.getMemNumber()))
                        .findFirst();
                if (cellDimMember.isPresent()) {
                    originColDimMember = cellDimMember.get().getMemNumber();
                    originColDimension.add( Member.loadFormCache(getModelCacheHelper().getMember(originColDimNumber, originColDimMember)));
                }
            }
            // If no column member qualified, falls back to the member whose number equals the
            // dimension number.
            if (originColDimension.getMembers().isEmpty()) {
                originColDimension.add( Member.loadFormCache(getModelCacheHelper().getMember(originColDimNumber, originColDimNumber)));
            }
            for (Dimension dimension : commonDimension) {
                if (dimNumber.equals(dimension.getNumber())) {
                    newColDimension = dimension;
                    break;
                }
            }
            if (newColDimension == null) {
                // 页面维中没有找到维度%1
                throw new KDBizException(ResManager.loadResFormat(
                        "页面维中没有找到维度%1", "DiffAnalyzeSpreadManager_2", "epm-eb-formplugin", dimNumber
                ));
            }
            List<kd.epm.eb.common.cache.impl.Member> cacheMembers = DiffAnalyzeHelper.getMember(
                    getModelCacheHelper(),
                    getMemberPerm(),
                    dimNumber,
                    spreadManager.getDimemsionViews().get(dimNumber),
                    memNumber,
                    range);
            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
                cacheMembers=DiffAnalyzeHelper.defaultCurrentNextYear(cacheMembers);
            }
            // Each check that throws runs before commonDimension is changed, so a rejected switch
            // leaves the page dimensions as they were.
            if (cacheMembers != null && cacheMembers.isEmpty()){
                throw new KDBizException(ResManager.loadResFormat("编码为%1的维度无有效成员。", "DiffAnalyzePlugin_20", "epm-eb-spread",dimNumber));
            }
            commonDimension.remove(newColDimension);
            commonDimension.add(originColDimension);
            if (originColDimension.getMembers().size() > 0) {
                // Hides the page F7 of the dimension leaving the page area, shows the one for the
                // returning dimension, and presets it to the member kept above.
                formView.setVisible(false, new String[]{formPlugin.getF7KeyDimMap().get(newColDimension.getNumber())});
                formView.setVisible(true, new String[]{formPlugin.getF7KeyDimMap().get(originColDimension.getNumber())});
                formView.getModel().setValue(formPlugin.getF7KeyDimMap().get(originColDimension.getNumber()), originColDimension.getMembers().get(0).getId());
            }

            // The column dimension is switched even when cacheMembers is null; in that case the
            // sheet is not rebuilt.
            colDimension = newColDimension;
            spreadManager.setColDimension(colDimension);
            if (cacheMembers != null) {
                //构建新模板
                int maxCol = sheet.getRealMaxCols();
                List<Integer> indexes = new ArrayList<>(maxCol - 1);
                for (int i = maxCol - 1; i > 0; i--) {
                    sheet.delColumn(i);
                    indexes.add(i);
                }
                // Deletes the same column indexes in the client spread so it matches the server
                // sheet.
                getSpreadContainer().deleteRowCol(null,indexes);

                colDimension.clearMember();
                for (kd.epm.eb.common.cache.impl.Member m :cacheMembers) {
                    colDimension.add( Member.loadFormCache(m) );
                }
                // Runs after the loop above, so the columns already added do not change when
                // getMembers replaces the contents of cacheMembers with configured members.
                formPlugin.setMultiSelectMembers(colDimension.getNumber(),getMembers(configMap,dimNumber,cacheMembers));
                formView.setVisible(false,new String[]{formPlugin.getF7KeyDimMapMulti().get(originColDimension.getNumber())});
                formView.setVisible(true,new String[]{formPlugin.getF7KeyDimMapMulti().get(colDimension.getNumber())});
                // Scheme metadata is refreshed before the column partition is rebuilt from the new
                // column dimension.
                spreadManager.setDiffAnalyzeScheme(formPlugin.refreshMetas(formPlugin.getSchemeConfig()));
                spreadManager.buildReportColPartition();
                if (spreadManager.getRowCellDimMembers() != null) {
                    // Row drill members are marked as not refreshed so the data refresh below
                    // processes them again.
                    spreadManager.getRowCellDimMembers().forEach(rc->{
                        if (rc!=null) {
                            rc.setRefreshed(false);
                        }
                    });
                }
                try {
                    // Sends the whole workbook to the client as GZIP-compressed, Base64-encoded
                    // JSON behind a "base64" prefix.
                    String spreadjson = spreadManager.getEbook().toJsonWithRealRowCol();
                    byte[] bb = Base64.getEncoder().encode(GZIPUtils.compress(spreadjson));
                    spreadContainer.rebuildSpread("base64" + new String(bb));
                    // The column dimension was just set, so the first argument is 2 here.
                    spreadContainer.frozenSheet(new SheetFrozenInfo( spreadManager.getColDimension() == null ? 1:2 , null, 1, null));
                    spreadContainer.lockSheets(Collections.singletonList(spreadManager.getEbook().getSheet(0).getSheetName()));
                    spreadContainer.setColumnsWidth(Collections.singletonList(0), 200);
                    spreadContainer.closeToolbar();
                    DiffAnalyzeHelper.refreshGroupNodeType(spreadContainer,spreadManager);
                } catch (Exception e) {
                    // Any failure while rebuilding the client spread is logged and rethrown as a
                    // KDBizException carrying the extracted message.
                    log.error(e);
                    throw new KDBizException( ThrowableHelper.getMessage(e) );
                }

                // refreshMetas is called again here, so the data refresh uses newly refreshed
                // scheme metadata.
                new RefreshCellDataCommand(0, 100,formPlugin.refreshMetas(formPlugin.getSchemeConfig()),spreadManager).execute(formPlugin);
            }
        } else {
            // Reached when the requested dimension is already the column dimension.
            throw new KDBizException(
                    ResManager.loadKDString("当前维度与切换维度相同。", "DiffAnalyzeSpreadManager_0", "epm-eb-formplugin"
                    ));
        }

    }

    /**
     * 方案配置中有该维度的选中成员时以配置为准，否则返回传入的成员
     */
    private List<kd.epm.eb.common.cache.impl.Member> getMembers(Map<String,String> configMap,String dimNumber,List<kd.epm.eb.common.cache.impl.Member> members){
        // Only BudgetPeriod, Entity and AuditTrail map to a config key; other dimensions never
        // take their members from the config.
        String key="";
        switch (dimNumber){
            case "BudgetPeriod":
                key="ebf7_page_budgetperiod";
                break;
            case "Entity":
                key="ebf7_page_entity";
                break;
            case "AuditTrail":
                key="ebf7_page_audittrail";
                break;
            default:
                break;
        }
        if(configMap.containsKey(key)){
            String value=configMap.get(key);
            if (StringUtils.isNotEmpty(value)){
                // Clears and refills the caller's list in place, so the list passed in is changed
                // as well as returned.
                members.clear();
                // The configured value is a JSON list of maps, and each map's "number" entry is
                // resolved to a member of this dimension.
                List<Map<String,String>> valueList =SerializationUtils.fromJsonString(value,List.class);
                for(Map<String,String> memb:valueList){
                    kd.epm.eb.common.cache.impl.Member member=getModelCacheHelper().getMember(dimNumber,memb.get("number"));
                    members.add(member);
                }
            }
        }

        return members;

    }

    @Override
    protected void afterExecute(IDiffAnalyzePlugin formPlugin) {
        // Caching the spread manager afterwards keeps the switched column dimension for later
        // requests.
        super.afterExecute(formPlugin);
        //执行后缓存表格管理器
        formPlugin.cacheSpreadManager();
    }

    public IDiffAnalyzeSpreadManager getSpreadManager() {
        return spreadManager;
    }

    /**
     * Setters return this for chaining; a value set before beforeExecute stops that method from
     * creating its own.
     */
    public SwitchColDimensionCommand setSpreadManager(IDiffAnalyzeSpreadManager spreadManager) {
        this.spreadManager = spreadManager;
        return this;
    }

    public IModelCacheHelper getModelCacheHelper() {
        return modelCacheHelper;
    }

    public SwitchColDimensionCommand setModelCacheHelper(IModelCacheHelper modelCacheHelper) {
        this.modelCacheHelper = modelCacheHelper;
        return this;
    }

    public IMemberPermCache getMemberPerm() {
        return memberPerm;
    }

    public SwitchColDimensionCommand setMemberPerm(IMemberPermCache memberPerm) {
        this.memberPerm = memberPerm;
        return this;
    }

    public SpreadContainer getSpreadContainer() {
        return spreadContainer;
    }

    public SwitchColDimensionCommand setSpreadContainer(SpreadContainer spreadContainer) {
        this.spreadContainer = spreadContainer;
        return this;
    }
}

/*
 * Drives a dialog that imports a member-mapping Excel file for an integration scheme. The
 * attachment panel is capped at one file, and upload/afterRemove keep a JSON list of the uploaded
 * URLs in the page cache under "file_url". On OK, the rows are read and checked against the leaf
 * members of the dimension given in the custom parameters. Valid rows go back to the parent as
 * DataIntegrationMemberMapObj objects; if any row fails, an annotated workbook is downloaded
 * instead. The "type" parameter decides the column layout: for "input", column 0 is the source and
 * column 2 the model member; otherwise column 0 is the model member and column 2 the goal.
 */
package kd.epm.eb.formplugin.dataintegration.plugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.common.utils.excel.ExcelImExportUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.dataintegration.entity.DataIntegrationMemberMapObj;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

/**
 *
 * @desc 数据采集的方案，上传成员映射Excel的插件
 **/
public class DataIntegrationUploadPlugin extends AbstractFormPlugin implements UploadListener {
    protected static Log log = LogFactory.getLog(DataIntegrationUploadPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //为按钮添加事件
        String[] btnName = new String[]{"btnok", "btndownload"};
        this.addClickListeners(btnName);
        AttachmentPanel attach = ((AttachmentPanel) this.getControl("attachmentpanelap"));
        // This plugin listens to the panel itself so that upload and afterRemove keep the cached
        // URL list in step with the attachments.
        attach.addUploadListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        this.getView().setVisible(Boolean.FALSE, new String[]{"newandcover"});
        Map<String, Object> dataMap = new HashMap<>(16);
        // A maxatmcount of 1 limits the panel to a single attachment.
        dataMap.put("maxatmcount", 1);
        // 更新控件元数据
        this.getView().updateControlMetadata("attachmentpanelap", dataMap);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "btnok":
                importData();
                break;
            case "btndownload":
                downloadTemplate();
                break;
            default:
                break;
        }
    }

    /**
     * 导入
     */
    private void importData() {
        ExcelImExportUtils.Sheet sheet = new ExcelImExportUtils.Sheet(0, 3, 0, 5);
        String file_url = this.getPageCache().get("file_url");
        List<String[]> dataList = ExcelImExportUtils.getInstance().read(file_url, sheet);
        // A file with no readable rows raises a business exception, and the dialog stays open.
        if (CollectionUtils.isEmpty(dataList)) {
            throw new KDBizException(ResManager.loadKDString("文件为空，引入失败。", "DataIntegrationMapPlugin_18", "epm-eb-formplugin", new Object[0]));
        }

        // 校验Excel内容，有错误时导出出错详情
        if (!validExcel(dataList)) {
            this.getView().close();
            return;
        }

        List<DataIntegrationMemberMapObj> mapObjList = toObj(dataList);
        // The parent receives one object per row, in sheet order.
        this.getView().returnDataToParent(mapObjList);
        this.getView().close();
    }

    /**
     * 校验 Excel
     */
    private Boolean validExcel(List<String[]> dataList) {
        Long modelId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("model"));
        String type = (String) this.getView().getFormShowParameter().getCustomParam("type");
        String dimNumber = (String) this.getView().getFormShowParameter().getCustomParam("dimNumber");
        String viewId = this.getView().getFormShowParameter().getCustomParam("viewId").toString();
        Long datasetId = Convert.toLong(this.getView().getFormShowParameter().getCustomParam("datasetId"));
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<Member> allMembers;
        // 科目维度按数据集过滤成员，其他维度按视图取成员
        if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
            allMembers = modelCache.getMembers(dimNumber);
            allMembers = allMembers.stream().filter(e -> datasetId.equals(e.getDatasetId())).collect(Collectors.toList());
        } else {
            allMembers = modelCache.getMembers(Long.valueOf(Long.parseLong(viewId)), dimNumber);
        }
        // Only leaf members count, so a parent member's number fails the "not a detail member"
        // check.
        List<Member> leafMembers = allMembers.stream().filter(Member::isLeaf)
                .collect(Collectors.toList());
        Set<String> leafNums = leafMembers.stream().map(BaseCache::getNumber)
                .collect(Collectors.toSet());
        Boolean hasErr = Boolean.FALSE;
        // Each row records only its first failed check. The message is appended as a new last cell
        // of that row inside dataList, so the exported sheet shows it next to the data.
        for (int i = 0; i < dataList.size(); i++) {
            String[] row = dataList.get(i);
            if ("input".equals(type)) {
                //sourcenumber、sourcename、aimnumber、aimname、state
                String sourcenumber = row[0];
                String aimnumber = row[2];
                if (StringUtils.isAnyBlank(sourcenumber, aimnumber)) {
                    dataList.set(i, ArrayUtils.add(row, ResManager.loadKDString("源和目标的成员不能为空", "DataIntegrationUploadPlugin_0", "epm-eb-formplugin", new Object[0])));
                    hasErr = Boolean.TRUE;
                } else if (!leafNums.contains(aimnumber)) {
                    dataList.set(i, ArrayUtils.add(row, ResManager.loadResFormat("不是维度[%1]的明细成员或者成员不存在", "DataIntegrationUploadPlugin_1_repair", "epm-eb-formplugin", new Object[]{dimNumber})));
                    hasErr = Boolean.TRUE;
                } else if (dataList.stream().filter(
                        e -> sourcenumber.equals(e[0])
                ).count() > 1) {
                    dataList.set(i, ArrayUtils.add(row, ResManager.loadKDString("存在成员编码(源)重复的行", "DataIntegrationUploadPlugin_3", "epm-eb-formplugin", new Object[0])));
                    hasErr = Boolean.TRUE;
                }
            } else {
                //aimnumber、aimname、goalnumber、goalname、state
                String aimnumber = row[0];
                String goalnumber = row[2];
                if (StringUtils.isAnyBlank(aimnumber, goalnumber)) {
                    dataList.set(i, ArrayUtils.add(row, ResManager.loadKDString("源和目标的成员不能为空", "DataIntegrationUploadPlugin_0", "epm-eb-formplugin", new Object[0])));
                    hasErr = Boolean.TRUE;
                } else if (!leafNums.contains(aimnumber)) {
                    dataList.set(i, ArrayUtils.add(row, ResManager.loadResFormat("不是维度[%1]的明细成员或者成员不存在", "DataIntegrationUploadPlugin_1_repair", "epm-eb-formplugin", new Object[]{dimNumber})));
                    hasErr = Boolean.TRUE;
                } else if (dataList.stream().filter(
                        e -> goalnumber.equals(e[2])
                ).count() > 1) {
                    dataList.set(i, ArrayUtils.add(row, ResManager.loadKDString("存在成员编码(目标)重复的行", "DataIntegrationUploadPlugin_4", "epm-eb-formplugin", new Object[0])));
                    hasErr = Boolean.TRUE;
                }
            }
        }
        if (hasErr) {
            // 导出出错详情并下载
            String tempPath = "dataintegration/membermap.xlsx";
            String filename = ResManager.loadKDString("成员导入出错详情", "DataIntegrationUploadPlugin_5", "epm-eb-formplugin", new Object[0]);
            ExcelImExportUtils.Sheet sheet = new ExcelImExportUtils.Sheet(0, 3, 0, 0);
            String url = ExcelImExportUtils.getInstance().writeWithTemplate(tempPath, filename, dataList, sheet);
            ExcelImExportUtils.getInstance().download(this.getView(), url);
        }
        // Returns true only when no row received an error cell.
        return !hasErr;
    }

    /**
     * 转对象
     */
    private List<DataIntegrationMemberMapObj> toObj(List<String[]> dataList) {
        Long modelId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("model"));
        String type = (String) this.getView().getFormShowParameter().getCustomParam("type");
        String dimNumber = (String) this.getView().getFormShowParameter().getCustomParam("dimNumber");
        String viewId = this.getView().getFormShowParameter().getCustomParam("viewId").toString();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // Target names are taken from the view's members rather than from the sheet's name column.
        List<Member> members = modelCache.getMembers(Long.valueOf(Long.parseLong(viewId)), dimNumber);
        List<DataIntegrationMemberMapObj> objList = new ArrayList<>(dataList.size());
        for (String[] row : dataList) {
            DataIntegrationMemberMapObj mapObj = new DataIntegrationMemberMapObj();
            if ("input".equals(type)) {
                //sourcenumber、sourcename、aimnumber、aimname、state
                mapObj.setSourcenumber(row[0]);
                String sourcename = row[1];
                // A blank source name falls back to the source number.
                mapObj.setSourcename(StringUtils.isNotBlank(sourcename) ? sourcename : row[0]);
                mapObj.setAimnumber(row[2]);
                String memberName = members.stream().filter(e -> e.getNumber().equals(row[2])).findFirst().get().getName();
                mapObj.setAimname(memberName);

            } else {
                mapObj.setAimnumber(row[0]);
                String memberName = members.stream().filter(e -> e.getNumber().equals(row[0])).findFirst().get().getName();
                mapObj.setAimname(memberName);
                mapObj.setGoalnumber(row[2]);
                String goalname = row[3];
                mapObj.setGoalname(StringUtils.isNotBlank(goalname) ? goalname : row[2]);
            }
            String stateStr = row[4];
            // The state is true only when the cell equals the localized "enabled" label exactly;
            // blank or any other text gives false.
            mapObj.setState(ResManager.loadKDString("启用", "DataIntegrationUploadPlugin_6", "epm-eb-formplugin", new Object[0]).equals(stateStr) ? Boolean.TRUE : Boolean.FALSE);
            objList.add(mapObj);
        }
        return objList;
    }

    /**
     * 下载模板
     */
    private void downloadTemplate() {
        String tempPath = "dataintegration/membermap.xlsx";
        // The file name ends with the current date formatted as yyyyMMdd.
        String filename = ResManager.loadResFormat("数据集成成员映射_%1", "DataIntegrationUploadPlugin_7_repair", "epm-eb-formplugin", new Object[]{DateFormatUtils.format(new Date(), "yyyyMMdd")});
        ExcelImExportUtils.Sheet sheet = new ExcelImExportUtils.Sheet(0, 3, 0, 0);
        // Writing an empty row list produces just the template layout.
        String url = ExcelImExportUtils.getInstance().writeWithTemplate(tempPath, filename, new ArrayList<>(1), sheet);
        // The download action is sent to the client only when a URL was produced.
        if (StringUtils.isNotEmpty(url)) {
            this.getView().getService(IClientViewProxy.class).addAction("download", url);
        }
    }

    /**
     * 上传文件
     */
    @Override
    public void upload(UploadEvent evt) {
        UploadListener.super.upload(evt);
        String file_url = this.getPageCache().get("file_url");
        List<String> urls = null;
        // The first upload starts a new list, and later uploads append to it, so the cache holds
        // every uploaded URL in order.
        if (file_url == null) {
            urls = new ArrayList<>(10);
        } else {
            urls = SerializationUtils.fromJsonString(file_url, List.class);
        }
        for (Object url : evt.getUrls()) {
            // Each event entry is a map whose "url" key gives the stored file location.
            urls.add((String) ((Map) url).get("url"));
        }
        this.getPageCache().put("file_url", SerializationUtils.toJsonString(urls));
    }

    @Override
    public void afterRemove(UploadEvent evt) {
        String file_url = this.getPageCache().get("file_url");
        // When nothing is cached, there is nothing to remove.
        if(file_url == null){
            return;
        }
        List<String> urls = SerializationUtils.fromJsonString(file_url, List.class);
        Object[] objects = evt.getUrls();
        for (Object object : objects) {
            String url = (String) ((Map) object).get("url");
            // List.remove(Object) drops only the first matching occurrence of each removed URL.
            urls.remove(url);
        }
        this.getPageCache().put("file_url", SerializationUtils.toJsonString(urls));
    }
}

/*
 * Drives an upload dialog that collects Excel file URLs and hands them back to the opening form,
 * together with the form's limit fields and the caller's custom parameters. Upload and remove
 * events keep a JSON list of URLs in the page cache under "fileUrl". The OK click reads that list
 * and checks it against the "maxfile" count, which defaults to 1. If the list is within the limit,
 * it returns a map to the parent and closes the view. The model id is read lazily from the show
 * parameter and kept in a field.
 */
package kd.epm.eb.formplugin.report.excel;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.field.FieldEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.spread.template.spread.IReportModelSupport;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 预算报告-导入数据
 */
public class BgmReportImportDataPlugin extends AbstractFormPlugin implements UploadListener,
        IReportModelSupport {

    private static final Log log = LogFactory.getLog(BgmReportImportDataPlugin.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        // Hides the "newandcover" and "btndownload" controls, then relabels the "new" field and
        // the OK button with localized import captions.
        getView().setVisible(Boolean.FALSE,new String[]{"newandcover","btndownload"});

        FieldEdit newButton = (FieldEdit) getView().getControl("new");
        newButton.setCaption(ResManager.getLocaleString("导入", "BgTaskExecuteImportPlugin_0", "epm-eb-formplugin"));

        Map<String, Object> data = new HashMap<>(16);
        data.put("text", ResManager.getLocaleString("开始导入", "BgTaskExecuteImportPlugin_1", "epm-eb-formplugin"));
        getView().updateControlMetadata("btnok",data);
    }
    /**
     * Cached model id, where 0 means not yet resolved, so getModelId keeps reading the show
     * parameter until a nonzero value is stored.
     */
    private Long modelId=0L;
    public Long getModelId() {
        if(this.modelId != 0L){
            return this.modelId;
        }
        Object modelId = this.getView().getFormShowParameter().getCustomParam("modelId");
        if(modelId!=null){
            String modelIdStr = modelId.toString();
            // Only a nonempty value other than "0" is parsed, and a non-numeric string makes
            // Long.valueOf throw NumberFormatException.
            if(StringUtils.isNotEmpty(modelIdStr)&&!"0".equals(modelIdStr)){
                this.modelId=Long.valueOf(modelIdStr);
            }
        }
        // Throws when no usable id was found, so the form must be opened with a "modelId" custom
        // param before this is called.
        if(IDUtils.isEmptyLong(this.modelId)){
            throw new KDBizException(ResManager.loadKDString("请先选择体系。", "BgmReportImportDataPlugin_01", "", new Object[0]));
        }
        return this.modelId;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Routes the OK click and the attachment panel's upload and remove events to this plugin,
        // which is how the cache is filled before click reads it.
        addClickListeners("btnok");
        AttachmentPanel attach = this.getControl("attachmentpanelap");
        attach.addUploadListener(this);
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Button) evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            String fileUrl = this.getPageCache().get("fileUrl");
            // Both checks read the same cache entry: an empty string fails the first, and a cached
            // empty JSON list passes the first but fails the second.
            if (StringUtils.isEmpty(fileUrl) || CollectionUtils.isEmpty(this.getUploadUrlListFromCache())) {
                throw new KDBizException(ResManager.loadKDString("请先上传Excel文档。", "BgmReportImportDataPlugin_53", "epm-eb-formplugin", new Object[0]));
            } else {
                Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
                Map<String, Object> map = new HashMap<>(2);
                Object timeout = this.getModel().getValue("timeout");
                if (timeout != null) {
                    map.put("timeout", timeout);
                }
                // With "maxfile" empty the limit is one file; e.g. maxfile 3 with 4 cached URLs
                // shows a tip and returns without closing, and a non-numeric value makes parseInt
                // throw.
                int maxFileCount = 1;
                Object maxfile = this.getModel().getValue("maxfile");
                if (maxfile != null) {
                    map.put("maxfile", maxfile);
                    maxFileCount = Integer.parseInt(maxfile.toString());
                }
                Object maxsheet = this.getModel().getValue("maxsheet");
                if (maxsheet != null) {
                    map.put("maxsheet", maxsheet);
                }
                Object maxcell = this.getModel().getValue("maxcell");
                if (maxcell != null) {
                    map.put("maxcell", maxcell);
                }
                List<String> uploadUrlListFromCache = this.getUploadUrlListFromCache();
                if (CollectionUtils.isNotEmpty(uploadUrlListFromCache)) {
                    if (uploadUrlListFromCache.size() > maxFileCount) {
                        this.getView().showTipNotification(ResManager.loadResFormat("只允许上传%1个文件进行导入数据。", "BgmReportImportDataTask_006", "epm-eb-formplugin",  new Object[]{maxFileCount}));
                        return;
                    }
                }
                // The returned map carries each limit only when set, plus all custom params and
                // the raw JSON URL string rather than the parsed list.
                map.put("customParams", customParams);
                map.put("fileUrl", fileUrl);
                this.getView().returnDataToParent(map);
                this.getView().close();
            }
        }
    }


    /**
     * Parses the cached JSON into a list on each call, or builds a new empty list when nothing is
     * cached; callers that change it must write it back.
     */
    private List<String> getUploadUrlListFromCache() {
        String fileUrl = this.getPageCache().get("fileUrl");
        List<String> urls;
        if (StringUtils.isEmpty(fileUrl)) {
            urls = new ArrayList<>(16);
        } else {
            urls = SerializationUtils.fromJsonString(fileUrl, List.class);
        }

        return urls;
    }

    @Override
    public void upload(UploadEvent evt) {
        UploadListener.super.upload(evt);
        List<String> urls = this.getUploadUrlListFromCache();

        // Each upload entry is a map whose "url" key holds the file address, appended after the
        // URLs already cached.
        for (Object urlEntry : evt.getUrls()) {
            Map url = (Map) urlEntry;
            urls.add((String) url.get("url"));
        }

        // An upload with no URLs and an empty cache leaves the cache untouched.
        if (urls.size() > 0) {
            this.getPageCache().put("fileUrl", SerializationUtils.toJsonString(urls));
        }

        List<String> uploadUrlListFromCache = this.getUploadUrlListFromCache();
        int maxFileCount = 1;
        Object maxfile = this.getModel().getValue("maxfile");
        if (maxfile != null) {
            maxFileCount = Integer.parseInt(maxfile.toString());
        }

        if (CollectionUtils.isNotEmpty(uploadUrlListFromCache)) {
            // Going over the limit here only warns; the files stay cached, and the click check
            // blocks the import until extras are removed.
            if (uploadUrlListFromCache.size() > maxFileCount) {
                this.getView().showTipNotification(ResManager.loadResFormat("只允许上传%1个文件进行导入数据。", "BgmReportImportDataTask_006", "epm-eb-formplugin", new Object[]{maxFileCount}));
            }
        }
    }


    @Override
    public void afterRemove(UploadEvent evt) {
        List<String> urls = this.getUploadUrlListFromCache();
        Object[] objects = evt.getUrls();
        for (Object object : objects) {
            Map obj = (Map) object;
            String url = (String) obj.get("url");
            // List.remove drops only the first matching entry, so a URL uploaded twice stays once.
            urls.remove(url);
        }
        // Writes back even an empty list, which click then rejects as no upload.
        this.getPageCache().put("fileUrl", SerializationUtils.toJsonString(urls));
    }

    /**
     * None of the three spread-manager methods keeps state: the getter returns null and the other
     * two do nothing.
     */
    public IEbSpreadManager getSpreadManager() {
        return null;
    }

    public void setEbSpreadManager(IEbSpreadManager iEbSpreadManager) {

    }

    public void cacheSpreadManager() {

    }
}

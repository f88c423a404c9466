/*
 * Drives an import dialog for centralized control data: it wires the OK and download buttons and
 * an attachment panel, keeps the uploaded file URLs in the page cache, and hands template download
 * and Excel import to the centralized file service. When the isEb custom parameter is false,
 * afterCreateNewData caches the model's control dimensions under a page-cache key. hasControlDim
 * later reads that cache and blocks both actions when the model has none. The upload and remove
 * handlers keep a cached JSON list of URLs in step with the attachment panel, and the import
 * receives the page cache that holds it.
 */
package kd.epm.eb.formplugin.centralized;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.centralizedcontrol.service.CentralizedFileService;
import kd.epm.eb.business.centralizedcontrol.service.impl.CentralizedFileServiceImpl;
import kd.epm.eb.business.control.BgmdControlParamQueryService;
import kd.epm.eb.business.control.domain.BgmdControlParam;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * 集中调控导入 form 插件
 */
public class CentralControlImportPlugin extends AbstractFormPlugin implements UploadListener {
    private static final Log logger = LogFactory.getLog(CentralControlImportPlugin.class);

    /**
     * Filled lazily through getFileService at the start of each click, so it stays null until the
     * first button click.
     */
    private CentralizedFileService centralizedFileService;

    private static final String BTN_OK = "btnok";
    private static final String BTN_DOWNLOAD = "btndownload";
    private static final String ATTACHMENT_PANEL = "attachmentpanelap";

    /**
     * Page-cache key for the Base64-serialized map of control dimensions; the map is written only
     * when isEb is false.
     */
    private static final String CONTROLPARAM = "controlparam";


    @Override
    public void afterCreateNewData(EventObject e) {
        // Hides the control keyed newandcover each time new data is created for the form.
        getView().setVisible(Boolean.FALSE,"newandcover");

        // 非 isEb 时缓存该体系的控制维度，供后续校验
        if (!isEb()){
            // Queried once here so that each later button click checks the cached result instead
            // of querying again.
            Map<String, BgmdControlParam> controlDimsByModel = BgmdControlParamQueryService.getInstance().getControlDimsByModel(getModelId());
            getPageCache().put(CONTROLPARAM, SerializationUtils.serializeToBase64(controlDimsByModel));
        }
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(BTN_OK, BTN_DOWNLOAD);
        // 定义附件控件监听
        AttachmentPanel attach = this.getControl(ATTACHMENT_PANEL);
        // Registers this plugin so that upload and afterRemove receive the panel's file events.
        attach.addUploadListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        try {
            //按钮操作 模板下载和导入明细数据
            centralizedFileService = getFileService();
            String key = ((Button) evt.getSource()).getKey();
            // Keys other than the two buttons fall through with no action.
            switch (key) {
                case BTN_DOWNLOAD: // 下载模板
                    handleDownloadClick();
                    break;
                case BTN_OK: // 导入集中控制数据明细
                    handleOkClick();
                    break;
            }
        } catch (Exception exp) {
            logger.error(exp);
            // Any failure in a handler is logged and rethrown as a business exception carrying the
            // throwable's text.
            throw new KDBizException(ThrowableHelper.toString(exp));
        }
    }

    @Override
    public void upload(UploadEvent evt) {
        UploadListener.super.upload(evt);
        // 获取已上传文件的url
        String fileUrl = getPageCache().get("file_url");
        // Starts from the existing JSON list of URLs, or an empty one, and appends the url value
        // of each uploaded entry; a cached list of one URL plus two new uploads becomes three.
        List<String> urls;
        if (fileUrl == null) {
            urls = new ArrayList<>(16);
        } else {
            urls = SerializationUtils.fromJsonString(fileUrl, List.class);
        }
        for (Object url : evt.getUrls()) {
            urls.add((String) ((Map) url).get("url"));
        }
        // The cache is written only when at least one URL exists, so an event with no URLs and no
        // prior list leaves the key absent.
        if (urls.size() > 0) {
            getPageCache().put("file_url",  SerializationUtils.toJsonString(urls));
        }
    }

    @Override
    public void afterRemove(UploadEvent evt) {
        // 获取已上传文件的url
        String fileUrl = getPageCache().get("file_url");
        // With no cached list there is nothing to remove.
        if (fileUrl == null){
            return;
        }
        List<String> urls = SerializationUtils.fromJsonString(fileUrl, List.class);
        Object[] objects = evt.getUrls();
        for (Object object : objects) {
            String url = (String) ((Map) object).get("url");
            // List.remove drops only the first matching occurrence, so a URL cached twice loses
            // one copy per removed entry.
            urls.remove(url);
        }
        getPageCache().put("file_url", SerializationUtils.toJsonString(urls));
    }

    @Override
    public Long getModelId() {
        // The model id comes from the custom parameter model passed by the opening form.
        return (Long)getView().getFormShowParameter().getCustomParam("model");
    }

    /**
     * 模板下载
     */
    private void handleDownloadClick() {
        //检查调控维度设置 有的话才允许下载模板
        if (!hasControlDim()){
            getView().showTipNotification(ResManager.loadKDString("请先设置该体系的预算控制维度，再进行操作。","CentralControlImportPlugin_0","epm-eb-formplugin", new Object[0]));
            return;
        }
        centralizedFileService.downLoadExcel(getView(),getPageCache(),getModelId());
    }

    /**
     * 上传excel 点确定 点击 导入操作
     */
    private void handleOkClick() {
        //检查调控维度设置 有的话才允许导入
        if (!hasControlDim()){
            getView().showTipNotification(ResManager.loadKDString("请先设置该体系的预算控制维度，再进行操作。","CentralControlImportPlugin_0","epm-eb-formplugin", new Object[0]));
            return;
        }
        centralizedFileService.importExcel(getPageCache(),getView(),getModelId());
    }


    private CentralizedFileService getFileService(){
        if(centralizedFileService==null){
            centralizedFileService = CentralizedFileServiceImpl.getInstance();
        }
        return centralizedFileService;
    }

    public boolean isBgmd(){
        return  ((Boolean) getView().getFormShowParameter().getCustomParam("isBgmd")).booleanValue();
    }

    public boolean isEb(){
        return  ((Boolean) getView().getFormShowParameter().getCustomParam("isEb")).booleanValue();
    }

    /**
     * 检查该体系是否设置有预算控制维度
     */
    private boolean hasControlDim(){
        // isEb 时无需校验
        if (isEb()){
            return true;
        }
        // 否则根据缓存的控制维度判断该体系有无调控维度
        String controlParamStr = getPageCache().get(CONTROLPARAM);
        // A missing cache entry and an empty map both count as having no control dimension, which
        // makes both actions show the tip instead.
        if (StringUtils.isNotEmpty(controlParamStr)){
            Map<String, BgmdControlParam> controlParamMap = (Map<String, BgmdControlParam>)SerializationUtils.deSerializeFromBase64(controlParamStr);
            if (controlParamMap != null && controlParamMap.size()>0){
                return true;
            }
        }
        return false;
    }

}

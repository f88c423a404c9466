/*
 * Drives a dialog that downloads a bill template and imports an uploaded Excel file. The target
 * entity key and a parameter map are read from the form's show parameters on each click and passed
 * to BillImpExpStarFactory. The download button calls dowmTemplate on the resulting
 * BillImportStart, and the import button calls importData on it. The attachment panel's upload
 * listener rejects any file that is not .xls or .xlsx. It keeps the accepted file URLs as a JSON
 * list in the page cache under "file_url", and afterRemove takes URLs back out of that list.
 */
package kd.epm.eb.formplugin.billimpexp;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.formplugin.billimpexp.star.BillImportStart;
import kd.epm.eb.formplugin.billimpexp.util.BillImpExpStarFactory;

/**
 * 导入页面，上传模板文件，并解析
 *
 */
public class BillImportTempPlugin extends AbstractFormPlugin implements UploadListener {

    private static Log log = LogFactory.getLog(BillImportTempPlugin.class);

    private static final String downTempKey = "btndownload";
    private static final String importKey = "import";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{downTempKey, importKey});
        AttachmentPanel attach = (AttachmentPanel) this.getControl("attachmentpanelap");
        attach.addUploadListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String clickKey = ((Control) evt.getSource()).getKey();

        String targetEntityKey = this.getTargetEntityKey();
        Map<String, Object> customParams = this.getCustomParams();
        // The starter is resolved again on every click, for either button. If the factory returns
        // null, the click does nothing and shows no message.
        BillImportStart importStart = BillImpExpStarFactory.getImportStart(targetEntityKey, customParams);
        if (importStart == null) {
            return;
        }

        if (downTempKey.equals(clickKey)) {

            // 当前页面标题
            String currentTitle = getView().getFormShowParameter().getCaption();
            // The dialog's own caption is passed along with the parameters so the download can use
            // it.
            importStart.dowmTemplate(this.getView(), customParams, currentTitle);

        } else if (importKey.equals(clickKey)) {

            boolean result = importStart.importData(this.getView(), customParams);
            // The marker is returned to the parent and the dialog closed only on success. On false
            // the dialog stays open so the user can retry.
            if (result) {
                this.getView().returnDataToParent("IMPORTSUSS");
                this.getView().close();
            }

        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        String targetEntityKey = getTargetEntityKey();
        // A missing key, or one that is not a String, disables both buttons here, so click never
        // runs without a key.
        if (targetEntityKey == null) {
            this.getView().showTipNotification(ResManager.loadKDString("未能获取要引入的基础资料标识", "BillImportTempPlugin_1", "epm-eb-formplugin"));
            this.getView().setEnable(false, downTempKey, importKey);
        }

    }

    private String getTargetEntityKey() {
        Object targetEntityKey = this.getView().getFormShowParameter().getCustomParam("IMPENTITYKEY");
        if (targetEntityKey instanceof String) {
            return (String) targetEntityKey;
        } else {
            return null;
        }
    }

    private Map<String, Object> getCustomParams() {
        Object targetEntityKey = this.getView().getFormShowParameter().getCustomParam("IMPPARAMSKEY");
        // Any value that is not a Map, or no value at all, gives null. That null is then passed on
        // to the factory and the starter.
        if (targetEntityKey instanceof Map) {
            return (Map<String, Object>) targetEntityKey;
        } else {
            return null;
        }
    }

    /**
     * 文件上传的时候扩充下文件扩展名的过滤，只支持.xls    .xlsx
     *
     * @param evt
     */
    @Override
    public void upload(UploadEvent evt) {
        UploadListener.super.upload(evt);

        // The URL list outlives this request in the page cache. Each upload appends to it, and
        // each removal trims it.
        String file_url = this.getPageCache().get("file_url");

        List<String> urls = null;

        if (file_url == null) {
            urls = new ArrayList<String>(16);
        } else {
            urls = SerializationUtils.fromJsonString(file_url, List.class);
        }

        // 校验上传文件格式
        Object[] objects = evt.getUrls();
        for (Object url : objects) {
            String fileName = (String) ((Map) url).get("name");
            int dotIndex = fileName.lastIndexOf(".");
            // The extension keeps the dot and comes from the last dot, so "plan.v2.xlsx" gives
            // ".xlsx". A name with no dot gives "", and the case-sensitive check below rejects it,
            // as it does ".XLSX".
            String fileType = dotIndex < 0 ? "" : fileName.substring(dotIndex);
            if (!".xls".equals(fileType) && !".xlsx".equals(fileType)) {
                // One bad file cancels the whole upload event. The method returns before the cache
                // write, so no URL from this event is stored.
                evt.setCancel(true);
                evt.setCancelMsg(ResManager.loadKDString("请上传Excel格式的模板文件", "BillImportTempPlugin_2", "epm-eb-formplugin"));
                return;
            }

            urls.add((String) ((Map) url).get("url"));
        }

        // The cache is written only when the list is non-empty.
        if (urls.size() > 0) {
            this.getPageCache().put("file_url", SerializationUtils.toJsonString(urls));
        }

    }

    @Override
    public void afterRemove(UploadEvent evt) {

        String file_url = this.getPageCache().get("file_url");

        if (file_url == null) {
            return;
        }

        List<String> urls = SerializationUtils.fromJsonString(file_url, List.class);

        Object[] objects = evt.getUrls();
        for (Object object : objects) {
            String url = (String) ((Map) object).get("url");
            urls.remove(url);
        }
        // The list is written back even when it has become empty, so the cache then holds an empty
        // JSON list rather than nothing.
        this.getPageCache().put("file_url", SerializationUtils.toJsonString(urls));
    }

}

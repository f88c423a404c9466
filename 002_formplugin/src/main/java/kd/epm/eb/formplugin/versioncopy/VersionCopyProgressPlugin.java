/*
 * Shows a progress dialog for a version copy that runs elsewhere and returns its outcome to the
 * parent form. The progress bar calls onProgress repeatedly. onProgress reads the percentage from
 * the parent page cache or, when the caller passes a key in the show parameters, from the shared
 * cache. At 100 it returns the parent's fail message, or "executesuccess", and closes. The buttons
 * let the user leave the copy running in the background after a confirmation, or close the dialog
 * once the copy has finished.
 */
package kd.epm.eb.formplugin.versioncopy;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.utils.PluginUtils;

public class VersionCopyProgressPlugin extends AbstractFormPlugin implements ProgresssListener{

    private static final String BACK_RUN = "buttonap";
    private static final String CLOSE = "close";
    private static final String PROGRESS = "progressbarap";
    private static final String CACHEKEY_PROGRESS="cache_progress";
    private static final String FAIL_MSG="failmessage";

    @Override
    public void afterCreateNewData(EventObject e) {
        // The caller may pass its own message text; otherwise a default text is shown. The
        // background button stays visible and the close button stays hidden until the copy
        // finishes.
        String msg = (String) getView().getFormShowParameter().getCustomParam("msg");
        if(StringUtils.isEmpty(msg)){
            msg=ResManager.loadKDString("正在执行数据复制", "VersionCopyProgressPlugin_0", "epm-eb-formplugin");
        }
        getModel().setValue("msg",msg);
        getView().setVisible(true,BACK_RUN);
        getView().setVisible(false,CLOSE);
        ProgressBar progressBar = (ProgressBar) getControl(PROGRESS);
        progressBar.start();
        progressBar.setPercent(0, ResManager.loadKDString("执行中", "VersionCopyProgressPlugin_1", "epm-eb-formplugin"));
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ProgressBar progressBar = (ProgressBar) getControl(PROGRESS);
        progressBar.addProgressListener(this);
        addClickListeners(BACK_RUN, CLOSE);
    }

    @Override
    public void onProgress(ProgressEvent e) {
        // The cached value is a number string; "57.8" becomes 57, and an empty or absent value
        // counts as 0.
        String cacheProgress = getParentCache().get(CACHEKEY_PROGRESS);
        String progressKey = (String) PluginUtils.getCustomParams(getView(), CACHEKEY_PROGRESS);
        if(StringUtils.isNotEmpty(progressKey)){
            cacheProgress =CacheServiceHelper.get(progressKey, String.class);
        }
        int progress =0;
        if(StringUtils.isNotEmpty(cacheProgress)){
             progress = Double.valueOf(cacheProgress).intValue();
        }
        // Any value of 100 or more is clamped to 100 and closes the view. The parent tells success
        // from failure by whether the returned text is "executesuccess".
        if(progress >= 100){
            progress=100;
            getView().setVisible(false, BACK_RUN);
            getView().setVisible(true, CLOSE);
            String failMsg = getParentCache().get(FAIL_MSG);
            if(StringUtils.isNotEmpty(failMsg)){
                getView().returnDataToParent(failMsg);
            }else{
                getView().returnDataToParent("executesuccess");
            }
            getView().close();
        }
        e.setProgress(progress);
        Label label = (Label) getControl("percent");
        label.setText(progress + "%");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key=control.getKey();
        if(BACK_RUN.equals(key)){
            this.getView().showConfirm(ResManager.loadKDString("是否关闭当前页面在后台运行，请确认。", "VersionCopyProgressPlugin_2", "epm-eb-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("close_comfirm", this));
        }else if(CLOSE.equals(key)){
            getView().close();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String key = evt.getCallBackId();
        if("close_comfirm".equals(key)){
            // The page closes only on a Yes result, and this handler does not stop the copy
            // itself.
            if (evt.getResult().equals(MessageBoxResult.Yes)) {
                getView().close();
            }
        }
    }

    /**
     * The progress value and the fail message are shared with the calling form through that form's
     * page cache, so this view must be opened as a child of that form.
     */
    private IPageCache getParentCache(){
        return getView().getParentView().getService(IPageCache.class);
    }
}

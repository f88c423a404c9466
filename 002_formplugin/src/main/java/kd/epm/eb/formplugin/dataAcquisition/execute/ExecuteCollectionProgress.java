/*
 * Runs a progress dialog whose bar is driven by a value that another view writes into the parent
 * view's page cache under "cache_progress". On new data, afterCreateNewData shows the caller's
 * "msg" parameter, or a default text, then starts the bar at 0 and seeds the cache with "0".
 * registerListener makes this plugin the bar's listener, so each onProgress tick reads the cached
 * value, truncates it to an int, and copies it to the bar and the "percent" label. The bar only
 * moves if the parent side keeps updating that cache key.
 */
package kd.epm.eb.formplugin.dataAcquisition.execute;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

public class ExecuteCollectionProgress extends AbstractFormPlugin implements ProgresssListener {
    private static final String PROGRESS = "progressbarap";
    private static final String CACHEKEY_PROGRESS = "cache_progress";

    @Override
    public void afterCreateNewData(EventObject e) {

        String msg = (String) this.getView().getFormShowParameter().getCustomParam("msg");
        if(StringUtils.isEmpty(msg)){
            msg = ResManager.loadKDString("正在执行数据采集", "ExecuteCollectionProgress_0", "epm-eb-formplugin");
        }
        this.getModel().setValue("msg", msg);
        ProgressBar progressBar = this.getControl(PROGRESS);
        progressBar.start();
        progressBar.setPercent(0, ResManager.loadKDString("执行中", "ExecuteCollectionProgress_1", "epm-eb-formplugin"));
        // Seeding "0" makes the first tick read 0 instead of a value left in the parent's cache by
        // an earlier run.
        this.getParentCache().put(CACHEKEY_PROGRESS, "0");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ProgressBar progressBar = this.getControl(PROGRESS);
        progressBar.addProgressListener(this);
    }


    @Override
    public void onProgress(ProgressEvent progressEvent) {
        String cacheProgress = this.getParentCache().get(CACHEKEY_PROGRESS);
        int progress = 0;
        if(StringUtils.isNotEmpty(cacheProgress)){
            // Parsing as a double before truncating accepts fractional values, so "45.7" shows as
            // 45. A missing or empty entry keeps 0.
            progress = Double.valueOf(cacheProgress).intValue();
        }
        progressEvent.setProgress(progress);

        Label label = (Label) this.getControl("percent");
        label.setText(progress + "%");

    }

    /**
     * 父窗口的页面缓存
     *
     * @return IPageCache
     */
    private IPageCache getParentCache() {
        // The cache belongs to the parent view, which is what lets the parent and this dialog
        // share the progress value.
        return this.getView().getParentView().getService(IPageCache.class);
    }
}

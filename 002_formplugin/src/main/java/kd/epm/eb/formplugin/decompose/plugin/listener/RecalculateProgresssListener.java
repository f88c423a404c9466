/*
 * Drives a recalculation progress bar. Each onProgress call reads the "model" id from the page
 * cache, gets the current and total counts from AdjustDecomposeRecalculateService, updates the
 * event and the label, then pauses for one second. When the total is positive and reached, it
 * stops the bar, notifies success, clears the service cache for the model, and sets
 * "recalculate_finished" to "true" in the page cache.
 */
package kd.epm.eb.formplugin.decompose.plugin.listener;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.decompose.service.AdjustDecomposeRecalculateService;

import org.apache.commons.lang3.StringUtils;

public class RecalculateProgresssListener implements ProgresssListener {

    private static final Log log = LogFactory.getLog(RecalculateProgresssListener.class);
    private IFormView view;
    private static final String PROGRESS_LABEL = "progress_label";
    private static final String PROGRESS_BAR = "progressbarap";

    public RecalculateProgresssListener(IFormView view) {
        this.view = view;
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {

        // The flag is cleared on every call, so it is present only right after a finishing call
        // and a stale value from an earlier run never shows through.
        view.getPageCache().remove("recalculate_finished");

        Integer count = getTotalCount();
        int currentCount = getCurrentCount();

        // Integer division: current 3 of total 8 gives 300 / 8 = 37. A total of 0 yields 0 instead
        // of dividing by zero.
        progressEvent.setProgress(count == 0 ? 0 : currentCount * 100 / count);
        // Produces text such as "3/8", shown both on the event and on the label.
        String text = StringUtils.join(new Serializable[]{currentCount, "/", count});
        progressEvent.setText(text);

        Label label = (Label) view.getControl(PROGRESS_LABEL);
        label.setText(text);

        try {
            // Each call blocks for one second. An interruption is only logged, and the method then
            // carries on with the completion check.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            log.error("RecalculateProgresssListener.onProgress InterruptedException : ",e);
        }

        // Requiring count > 0 keeps a missing or blank model id, where both counts are 0, from
        // being treated as finished.
        if (count > 0 && currentCount >= count) {
            progressEvent.setProgress(100);
            ProgressBar progressbarap = (ProgressBar) view.getControl(PROGRESS_BAR);
            progressbarap.stop();
            String msg = ResManager.loadKDString("重计算已完成。","RecalculateProgresssListener_0",
                    "epm-eb-formplugin", new Object[0]);
            view.showSuccessNotification(msg);
            //清除缓存
            clearCache();
            view.getPageCache().put("recalculate_finished", Boolean.TRUE.toString());
        }


    }

    /**
     * Returns 0 when the page cache has no model id, so the progress stays at 0.
     */
    private int getCurrentCount() {
        String modelIdStr = view.getPageCache().get("model");
        if (StringUtils.isBlank(modelIdStr)) {
            return 0;
        }
        return AdjustDecomposeRecalculateService.getInstance().getCurrentNum(modelIdStr);
    }

    private int getTotalCount() {
        String modelIdStr = view.getPageCache().get("model");
        if (StringUtils.isBlank(modelIdStr)) {
            return 0;
        }
        return AdjustDecomposeRecalculateService.getInstance().getTotalCount(modelIdStr);
    }
    /**
     * Clears the service's counters for the model, and does nothing when the model id is blank.
     */
    private void clearCache(){
        String modelIdStr = view.getPageCache().get("model");
        if (StringUtils.isBlank(modelIdStr)) {
            return ;
        }
        AdjustDecomposeRecalculateService.getInstance().cacheClear(modelIdStr);
    }



}

/*
 * Reacts to dimensions being added to a dataset by updating every analysis canvas bound to that
 * dataset. One lazily created instance handles the event through its Guava @Subscribe method.
 * Under a per-dataset distributed lock, each canvas's stored item JSON is parsed and passed to
 * ItemHelper with the new dimension numbers. The resulting items are then saved back.
 */
package kd.epm.eb.business.analysiscanvas;

import com.alibaba.fastjson.JSON;
import com.google.common.eventbus.Subscribe;

import java.util.Collection;
import java.util.List;

import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvas;
import kd.epm.eb.business.analysiscanvas.item.ItemHelper;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.common.eventbus.event.DataSetAddDimEvent;
import kd.epm.eb.olap.analysiscanvas.model.AnalysisCanvasDataset;
import kd.epm.eb.olap.analysiscanvas.service.AnalysisCanvasDatasetService;

import org.apache.commons.collections4.CollectionUtils;

public class AnalysisEventListener
{
    private static final Log log = LogFactory.getLog(AnalysisEventListener.class);

    /**
     * Holder class: the instance is built only when getInstance first touches it, and JVM class
     * initialisation makes this thread-safe.
     */
    private static class InnerClass{
        private static final AnalysisEventListener instance = new AnalysisEventListener();
    }

    public static AnalysisEventListener getInstance()
    {
        return InnerClass.instance;
    }

    private AnalysisEventListener(){}

    @Subscribe
    public void dataSetAddDimListener(DataSetAddDimEvent event)
    {
        Long datasetId = event.getDataSetId();

        List<AnalysisCanvasDataset> canvasDsList =
                AnalysisCanvasDatasetService.getInstance().loadByDataset(datasetId);
        // No canvas uses the dataset, so the lock is never taken.
        if(CollectionUtils.isEmpty(canvasDsList))
        {
            return;
        }
        Collection<String> dimNumbers = event.getDims().values();
        DLock dLock = DLock.create("bgm/analysis/datasetAddDim/" + datasetId);
        dLock.fastMode();
        // Waits up to 5000 ms; on timeout the event is only logged and dropped, so these canvases
        // miss the new dimensions.
        boolean lockFlag = dLock.tryLock(5000);
        if(!lockFlag)
        {
            log.error("dlock timeout datasetId:{}", datasetId);
            return;
        }
        try
        {
            canvasDsList.forEach(ds -> {
                Long canvasId = ds.getCanvasId();
                AnalysisCanvas canvas = AnalysisCanvasService.getInstance().load(canvasId);
                List<CustomItem> itemList = JSON.parseArray(canvas.getItem(), CustomItem.class);
                if (CollectionUtils.isEmpty(itemList))
                {
                    // Returning inside the lambda skips only this canvas.
                    return;
                }
                ItemHelper.getInstance().addNoneMember(datasetId, itemList, dimNumbers);
                AnalysisCanvasService.getInstance().updateCanvas(canvasId, itemList, null, null);
            });
        }
        finally
        {
            // Released in finally so a failure on any canvas does not leave the dataset lock held.
            dLock.unlock();
        }

    }

}

package kd.epm.eb.olap.analysiscanvas.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.olap.analysiscanvas.model.AnalysisCanvasDataset;

/**
 * The analysis cubes of canvas sandboxes: each dataset a box works on gets the cube of the
 * dataset's model and a sequence within the box, which names the box's sandbox member.
 */
public class AnalysisCubeService {

    private static class InnerClass {
        private static final AnalysisCubeService instance = new AnalysisCubeService();
    }

    public static AnalysisCubeService getInstance() {
        return InnerClass.instance;
    }

    private AnalysisCubeService() {
    }

    /**
     * The sandbox dataset of a box, registered on first use; null without a box or for a dataset
     * that has no model.
     */
    public synchronized AnalysisCanvasDataset getAnalysisDataset(Long canvasId, Long boxId, Long datasetId) {
        // A box id of 0 counts as no box.
        if (boxId == null || boxId == 0L || datasetId == null) {
            return null;
        }
        List<AnalysisCanvasDataset> boxDatasets = AnalysisCanvasDatasetService.getInstance().loadByBox(boxId);
        for (AnalysisCanvasDataset dataset : boxDatasets) {
            if (dataset.getDataset() == datasetId) {
                return dataset;
            }
        }
        DynamicObject datasetRow = QueryServiceHelper.queryOne("eb_dataset", "model", new QFilter("id", "=", datasetId).toArray());
        if (datasetRow == null || datasetRow.get("model") == null) {
            return null;
        }
        long modelId = datasetRow.getLong("model");
        AnalysisCanvasDataset dataset = new AnalysisCanvasDataset();
        dataset.setCanvasId(canvasId);
        dataset.setBoxId(boxId);
        dataset.setDataset(datasetId);
        dataset.setAnalysisCubeId(modelId);
        dataset.setAnalysisCubeNum(ModelCacheContext.getOrCreate(modelId).getModelobj().getCubeNumber());
        // Next seq is the box's highest plus one. For example, 1 and 3 give 4, and an empty box
        // gives 1.
        dataset.setSeq(boxDatasets.stream().mapToInt(AnalysisCanvasDataset::getSeq).max().orElse(0) + 1);
        AnalysisCanvasDatasetService.getInstance().save(dataset);
        return dataset;
    }

    /**
     * After a box is saved: it gets the sandbox datasets the canvas's other boxes work on.
     */
    public void syncForSaveBox(Long canvasId, Long boxId) {
        // Each getAnalysisDataset call locks separately. A dataset the box already has comes back
        // unchanged, so repeats across boxes register it once.
        for (AnalysisCanvasDataset dataset : AnalysisCanvasDatasetService.getInstance().loadByCanvas(canvasId)) {
            if (!boxId.equals(dataset.getBoxId())) {
                getAnalysisDataset(canvasId, boxId, dataset.getDataset());
            }
        }
    }
}

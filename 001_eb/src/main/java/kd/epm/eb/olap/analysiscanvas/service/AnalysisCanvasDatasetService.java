/*
 * Reads and writes the rows of eb_analysiscanvas_dataset as AnalysisCanvasDataset objects through
 * one shared instance. Each load variant builds a single equality filter on canvas, box or dataset
 * and passes it to load. load queries the fields in FIELDS, ordered by seq, and copies each row
 * into a new object. save stores a new row from an object and writes the id that the save assigns
 * back into the same object, which is how AnalysisCubeService gets the id of a dataset it
 * registers.
 */
package kd.epm.eb.olap.analysiscanvas.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.olap.analysiscanvas.model.AnalysisCanvasDataset;

/**
 * The datasets of analysis canvas sandboxes, kept in the entity eb_analysiscanvas_dataset.
 */
public class AnalysisCanvasDatasetService {

    static final String ENTITY = "eb_analysiscanvas_dataset";
    /**
     * Column list used by load, and its names are the keys load reads back from each row. A field
     * added here must also be copied in load, and set in save if it is to be stored.
     */
    private static final String FIELDS = "id,canvas,box,dataset,analysiscube,analysiscubenum,seq";

    /**
     * Holder idiom: the instance is created the first time getInstance touches InnerClass, once
     * per class loader, without explicit locking.
     */
    private static class InnerClass {
        private static final AnalysisCanvasDatasetService instance = new AnalysisCanvasDatasetService();
    }

    public static AnalysisCanvasDatasetService getInstance() {
        return InnerClass.instance;
    }

    private AnalysisCanvasDatasetService() {
    }

    public List<AnalysisCanvasDataset> loadByBox(Long boxId) {
        return load(new QFilter("box", "=", boxId));
    }

    public List<AnalysisCanvasDataset> loadByDataset(Long datasetId) {
        return load(new QFilter("dataset", "=", datasetId));
    }

    List<AnalysisCanvasDataset> loadByCanvas(Long canvasId) {
        return load(new QFilter("canvas", "=", canvasId));
    }

    /**
     * The list is created here and is empty when no row matches. Rows come back sorted by seq
     * ascending, so in a box's list the last element has the highest seq.
     */
    List<AnalysisCanvasDataset> load(QFilter... filters) {
        List<AnalysisCanvasDataset> result = new ArrayList<>(4);
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, FIELDS, filters, "seq")) {
            AnalysisCanvasDataset dataset = new AnalysisCanvasDataset();
            dataset.setId(row.getLong("id"));
            dataset.setCanvasId(row.getLong("canvas"));
            dataset.setBoxId(row.getLong("box"));
            dataset.setDataset(row.getLong("dataset"));
            dataset.setAnalysisCubeId(row.getLong("analysiscube"));
            dataset.setAnalysisCubeNum(row.getString("analysiscubenum"));
            dataset.setSeq(row.getInt("seq"));
            result.add(dataset);
        }
        return result;
    }

    void save(AnalysisCanvasDataset dataset) {
        // A fresh row is built on each call, so every save adds a new record; the id already on
        // the passed object is never read.
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        row.set("canvas", dataset.getCanvasId());
        row.set("box", dataset.getBoxId());
        row.set("dataset", dataset.getDataset());
        row.set("analysiscube", dataset.getAnalysisCubeId());
        row.set("analysiscubenum", dataset.getAnalysisCubeNum());
        row.set("seq", dataset.getSeq());
        SaveServiceHelper.save(new DynamicObject[]{row});
        // The id exists only after the save, so it is read back from the saved row and copied onto
        // the caller's object.
        dataset.setId(row.getLong("id"));
    }
}

package kd.epm.eb.olap;

import java.util.List;
import java.util.Map;

import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.query.floatData.FloatValue;

/**
 * Reads and writes cube cells for a request.
 */
public interface IOlapServiceCaller {

    /**
     * Runs the request's select commands and returns the cells read.
     */
    List<IKDCell> get(IKDOlapRequest request);

    /**
     * Same as get: reads the stored cells of the request's select commands.
     */
    List<IKDCell> query(IKDOlapRequest request);

    /**
     * Writes the request's cells, replacing the stored values.
     */
    void save(IKDOlapRequest request);

    /**
     * Writes the request's cells, adding them to the stored values.
     */
    void saveByAdd(IKDOlapRequest request);

    /**
     * For each float query (keyed by area), one list per float row group of the member
     * combinations that hold data.
     */
    Map<String, List<List<FloatValue>>> floatData(IKDOlapRequest request);
}

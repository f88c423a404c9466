package kd.epm.eb.service;

import java.util.List;

import kd.epm.eb.olap.OlapServiceCaller;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCell;

/**
 * The app's cube service ("OlapService"), called through the host's dispatcher: reads and writes
 * the cells of a cube request on the model's cube.
 */
public class OlapServiceImpl {

    public List<IKDCell> get(IKDOlapRequest request) {
        // A new caller is made for each call, so nothing carries over from one request to the
        // next.
        return new OlapServiceCaller().get(request);
    }

    public void save(IKDOlapRequest request) {
        new OlapServiceCaller().save(request);
    }
}

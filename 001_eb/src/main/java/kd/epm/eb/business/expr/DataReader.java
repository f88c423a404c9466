/*
 * Keeps cell values in a map keyed by the long coordinate from Coordy, and serves them back for an
 * evaluator's current members. Writes and reads must use the same Coordy, so that equal member
 * arrays land on equal keys.
 */
package kd.epm.eb.business.expr;

import kd.bos.algo.olap.util.LongObjectHashMap;
import kd.epm.eb.common.utils.ConvertUtils;

public class DataReader implements IDataReader {

    private LongObjectHashMap<Object> detailCubeData = new LongObjectHashMap();

    private Coordy coordy;

    public DataReader(Coordy coordy) {
        this.coordy = coordy;
    }

    @Override
    public Object getByEvaluator(Evaluator evaluator) {
        Member[] currentMembers = evaluator.getCurrentMembers();
        long point = calcPoint(currentMembers);
        // An overflowed coordinate (-1) reads as no value, the same as a missing cell.
        if (point < 0L) {
            return null;
        }
        return detailCubeData.get(point);
    }

    public void addData(Member[] currentMembers, Object value) {
        long point = calcPoint(currentMembers);
        // Numbers are kept as decimals through ConvertUtils and anything else as its string form;
        // a later write to the same coordinate replaces the earlier one.
        if (value instanceof Number) {
            detailCubeData.put(point, ConvertUtils.toDecimal(value));
        } else {
            detailCubeData.put(point, value.toString());
        }
    }

    public boolean isEmpty() {
        return detailCubeData.isEmpty();
    }

    public int size(){
        return detailCubeData.size();
    }

    public long calcPoint(Member[] currentMembers) {
        return coordy.getCoord(currentMembers);
    }
}

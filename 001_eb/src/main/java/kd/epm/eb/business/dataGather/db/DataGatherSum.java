/*
 * Totals the successful entries of one execute scheme by dimension key and appends one result
 * entity per key to a list the caller supplies. A single instance is created eagerly and shared.
 * It keeps no state between calls: each call uses only its own local map and data set.
 */
package kd.epm.eb.business.dataGather.db;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.dataGather.entity.DataGatherDataSetEntity;
import kd.epm.eb.business.dataGather.entity.DataGatherExecuteScheme;
import kd.epm.eb.business.dataGather.service.DataGatherCommon;

public class DataGatherSum {

	private final static Log log = LogFactory.getLog(DataGatherSum.class);
	private static DataGatherSum instance = new DataGatherSum();
	public static DataGatherSum getInstance() {
		return instance;
	}
	private DataGatherSum() {
	}

	/**
	 * Appends to list and keeps entities already there. For example, rows (A,10), (B,5) and
	 * (A,2.5) append A=12.5 and B=5, in HashMap order rather than query order.
	 */
	public void loadSumData(DataGatherExecuteScheme excuteSchemeInfo, List<DataGatherDataSetEntity> list,DBRoute epm) {

		//一次性查询出来，按维度组合在内存中汇总
		String sql = "SELECT ds.febdim,ds.fvalue fvalue FROM t_eb_datagatherdataentry ds INNER JOIN t_eb_datagatherdata r ON ds.fid=r.fid WHERE ds.fissuc='1' and r.fexcutescheme = ? ";
		DataGatherCommon.doLogWithTime(0L, "sql_no_groupby"+ excuteSchemeInfo.getID(), log);
		Map<String,BigDecimal> sumByDim = new HashMap<String,BigDecimal >(16);
		// The query runs on the route passed in, with the scheme ID bound to the single
		// placeholder.
		DataSet dataSet = DB.queryDataSet(this.getClass().getName(), epm, sql, new Object[] {
				excuteSchemeInfo.getID()});
		try {
			while(dataSet.hasNext()){
				Row row = dataSet.next();
				String febdim = row.getString("febdim");
				BigDecimal value = sumByDim.get(febdim);
				BigDecimal fvalue = row.getBigDecimal("fvalue");
				// The first row for a key seeds the total and later rows add to it. BigDecimal
				// addition is exact, so the sum never rounds or overflows.
				if(null==value){
					value = fvalue;
				}else{
					value = value.add(fvalue);
				}
				sumByDim.put(febdim,value);
			}
		} finally {
			dataSet.close();
		}
		Iterator<Map.Entry<String, BigDecimal>> iterator = sumByDim.entrySet().iterator();
		while (iterator.hasNext()){
			Map.Entry<String, BigDecimal> entry = iterator.next();
			DataGatherDataSetEntity entity = new DataGatherDataSetEntity(entry.getKey(),entry.getValue());
			list.add(entity);
		}
		sumByDim.clear();

	}

}

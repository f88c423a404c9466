/*
 * Runs queries against an OLAP cube named by a catalog string and turns the rows it reads into
 * maps keyed by dimension member values joined with "!!". Each query method gets a connection
 * through getOlapConnection, opens it, sets excludeNull on the caller's SelectCommandInfo, runs an
 * OlapCommand and reads the rows. queryData and queryOlapData close the reader and the connection
 * in finally. queryDataReByConn returns them still open, so its caller must close both. Any
 * failure is logged and rethrown as a KDBizException that carries the cause's message.
 */
package kd.epm.eb.business.servicehelper;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataReader;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.common.model.OlapData;
import kd.epm.eb.common.olapdao.ConnectionManager;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;
import kd.epm.eb.common.utils.LogUtils;
import kd.epm.eb.common.utils.NumberUtils;
import kd.epm.eb.common.utils.StringUtils;

public class EbOlapServiceHelper implements Serializable {

	private static final LogUtils log=LogUtils.getInstance(EbOlapServiceHelper.class);

	/**
	 * Separator placed between dimension values when a row key is built.
	 */
	public static final String OLAPDATASEPARATION = "!!";
    /**
     * 获取多维数据集批量值更新器
     */
	public static EbBatchSave getBatchSave(){
		return new EbBatchSave();
	}
	
	
	/**
	 * Returns an empty map when queryInfo is null or the catalog is empty. Each row holds measure
	 * columns first, then dimension columns. Column 0 becomes the cell value and the dimension
	 * columns form the key. Example: one measure and dimensions Account and Period give the row
	 * [100, "A01", "P1"], stored as "A01!!P1" mapped to 100.
	 */
	public static Map<String,Object> queryData(SelectCommandInfo queryInfo,String cubecatalog){
		
		Map<String,Object> cellSets= new HashMap<>(16);
		if(queryInfo!=null&&!StringUtils.isEmpty(cubecatalog)){
			OlapConnection conn=null;
			OlapDataReader cs=null;
			try{
				conn= getOlapConnection(cubecatalog);
				conn.Open();
				queryInfo.setExcludeNull(true);
				OlapCommand cmd= new OlapCommand(conn,queryInfo);
				cs= cmd.ExecuteReader();

				List<String> list=queryInfo.getMeasures();
				// One buffer is sized measures plus dimensions and reused for every row, because
				// getValues overwrites it on each call.
				Object[] values=new Object[queryInfo.getDimensions().size()+list.size()];
				StringBuilder sb= new StringBuilder();
				
				while(cs.next()){
					cs.getValues(values);
					// Rows with no value in the first column are left out of the result.
					if(values[0]==null){
                        continue;
                    }
					// Starts after the measure columns, and the last dimension gets no trailing
					// separator.
					for(int i=list.size(),size=values.length;i<size;i++){
					   if(i==size-1){
						   sb.append(values[i].toString()) ;
					   }else{
						   sb.append(values[i].toString()).append(OLAPDATASEPARATION) ;
					   }
						
					}
					// When two rows share the same key, the later row replaces the earlier one.
					cellSets.put(sb.toString(),values[0]);
					sb.setLength(0);
				}
			}catch (Exception ex) {
				log.error("budget-olap-log : ", "budget olap query error:", ex);
				throw new KDBizException(ResManager.loadResFormat("olap查询失败：%1", "EbOlapServiceHelper_0", "epm-eb-business", ex.getMessage()));
			}
			 finally{
				 ShrekOlapUtils.close(cs);
				 ShrekOlapUtils.close(conn);
			}
		}
		return cellSets;
	}

	/**
	 * Unlike the other queries, this returns null rather than an empty map on bad input. On
	 * success the map holds the open reader under "cs" and the connection under "conn", and the
	 * caller owns closing them. On failure both are closed here before the exception is thrown.
	 */
	public static Map<String,Object> queryDataReByConn(SelectCommandInfo queryInfo,String cubecatalog){
        if(queryInfo==null||StringUtils.isEmpty(cubecatalog)){
            return null;
        }
        OlapDataReader cs=null;
        OlapConnection conn=null;
        Map<String,Object> map=new HashMap<>(8);
        try{
            conn= getOlapConnection(cubecatalog);
            conn.Open();
            queryInfo.setExcludeNull(true);
            OlapCommand cmd= new OlapCommand(conn,queryInfo);
            cs= cmd.ExecuteReader();
            map.put("cs",cs);
            map.put("conn",conn);
            return map;
        }catch (Exception ex) {
            log.error("budget-olap-log : ", "budget olap query error:", ex);
            ShrekOlapUtils.close(cs);
            ShrekOlapUtils.close(conn);
            throw new KDBizException(ResManager.loadResFormat("olap查询失败：%1", "EbOlapServiceHelper_0", "epm-eb-business", ex.getMessage()));
        }
    }


    /**
     * Only a null catalog is rejected here, and rows whose first column is not a Number are
     * skipped. Each remaining row becomes an OlapData that holds the joined key, the dimension
     * values and the value as a decimal. The result is keyed by OlapData.getDataKey, so later rows
     * with the same data key overwrite earlier ones.
     */
    public static Map<String,OlapData> queryOlapData(SelectCommandInfo queryInfo,String cubecatalog){
		
		Map<String,OlapData> olapDatas= new HashMap<>(16);
		if(queryInfo==null||cubecatalog==null){
            return olapDatas;
        }
		OlapConnection conn=null;
		OlapDataReader dr=null;
		OlapData data=null;
		
		Object[] values=null;
		String[] dimNums=null;
		StringBuilder sb= new StringBuilder();
		try{
			
			conn= getOlapConnection(cubecatalog);
			conn.Open();
			queryInfo.setExcludeNull(true);
			OlapCommand cmd= new OlapCommand(conn,queryInfo);
			dr= cmd.ExecuteReader();
			List<String> list=queryInfo.getMeasures();
			values=new Object[queryInfo.getDimensions().size()+list.size()];
			
			while(dr.next()){
				dr.getValues(values);
				if(values[0]==null||!(values[0] instanceof Number)){
                    continue;
                }
				sb.setLength(0);
				for(int i=list.size(),size=values.length;i<size;i++){
					sb.append(values[i].toString()).append(OLAPDATASEPARATION);
				}
				// Removes the trailing separator, so "A01!!P1!!" becomes "A01!!P1".
				sb.setLength(sb.length()-OLAPDATASEPARATION.length());
				// A new array is needed for each row because OlapData keeps it, while the values
				// buffer is overwritten by the next row.
				dimNums=new String[queryInfo.getDimensions().size()];
				// Dimension values are copied from index list.size(), after the measure columns.
				System.arraycopy(values,list.size(),dimNums,0,dimNums.length);
				data=new OlapData(sb.toString(),dimNums,NumberUtils.toDecimal((Number) values[0]));
				olapDatas.put(data.getDataKey(), data);
			}
		}catch (Exception ex) {
			log.error("budget-olap-log : ", "budget olap query error:", ex);
			throw new KDBizException(ResManager.loadResFormat("olap查询失败：%1", "EbOlapServiceHelper_0", "epm-eb-business", ex.getMessage()));
		}
		
		 finally{
			 ShrekOlapUtils.close(dr);
			 ShrekOlapUtils.close(conn);
		}
		return olapDatas;
	}

	/**
	 * Passes the same cube name as both arguments of getConnection.
	 */
	public static OlapConnection getOlapConnection(String cube){
	    return ConnectionManager.getInstance().getConnection(cube,cube);
    }
}

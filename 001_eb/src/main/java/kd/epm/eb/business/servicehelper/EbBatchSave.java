/*
 * Writes budget cells into an OLAP cube in batches through one connection and one data writer.
 * open must come first: it tags the save command with trace info, opens the connection and creates
 * the writer, and until then every add call returns without doing anything. The add overloads
 * reuse one buffer array: slot 0 holds a ValuePair with the cell value, and each later slot holds
 * the member number for one dimension, in the order the dimensions were given. flush hands
 * buffered rows to the writer and close closes the connection, so the expected order is open, add,
 * flush, close.
 */
package kd.epm.eb.business.servicehelper;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataWriter;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.dataSources.ValuePair;
import kd.epm.eb.common.model.BgData;
import kd.epm.eb.common.model.OlapData;
import kd.epm.eb.common.shrek.util.ShrekIdCodeUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.StringUtils;

/**
 * OLAP数据批量保存 :
 * 		根据writer是否为空来确定是否需要刷出
 *
 */
public class EbBatchSave {

	public static final Log log = LogFactory.getLog(EbBatchSave.class);

	/**
	 * Maximum scale for explicit BigDecimal values; with HALF_UP, 0.12345678905 (scale 11) becomes
	 * 0.1234567891.
	 */
	public static final int OLAPDATA_SCALA = 10;

	/**
	 * 总-Conn :
	 * 	用于控制流程
	 */
	private OlapConnection conn = null;
	private OlapConnection getConn() {
		return conn;
	}

	/**
	 * 总-Writer :
	 * 	用于数据集新增 / 刷出
	 */
	private OlapDataWriter writer = null;
	private OlapDataWriter getWriter() {
		return writer;
	}

	/**
	 * 数组缓存
	 */
	private Object[] values = null;

	/**
	 * 获得链接/打开流程
	 * @param cubecatalog
	 * @param info
	 */
	public void open(String cubecatalog, SaveCommandInfo info) {
		if(StringUtils.isEmpty(cubecatalog)) {
			throw new KDBizException("cubecata is null.");
		}
		if(info==null) {
			throw new KDBizException("saveCommandInfo is null.");
		}
		//Shrek-1,保存来源信息
		LogStats stats = new LogStats("budget-shrek-log : ");
		stats.addInfo("begin-ebBatchSave-open");
		// Trace info has to be set on info before the OlapCommand is built from it below.
		ShrekIdCodeUtils.setTraceInfo(info,ShrekIdCodeUtils.getDefaultIdCodes(stats));
		stats.addInfo("end-ebBatchSave-open");
		log.info(stats.toString());

		// conn is assigned before it is checked, so a later failure in open can leave it set
		// without a writer.
		conn = EbOlapServiceHelper.getOlapConnection(cubecatalog);

		if(getConn()!=null) {
			getConn().Open();

			OlapCommand cmd = new OlapCommand(getConn(),info);
			writer = cmd.CreateWriter();

			if(getWriter()==null) {
				throw new KDBizException("olap dataWriter is null.");
			}
		}else {
			throw new KDBizException("olap Connection is null.");
		}
	}
	
	/**
	 * 数据新增
	 * @param dimensions 维度编码组
	 * @param data 数据
	 */
	public void add(List<String> dimensions, BgData data) {
		add(dimensions,data,null);
	}

	/**
	 * 数据新增
	 * @param dimensions 维度编码组
	 * @param data 数据
	 * @param value 取值
	 */
	public void add(List<String> dimensions, BgData data, Object value) {
		// Calls made before a successful open are silently ignored.
		if(getConn()==null) {
			return;
		}

		if(getWriter()==null) {
			return;
		}

		if(data==null) {
			return;
		}
		// Rounding applies only to an explicit value argument; when value is null, data.getValue()
		// is written unrounded.
		if(value instanceof BigDecimal){
			BigDecimal bigDecimal = (BigDecimal)value;
			if(bigDecimal.scale()>OLAPDATA_SCALA){
				value = bigDecimal.setScale(OLAPDATA_SCALA,BigDecimal.ROUND_HALF_UP);
			}
		}


		// 初始化缓存 空间
		String dimNumber =null;
		// The buffer is reused only when its length equals the dimension count plus 1 (for example
		// 4 slots for 3 dimensions); otherwise a new array and ValuePair are created.
		if(values!=null && values.length == dimensions.size() + 1) {
			clear(values);
		}else {
			values = new Object[dimensions.size() + 1];
			values[0] = new ValuePair(null, null);
		}
		// 取值
		if(values[0] instanceof ValuePair) {
			ValuePair _pair = (ValuePair) values[0];
			// An explicit value takes priority over the value stored in data.
			_pair.setCurrentValue(value!=null?value:data.getValue());
		}

		// 取值 -- 维度编码
		int jn = dimensions.size();
		for (int i = 0; i < jn; i++) {
			dimNumber = dimensions.get(i);
			// Slot i+1 holds the member number of dimensions[i], so the column order follows the
			// dimensions list.
			values[i+1] = data.getMemberNumber(dimNumber);
		}

		// 数据新增
		writer.setValues(values);
	}

	/**
	 * OLAP数据新增
	 * @param dimensions 维度编码组
	 * @param data OlapData数据
	 */
	public void add(String[] dimensions, OlapData data) {
		// Delegates to the String-array overload with the data's member numbers and value, so the
		// scale rounding above is not applied.
		if(getConn()==null) {
			return;
		}

		if(getWriter()==null) {
			return;
		}

		if(dimensions==null){
			return;
		}
		if(data==null){
			return;
		}

		// 取值 -- 维度编码
		add(dimensions, data.getMemberNums(), data.getValue());
	}

	/**
	 * 通用数据新增
	 * @param dimensions 维度编码组
	 * @param dimNumbers 成员编码组
	 * @param value 取值
	 */
	public void add(String[] dimensions,String [] dimNumbers,BigDecimal value) {
		// dimNumbers needs at least dimensions.length entries, or System.arraycopy throws; extra
		// entries are ignored, and value is written without scale rounding.
		if(getConn()==null) {
			return;
		}

		if(getWriter()==null) {
			return;
		}

		if(dimensions==null) {
			return;
		}

		if(dimNumbers==null) {
			return;
		}

		// 初始化缓存 空间
		if(values!=null && values.length==dimensions.length + 1) {
			clear(values);
		}else {
			values = new Object[dimensions.length + 1];
			values[0] = new ValuePair(null,null);
		}

		// 取值
		if(values[0] instanceof ValuePair) {
			ValuePair _pair = (ValuePair) values[0];
			_pair.setCurrentValue(value);
		}

		// 取值 -- 维度编码
		System.arraycopy(dimNumbers, 0, values, 1, dimensions.length);

		// 数据新增
		writer.setValues(values);
	}

	/**
	 * 清空缓存数组
	 * @param values
	 */
	protected void clear(Object[] values) {
		// The ValuePair object is kept but its initial and current values are reset, and all
		// member slots are set to null.
		if(values!=null && values.length!=0) {
			if(values[0] instanceof ValuePair) {
				ValuePair _pair = (ValuePair)values[0];
				_pair.setInitValue(null);
				_pair.setCurrentValue(null);
			}

			int in = values.length;
			for(int i=1;i<in;i++) {
				values[i] = null;
			}
		}
	}

	/**
	 * 批数据刷出
	 */
	public void flush() {
		// Does nothing if open never created a writer.
		if(getWriter()!=null) {
			getWriter().flush();
		}
	}

	/**
	 * 数据流程结束,关闭连接
	 */
	public void close() {
		// Only closes the connection; it does not call flush.
		if(getConn()!=null) {
			getConn().Close();
		}
	}
}

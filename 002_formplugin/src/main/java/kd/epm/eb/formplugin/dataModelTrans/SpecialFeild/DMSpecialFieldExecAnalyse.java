/*
 * Rewrites an imported execute-analysis scheme cell. The current line's value holds a Base64,
 * Java-serialized SchemeDimension, which is decoded under a class allow-list. Each dimension id
 * and member id on its page, column and row dimensions is then mapped to the target model's id
 * through DataModelImportGetNewValue. The scheme is serialized back to Base64 into the same line.
 */
package kd.epm.eb.formplugin.dataModelTrans.SpecialFeild;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.util.Base64;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.execanalyse.SchemeDimension;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelCurrentLine;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelGlobalParam;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelInnerParam;
import kd.epm.eb.formplugin.dataModelTrans.Import.Service.DataModelImportGetNewValue;

public class DMSpecialFieldExecAnalyse {
	
	/**
	 * The single shared instance holds no mutable fields, so every import line can reuse it
	 * through getInstance.
	 */
	private static final DMSpecialFieldExecAnalyse instance = new DMSpecialFieldExecAnalyse();

	// the classes an execute analysis scheme writes into its member json
	private static final ObjectInputFilter SCHEME_CLASSES = ObjectInputFilter.Config.createFilter("kd.epm.eb.common.execanalyse.*;"
			+ "kd.epm.eb.common.model.Dimension;kd.epm.eb.common.model.Member;java.util.ArrayList;java.util.Arrays$ArrayList;"
			+ "java.util.Collections$SingletonList;java.lang.Object;java.lang.String;java.lang.Long;java.lang.Number;!*");
	 
	public static DMSpecialFieldExecAnalyse getInstance() {
		return instance;
	}
	
	
	/**
	 * A null or empty value leaves the line unchanged. Otherwise the result is written back into
	 * innerParam's current line rather than returned.
	 */
	public void getSpecialFieldString_Import(DataModelInnerParam innerParam, DataModelGlobalParam globalParams) {
		
		DataModelCurrentLine currentLine = innerParam.getCurrentLine();
		Object value = currentLine.getValue();
		if(value == null  || StringUtils.isEmpty(value.toString()) ) {
			return;
		}
		
		
		SchemeDimension schemeDimension;
		// The MIME decoder skips line separators and other characters outside the Base64 alphabet,
		// so wrapped text still decodes.
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getMimeDecoder().decode(value.toString())))) {
			// The filter must be set before readObject. Any class not listed, because of the
			// trailing !*, makes the read throw InvalidClassException, which is rethrown below as
			// IllegalStateException.
			in.setObjectInputFilter(SCHEME_CLASSES);
			schemeDimension = (SchemeDimension) in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		
		// 经过反序列化后，保存的是非当前环境的id值，这里需要将id值替换为基于当前模型创建的数据的id值
		// 显示的数字是不变的
		replaceDimensionInfos(schemeDimension.getPageDimensions(),innerParam , globalParams);
		replaceDimensionInfos(schemeDimension.getColDimensions(),innerParam,globalParams);
		replaceDimensionInfos(schemeDimension.getRowDimensions(),innerParam,globalParams);	
	
		//序列化信息并保存
		innerParam.getCurrentLine().setValue(SerializationUtils.serializeToBase64(schemeDimension));
							
												
	}


	private void replaceDimensionInfos(List<Dimension> list, DataModelInnerParam innerParam,
			DataModelGlobalParam globalParams) {
		for (Dimension dimension : list) {
			// Dimension ids are resolved against the t_eb_dimension table, passing the old id in
			// string form.
			dimension.setId( DataModelImportGetNewValue.getInstance().getTargetValue( dimension.getId().toString() , "t_eb_dimension", globalParams, innerParam ) );
			replaceMemberIds(dimension,globalParams,innerParam);
		}
	}


	private void replaceMemberIds(Dimension dimension, DataModelGlobalParam globalParams, DataModelInnerParam innerParam) {
		String number = dimension.getNumber();
		// The member table is chosen from the dimension's number, so each dimension's members are
		// resolved against that dimension type's own table.
		String table = SysDimensionEnum.getMemberTableByNumber(number);
		for (Member member  : dimension.getMembers()) {
			member.setId( DataModelImportGetNewValue.getInstance().getTargetValue(member.getId().toString(), table, globalParams, innerParam)  );
		}
	}
	
}

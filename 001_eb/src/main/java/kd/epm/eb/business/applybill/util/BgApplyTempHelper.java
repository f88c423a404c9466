/*
 * Provides two lookups through a shared stateless singleton. One gives the next sequence number
 * for a scheme list. The other gives the set of apply-template ids that the current user may use
 * in a model.
 */
package kd.epm.eb.business.applybill.util;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.UserUtils;

public class BgApplyTempHelper {
	private static final BgApplyTempHelper instance =  new BgApplyTempHelper() ;
	public static BgApplyTempHelper getInstance(){
		return instance ;
	}
	public int queryApplySchemeMaxSeq(Long schemeListId){
		// Starts at 1, so a null or zero list id, or a list with no schemes yet, gets 1.
		int seq = 1 ;
		if( schemeListId == null || schemeListId.longValue() == 0L ){
			return seq ;
		}
		QFBuilder builder = new QFBuilder();
		builder.add(new QFilter("schemelist", "=", schemeListId));
		// Sorting schemeseq descending with a row limit of 1 reads only the highest sequence, so a
		// highest value of 7 yields 8; try-with-resources closes the DataSet.
		try(DataSet rst = QueryServiceHelper.queryDataSet("queryApplySchemeMaxSeq", "eb_bgapplyscheme", "id, schemeseq", builder.toArrays(), "schemeseq desc", 1)){
			if(rst.hasNext()){
				seq = rst.next().getInteger("schemeseq")+1;
			}
		}
		return seq ;
	}

	public Set<Long> getAdminApplyTemplate(Long model) {
		Long userId = UserUtils.getUserId();
		Set<Long> userGroup = UserUtils.queryAllGroupByUserId(userId);
		// The user's own id joins the group ids so that templates assigned directly to the user
		// also match the "in" filter below.
		userGroup.add(userId);
		Set<Long> set = new HashSet<>(16);
		// A user with root permission on the model gets every template of the model. Anyone else
		// gets only templates linked to them or their groups with templatetype "1".
		if(ModelServiceHelper.isUserHasRootPermByModel(userId,model)){
			DynamicObjectCollection query = QueryServiceHelper.query("eb_applytemplate", "id", new QFBuilder("model","=",model).toArrays());
			if (query != null){
				for (DynamicObject dynamicObject:query){
					set.add(dynamicObject.getLong("id"));
				}
			}
		}else {
			QFBuilder qfBuilder = new QFBuilder("modelid","=",model);
			qfBuilder.add("templatetype","=","1");
			qfBuilder.add("userid", "in", userGroup);
			DynamicObjectCollection query = QueryServiceHelper.query("eb_templateuser_entity", "applytemplate", qfBuilder.toArrays());
			if (query != null){
				for (DynamicObject dynamicObject:query){
					set.add(dynamicObject.getLong("applytemplate"));
				}
			}
		}
		return set;
	}
}

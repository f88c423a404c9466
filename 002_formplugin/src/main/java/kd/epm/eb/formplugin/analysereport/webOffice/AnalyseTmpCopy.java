/*
 * Copies analysis report templates by filling in the hooks of AnalyseTmpCopyBase. Each clone gets
 * a new id, owner and timestamps, and then receives the source template's attachment through the
 * temp file cache. A failed attachment copy drops that clone. The source templates' variable
 * selections and member references are then recreated on the new templates, keyed by the
 * source-to-clone id map built by the base class.
 */
package kd.epm.eb.formplugin.analysereport.webOffice;

import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.quote.MemberQuote;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.spread.utils.AttachmentHelper;

/**
 * 报表模板复制
 */
public class AnalyseTmpCopy extends AnalyseTmpCopyBase {

	@Override
	protected void getCloneObjOtherFields(DynamicObject cloneobj) {
		// The new id must be set here because beforeSave runs afterwards and attaches files to the
		// clone under this id.
		cloneobj.set("id", GlobalIdUtil.genGlobalLongId());
		cloneobj.set("creater", UserUtils.getUserId());
		cloneobj.set("modifier", UserUtils.getUserId());
		cloneobj.set("createdate", TimeServiceHelper.now());
		cloneobj.set("modifydate", TimeServiceHelper.now());
		// Share users are cleared so a copy starts with no share list, and status is reset to 0.
		cloneobj.set("shareusers", null);//报表不复制分享人
		cloneobj.set("status", Integer.valueOf(0));
	}
	
	
	
	@Override
	protected List<Collection<DynamicObject>> getOtherSaveData(Set<DynamicObject> dynamics, Map<String, String> valuesMap) {
		List<Collection<DynamicObject>> returns = new ArrayList<>(16);
		if (dynamics == null || dynamics.size() == 0) {
			return returns;
		}
		//获取模板源主键id
		Set<Long> sourceIds = getSourceID(dynamics);
		if (sourceIds == null || sourceIds.size() == 0) {
			return returns;
		}
		//获取所有源取数变量数据
		List<Map<String, String>> sourceDatas = getSourceDatas(sourceIds);
		//复制
		Collection<DynamicObject> copyDatas = getCopyDatas(sourceDatas, valuesMap);
		if (copyDatas == null) {
			return returns;
		}
		returns.add(copyDatas);
		
		return returns;
	}
	
	
	
	@Override
	protected boolean beforeSave(DynamicObject sourceObj, DynamicObject cloneobj) {
		// 复制报表模板附件
		List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("eb_analysereporttemplate", sourceObj.getLong("id"), "attachmentpanelap");
		// Returning false makes the base class skip this clone and leave it out of the id map.
		return attachmentCopy(Long.valueOf(cloneobj.get("id").toString()), attachments);
	}
	
	
	private boolean attachmentCopy(Long fileid, List<Map<String, Object>> attachments) {
		//重新生成临时文件url
		saveToTemp(attachments);
		// saveToTemp replaces the url values inside the same maps, so the save below works with
		// the temporary URLs.
		return saveToUrl(fileid, attachments);
		
	}

	private boolean saveToUrl(Long fileid, List<Map<String, Object>> attachments) {
		//保存到新模板
		if (attachments != null && attachments.size() != 0) {
			try {
				// Wraps the first attachment in a new single-element list and saves it under the
				// clone's id. Any exception is swallowed and becomes a false result.
				AttachmentHelper.saveAttachmentData(new ArrayList<>(Collections.singletonList(attachments.get(0))), fileid, "eb_analysereporttemplate");
				return true;
			} catch (Exception ex) {
				//ignore
			}
		} else {
			return true;//无附件也算复制了
		}
		return false;
	}
	
	private String getRealPath(Map<String, Object> attachment) {
		
		String url = attachment.get("url").toString();
		// Splits on either "path=" or "&". For example, "...?path=abc&x=1" gives ["...?", "abc",
		// "x=1"] and returns "abc". A url containing neither separator returns null.
		String[] urlArr = url.split("path=|&");
		if (urlArr.length < 2) {
			return null;
		} else {
			return urlArr[1];
		}

	}
	
	private void saveToTemp(List<Map<String, Object>> attachments) {
		if (attachments.size() == 0) {
			return;
		}
		TempFileCache tempFileCache;
		tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
		for (Map<String, Object> attachment : attachments) {
			//获取原附件路径
			String realPath = getRealPath(attachment);
			if (realPath == null) {
				continue;
			}
			//URL还是临时文件保存的地址就跳过
			if (realPath.contains("tempfile")) {
				continue;
			}
			InputStream fileInputStream = null;
			try {
				// The path is URL-decoded as UTF-8 before it is opened. Any failure to open aborts
				// the copy with a KDBizException carrying the original message.
				fileInputStream = FileServiceFactory.getAttachmentFileService().getInputStream(URLDecoder.decode(realPath, "utf-8"));
			} catch (Exception e) {
				throw new KDBizException(e.getMessage());
			}
			// Stores the stream in the temp file cache for 2 * 60 * 60 = 7200 seconds. The
			// attachment map's url is then overwritten with the temp URL.
			String tempUrl = tempFileCache.saveAsUrl(attachment.get("name").toString(), fileInputStream, 2 * 60 * 60);
			attachment.put("url", tempUrl);
		}
	}
	
	//复制源取数变量数据到新模板
	private Collection<DynamicObject> getCopyDatas(List<Map<String, String>> sourceDatas, Map<String, String> valuesMap) {
		if (sourceDatas == null || sourceDatas.size() == 0) {
			return null;
		}
		if (valuesMap == null || valuesMap.size() == 0) {
			return null;
		}
		Collection<DynamicObject> returns = new ArrayList<>(sourceDatas.size());
		for (Map<String, String> data : sourceDatas) {
			DynamicObject cloneobj = BusinessDataServiceHelper.newDynamicObject("eb_analysevarsel");
			// valuesMap maps each source template id to its clone id, both as strings. Selections
			// whose template clone was dropped by beforeSave have no entry and are skipped.
			String newid = valuesMap.get(data.get("rpttemp"));
			if (newid == null) {
				continue;
			}
			cloneobj.set("rpttemp", newid);
			cloneobj.set("vartype", data.get("type"));
			// A selection with no variable id is stored with var 0.
			cloneobj.set("var", data.get("id") == null ?0:Long.parseLong(data.get("id")));
			cloneobj.set("varkey", data.get("varkey"));
			
			returns.add(cloneobj);
		}
		return returns;
	}
	
	private List<Map<String, String>> getSourceDatas(Set<Long> sourceIds) {
		if (sourceIds == null || sourceIds.size() == 0) {
			return null;
		}
		List<Map<String, String>> lists = new ArrayList<>(10);
		String selectFields = "var.id,vartype,varkey,rpttemp.id";
		QFilter qf = new QFilter("rpttemp", "in", sourceIds);
		// One query fetches the selections of all source templates at once. Each row keeps its
		// source template id under rpttemp so getCopyDatas can find the matching clone.
		try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "eb_analysevarsel", selectFields, qf.toArray(), null);) {
			while (ds.hasNext()) {
				Row row = ds.next();
				Map<String, String> map = new HashMap<>(8);
				map.put("rpttemp", row.getString("rpttemp.id"));
				map.put("id", row.getString("var.id"));
				map.put("type", row.getString("vartype"));
				map.put("varkey", row.getString("varkey"));
				lists.add(map);
			}
		}
		return lists;
	}
	
	private Set<Long> getSourceID(Set<DynamicObject> dynamics) {
		if (dynamics == null || dynamics.size() == 0) {
			return null;
		}
		Set<Long> returns = new HashSet<>(16);
		for(DynamicObject dy: dynamics) {
			returns.add(dy.getLong("id"));
		}
		return returns;
	}
	
	@Override
	protected void quoteAfterSave(Set<DynamicObject> dynamics, Map<String, String> valuesMap, Map<String, String> paras) {
		//将源模板的成员引用关系复制到新模板
		Set<Long> sourceIDs = getSourceID(dynamics);
		if (sourceIDs == null) {
			return;
		}
		List<MemberQuoteDao> quotes = new ArrayList<>(16);
		Long modelId = Long.valueOf(paras.get("model"));
		// The result is keyed first by source id, then by a Long key of which only the 0L entry is
		// read, then by member type code, giving the member ids.
		Map<Long, Map<Long, Map<String, Set<Long>>>> quoteInfos = MemberQuote.get().queryQuoteWithResourceId(sourceIDs);
		for (Long sourceID: sourceIDs) {
			Map<Long, Map<String, Set<Long>>> quoteDetails = quoteInfos.get(sourceID);
			if (quoteDetails == null) {
				continue;
			}
			Map<String, Set<Long>> quoteInfoMap = quoteDetails.get(0L);
			if (quoteInfoMap == null || quoteInfoMap.size() == 0) {
				continue;
			}
			String targetId = valuesMap.get(sourceID.toString());
			//未复制成功的模板没有目标id
			if (targetId == null) {
				continue;
			}
			for (Map.Entry<String, Set<Long>> entry: quoteInfoMap.entrySet()) {
				String type = entry.getKey();
				Set<Long> memberIds = entry.getValue();
				// Type keys are numeric strings. A code with no matching MemberTypeEnum is ignored
				// instead of failing.
				MemberTypeEnum memberType = MemberTypeEnum.getEnum(Integer.parseInt(type));
				if (memberType == null) {
					continue;
				}
				for (Long memberId : memberIds) {
					// Each member id yields one reference from the clone template to that member,
					// under the model taken from paras.
					quotes.add(new MemberQuoteDao(modelId, 0L, 0L, memberId, memberType, MemberQuoteResourceEnum.RPTTEMPLATE, Long.parseLong(targetId)));
				}
			}
		}
		if (quotes.size() != 0) {
			// Saved as one batch, and only when at least one reference was built. This runs inside
			// the base class's transaction.
			MemberQuote.get().save(quotes);
		}
	}

}

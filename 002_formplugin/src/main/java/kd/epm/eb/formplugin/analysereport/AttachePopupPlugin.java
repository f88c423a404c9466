/*
 * Manages an attachment popup whose list is shared with the parent view through the parent's page
 * cache, stored Base64-serialized under attachPopupCache. On binding, it takes the list from that
 * cache, or, when the cache is empty, the stored attachments of the eb_analysereport record named
 * by the fileid parameter. It copies stored files into the temp file cache, adds preview URLs and
 * binds the list to the panel. Uploads are checked against the panel for files with the same name
 * and size. OK writes the panel's list back to the parent cache and closes the popup.
 */
package kd.epm.eb.formplugin.analysereport;

import java.io.InputStream;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.utils.FileUtil;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.AttachmentDownLoadEvent;
import kd.bos.form.control.events.AttachmentDownloadListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.mvc.list.AttachmentModel;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.AbstractFormPlugin;

//附件上传列表
public class AttachePopupPlugin extends AbstractFormPlugin implements UploadListener, AttachmentDownloadListener {

	/**
	 * This key lives in the parent view's page cache, so the list outlasts this popup and is shown
	 * again when it is reopened.
	 */
	private static final String CACHE_ATTACH_POPUP = "attachPopupCache";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners(new String[]{"toolbarap"});
		AttachmentPanel attach = this.getControl("attachmentpanelap");
		attach.addUploadListener(this);
		attach.addDownloadListener(this);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Upload limits are applied to the panel before any data is bound to it.
		setAttachProperties();
		loadAttachData();
	}

	private void loadAttachData() {
		List<Map<String, Object>> attachments = new ArrayList<>(16);
		// A list already cached in the parent takes priority over the stored attachments, so
		// reopening shows earlier unsaved edits instead of querying again.
		String file_url = getView().getParentView().getPageCache().get(CACHE_ATTACH_POPUP);
		if (!StringUtils.isEmpty(file_url)) {
			attachments = (List<Map<String, Object>>) SerializationUtils.deSerializeFromBase64(file_url);
		} else {
			// Without a fileid parameter getFileId returns 0, and the panel stays empty.
			if(getFileId() == 0L) {
				return;
			}
			attachments.addAll(AttachmentServiceHelper.getAttachments("eb_analysereport",
					getFileId(),
					"attachmentpanelap"));
		}

		AttachmentPanel attachmentPanel = this.getControl("attachmentpanelap");
		if (attachments.size() != 0) {
			// saveToTemp must run before addPreView, because preview URLs are built from the temp
			// URLs it writes into each map.
			saveToTemp(attachments);
			addPreView(attachments);
			attachmentPanel.bindData(attachments);
		}
		if (attachments != null && attachments.size() > 0) {
			// The list is cached again after its url entries have been rewritten to temp URLs.
			getView().getParentView().getPageCache().put(CACHE_ATTACH_POPUP, SerializationUtils.serializeToBase64(attachments));
		}
	}

	@Override
	public void attachmentAfterDownload(AttachmentDownLoadEvent evt) {
		Object attachmentObj = evt.getTargetAttachments();
		if (attachmentObj == null) {
			return;
		}
		List<Map<String, Object>> attachments = (List<Map<String, Object>>) attachmentObj;
		for (Map<String, Object> attachment : attachments) {
			// On download, each url is replaced by the path taken from it; entries whose url
			// yields no path keep their url.
			String realPath = getRealPath(attachment);
			if (realPath == null) {
				continue;
			}
			attachment.put("url", realPath);
		}

	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		switch (itemKey) {
			case "btn_ok":
				returnFileUrls();
				break;
		}
	}

	private void returnFileUrls() {
		List<Map<String, Object>> attachmentData = getAttachmentData();

		// Whatever the panel now holds, including uploads and removals, becomes the parent's
		// cached list; an empty panel stores an empty list.
		this.getView().getParentView().getPageCache().put(CACHE_ATTACH_POPUP, SerializationUtils.serializeToBase64(attachmentData));
		this.getView().close();
	}

	@Override
	public void upload(UploadEvent evt) {
		List<Map<String, Object>> urls = new ArrayList<>(16);
		List<Map<String, Object>> attachmentData = getAttachmentData();
		List<Object> errMessage = new ArrayList<>(16);
		for (Object url : evt.getUrls()) {
			Map<String, Object> urlData = (Map<String, Object>) url;
			// A file counts as a duplicate when the panel already has an entry with the same name
			// and size.
			if (checkAttachmentContains(attachmentData, urlData, false)) {
				errMessage.add(urlData.get("name"));
				continue;
			}
			urls.add(urlData);
		}

		// One duplicate cancels the whole upload event, and the non-duplicates are added to the
		// panel by rebinding. For example, if the panel holds a.txt (10 bytes), uploading a.txt
		// (10) and b.txt (20) warns about a.txt and binds a.txt plus b.txt.
		if (errMessage.size() != 0) {
			//提示已经存在上传列表中，无法上传
			evt.setCancel(true);
			getView().showTipNotification(ResManager.loadResFormat("%1 已存在于上传的列表当中，上传失败。",
					"TemplateWeaveDescSettingPlugin_0",
					"epm-eb-formplugin",
					new Object[]{errMessage.toString()}));

			attachmentData.addAll(urls);
			AttachmentPanel attachmentPanel = this.getControl("attachmentpanelap");
			attachmentPanel.bindData(attachmentData);
		} else if (urls.isEmpty()) {
			// The event is also cancelled when it carried no URLs.
			evt.setCancel(true);
		}
	}

	private boolean checkAttachmentContains(List<Map<String, Object>> attachmentData, Map<String, Object> urlData, Boolean isInitData) {
		// The loop runs over a copy, so swapping an entry in attachmentData cannot disturb it; the
		// method returns at the first match. With isInitData true, a match whose existing date is
		// earlier is replaced by the new map.
		List<Map<String, Object>> attachmentData_tmp = new ArrayList<>(attachmentData);
		for (Map<String, Object> attachment : attachmentData_tmp) {
			String name = attachment.get("name").toString();
			// Sizes are compared as Long values, so number types from different sources still
			// match.
			Long size = Convert.toLong(attachment.get("size"));
			if (name.equals(urlData.get("name")) && size.equals(Convert.toLong(urlData.get("size")))) {

				if (isInitData) {
					Date date1 = getConvertedDate(attachment);
					Date date2 = getConvertedDate(urlData);

					if (date1.before(date2)) {
						attachmentData.remove(attachment);
						attachmentData.add(urlData);
					}
				}
				return true;
			}
		}
		return false;
	}

	private Date getConvertedDate(Map<String, Object> url) {
		Date modifyTime = null;
		try {
			// lastModified is parsed with the "yyyy-MM-dd HH:mm:ss" pattern; without that key the
			// current time is used, and when parsing fails the raw value goes to Convert.toDate.
			if (url.containsKey("lastModified")) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Long time = sdf.parse(url.get("lastModified").toString()).getTime();
				modifyTime = Convert.toDate(time);
			} else {
				modifyTime = Convert.toDate(System.currentTimeMillis());
			}
		} catch (Exception e) {
			modifyTime = Convert.toDate(url.get("lastModified"));
		}
		return modifyTime;
	}

	private List<Map<String, Object>> getAttachmentData() {
		AttachmentPanel attachmentPanel = this.getControl("attachmentpanelap");
		List<Map<String, Object>> attachmentData = attachmentPanel.getAttachmentData();
		// A null list from the panel becomes an empty mutable list, so callers can add to it.
		if (attachmentData != null) {
			return attachmentData;
		}
		return new ArrayList<>(16);
	}

	private Long getFileId() {
		Object templateId = getView().getFormShowParameter().getCustomParam("fileid");
		if(templateId == null) {
			return 0L;
		}
		return IDUtils.toLong(templateId);
	}

	private void setAttachProperties() {
		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
		// Limit values are cast to Integer, so a limit passed in must be an Integer or absent.
		Integer maxatmcount = (Integer) customParams.get("maxatmcount");
		Map<String, Object> dataMap = new HashMap<>(16);
		if (maxatmcount != null) {
			dataMap.put("maxatmcount", maxatmcount);
		}
		Integer maxatmsize = (Integer) customParams.get("maxatmsize");
		if (maxatmsize != null) {
			dataMap.put("maxatmsize", maxatmsize);
		}
		// The panel metadata is updated only when at least one limit was passed.
		if (dataMap.size() > 0) {
			getView().updateControlMetadata("attachmentpanelap", dataMap);
		}
	}

	private String getRealPath(Map<String, Object> attachment) {
		String url = attachment.get("url").toString();
		// Splitting on "path=" or "&" leaves the path at index 1: "x?path=a%2Fb.pdf&v=1" gives
		// ["x?", "a%2Fb.pdf", "v=1"], so "a%2Fb.pdf" is returned. A url with neither separator
		// gives a single element and null.
		String[] urlArr = url.split("path=|&");
		if (urlArr.length < 2) {
			return null;
		}
		return urlArr[1];
	}

	private void saveToTemp(List<Map<String, Object>> attachments) {
		if (attachments.size() == 0) {
			return;
		}
		Map<String, Object> attachCache = new HashMap<>(16);
		TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
		for (Map<String, Object> attachment : attachments) {
			String realPath = getRealPath(attachment);
			if (realPath == null) {
				continue;
			}
			// Entries already in the temp file cache are not copied again, for example on a reopen
			// after the list was cached.
			if (realPath.contains("tempfile")) {
				continue;
			}
			InputStream fileInputStream = null;
			try {
				// The path is URL-decoded as UTF-8 before the file service reads it; any failure
				// is rethrown as KDBizException with the original message.
				fileInputStream = FileServiceFactory.getAttachmentFileService().getInputStream(URLDecoder.decode(realPath, "utf-8"));
			} catch (Exception e) {
				throw new KDBizException(e.getMessage());
			}
			// 60 * 60 * 2 = 7200 is passed as the temp file's lifetime, and the map's url now
			// points to the temp copy.
			String tempUrl = tempFileCache.saveAsUrl(attachment.get("name").toString(), fileInputStream, 60 * 60 * 2);
			attachment.put("url", tempUrl);
		}
		attachCache.put("attachmentpanelap", attachments);
		// The rewritten maps are also stored as JSON under "TampAttCache" plus this page's id,
		// keyed by the panel key.
		getPageCache().put("TampAttCache" + getView().getPageId(), SerializationUtils.toJsonString(attachCache));
	}

	private void addPreView(List<Map<String, Object>> attachments) {
		AttachmentModel attachmentModel = new AttachmentModel();
		for (Map<String, Object> attachment : attachments) {
			String name = String.valueOf(attachment.get("name"));
			// For "report.pdf", lastIndexOf gives 6 and index 7, so the type is "pdf". A name
			// ending in "." gives an index equal to its length and is skipped. A name without a
			// dot gives index 0, so the whole name is checked as the type.
			int index = name.lastIndexOf(".") + 1;
			if (index >= name.length()) {
				continue;
			}
			String type = name.substring(index);
			// Types FileUtil does not know, and entries that already have a preview URL, are left
			// as they are.
			if (!FileUtil.isExtExist(type) || attachment.get("previewurl") != null) {
				continue;
			}
			String tempUrl = attachment.get("url").toString();
			String tempFilePreviewUrl = attachmentModel.getTempFilePreviewUrl(tempUrl);
			attachment.put("previewurl", tempFilePreviewUrl);
		}
	}

}

/*
 * Runs a dialog that imports mapping data from uploaded files and offers a template download.
 * Upload and remove events keep the list of uploaded file URLs in the page cache under "file_url".
 * The confirm button reads that list and fetches each file from the temporary file cache. Each
 * file goes to DimMappingImportUtils, which collects errors and the business models touched. Lock
 * caches are then reloaded for those models, and the dialog returns "success" to its parent and
 * closes only when no file failed.
 */
package kd.epm.eb.formplugin.mapping;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.cache.control.BgLockCacheServiceHelper;
import kd.epm.eb.control.utils.BgMemMappingServiceHelper;

public class DimMappingImportPlugin extends AbstractFormPlugin implements UploadListener {
	
	private final static Log log = LogFactory.getLog(DimMappingImportPlugin.class);

    /**是否导入错误：false-导入正确，true-导入错误*/
    private boolean errorFlag=false;
	

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		this.getView().setVisible(false, new String[] { "btndownload" });
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[] { "btnok", "btndownload" });
		AttachmentPanel attach = this.getControl("attachmentpanelap");
		attach.addUploadListener(this);
	}


	@Override
	public void click(EventObject evt) {
		super.click(evt);
		if ("btnok".equals(((Button)evt.getSource()).getKey())) {//确认导入
			TempFileCacheDownloadable fileCache = (TempFileCacheDownloadable)CacheFactory.getCommonCacheFactory().getTempFileCache();
			try {
				this.getModel().getValue("radiogroupfield");
				String file_url = this.getPageCache().get("file_url");

				if (file_url == null) {
					throw new KDBizException(ResManager.loadKDString("请先上传导入数据", "DimMappingImportPlugin_0", "epm-eb-formplugin", new Object[0]));
				}
				List<String> file_urls = (List<String>)SerializationUtils.deSerializeFromBase64(file_url);
				// A missing cache entry and an empty list, for example after every file was
				// removed, give the same prompt.
				if ((file_urls == null) || (file_urls.isEmpty())) {
					throw new KDBizException(ResManager.loadKDString("请先上传导入数据", "DimMappingImportPlugin_0", "epm-eb-formplugin", new Object[0]));
				}

				boolean hsError = false;

				StringBuilder errorMsg = new StringBuilder();
				Set<Long> bussModelIds=new HashSet<>(10);

				for (String s : file_urls) {
					// 从文件 url 的查询参数中取出 id 与 configKey
					String[] reqParams = new URL(s).getQuery().split("&");
					Map<String,String> map = new HashMap<>(reqParams.length);
					for (String param : reqParams) {
						String[] p = param.split("=");
						map.put(p[0], p[1]);
					}
					TempFileCacheDownloadable.Content content = null;
					try {
						content = fileCache.get(map.get("configKey"), map.get("id"));
					} catch (Exception e) {
						log.error("import.error", e);
						throw new KDBizException(ResManager.loadKDString("文件获取失败，可能文件过大，请重新上传。", "DimMappingImportPlugin_67", "epm-eb-formplugin", new Object[0]));
					}

					// A file no longer in the cache is skipped and not counted as an error.
					if (content == null) {
						continue;
					}
					handleInputStream(content, errorMsg,  bussModelIds);
					
					if (errorFlag) {
						hsError = true;
					}
				}

				//导入后按业务模型刷新缓存
				if(!bussModelIds.isEmpty()){
					Map<String, String> importConfigMap = (Map<String, String>) SerializationUtils.deSerializeFromBase64((String) this.getView().getFormShowParameter().getCustomParam("importMessageMap"));
					String _modelId = importConfigMap.get("modelId");
					Long modelId=null;
					try {
			        	 modelId = Long.parseLong(_modelId);
			        } catch (Exception e) {
			        	log.error("import.error", e);
			        	throw new KDBizException(e.getMessage());
			        }
					for (Long bussModelId : bussModelIds) {
						 BgLockCacheServiceHelper.reloadCache( modelId,bussModelId);
					}
					
				}

				// With several files, one failure keeps the dialog open, and the errors from all
				// files are shown together.
				if (!hsError) {
					this.getView().setReturnData("success");
					this.getView().returnDataToParent("success");
					this.getView().close();
				}
				if (errorMsg.length() > 0) {
					this.getView().showErrorNotification(errorMsg.toString());
				}
			} catch (Exception e) {
				log.error("import.error", e);
				throw new KDBizException(e.getMessage());
			}
		} else if ("btndownload".equals(((Button)evt.getSource()).getKey())) {//下载模板
			InputStream inputStream = null;
			try {
				inputStream = getClass().getClassLoader().getResourceAsStream("whiteset/whiteset_template.xlsx");
				String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(ResManager.loadKDString("控制白名单导入模板.xlsx", "DimMappingImportPlugin_1", "epm-eb-formplugin", new Object[0]), inputStream, 10000);
				if (StringUtils.isNotEmpty(url)) {
					this.getView().getService(IClientViewProxy.class).addAction("download", url);
				}
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						log.error(e.getMessage());
					}
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void handleInputStream(TempFileCacheDownloadable.Content content, StringBuilder errorMsg, Set<Long> bussModelIds) {

		Map<String, String> importMessageMap = (Map<String, String>)SerializationUtils.deSerializeFromBase64((String)this.getView().getFormShowParameter().getCustomParam("importMessageMap"));

		this.errorFlag = !DimMappingImportUtils.get().importByStream(this.getView(), this.getModel(), content,importMessageMap, errorMsg,bussModelIds);
		
		//清除缓存
		if(!errorFlag){
			BgMemMappingServiceHelper.clearCacheByMapping(Long.valueOf(importMessageMap.get("primaryKeyValue")));
		}

	}


	@Override
	public void afterUpload(UploadEvent evt) {
		processUpload(evt, false);
	}

	@Override
	public void afterRemove(UploadEvent evt) {
		processUpload(evt, true);
	}

	/**
	 * The page cache holds the URL list as a Base64-serialized string. Each event deserializes it,
	 * or starts an empty list if absent, applies the change and writes it back. Each entry of
	 * evt.getUrls() is a map whose "url" value is added on upload or removed on removal; removal
	 * drops the first equal entry.
	 */
	private void processUpload(UploadEvent evt, boolean isRemove) {
		String urles = "";
		List<String> urls = null;
		if (this.getPageCache().get("file_url") == null) {
			urls = new ArrayList(16);
		} else {
			urls = (List)SerializationUtils.deSerializeFromBase64(this.getPageCache().get("file_url"));
		}
		for (Object url : evt.getUrls()) {
			urles = (String)((Map)url).get("url");
			if (isRemove) {
				urls.remove(urles);
			} else {
				urls.add(urles);
			}
		}
		this.getPageCache().put("file_url", SerializationUtils.serializeToBase64(urls));
	}
}

/*
 * Import dialog that reads an ImportPojo from its custom parameter, keeps it in the page cache and
 * tracks uploaded files through the attachment panel's upload and remove events. On OK it checks
 * the file count, names and extensions, runs an optional check class loaded by name, and returns
 * the pojo to the parent. Both OK and download_template send back a ReturnDataToParentPojo whose
 * type is the pressed button's key, so the parent can tell the two actions apart. The cached pojo
 * is the copy every handler reads and writes back, so afterCreateNewData must store it before any
 * upload or click is handled.
 */
package kd.epm.eb.formplugin.rulemanage.dynamic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.pojo.ImportCheckPojo;
import kd.epm.eb.common.pojo.ImportPojo;
import kd.epm.eb.common.pojo.ReturnDataToParentPojo;
import kd.epm.eb.common.pojo.UploadFilePojo;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 上传插件
 */
public class ImportPlugin extends AbstractListPlugin implements UploadListener {
    private final static Log log = LogFactory.getLog(ImportPlugin.class);

    public final static String eb_import = "eb_import";
    public final static String download_template = "download_template";
    public final static String attachmentpanelap = "attachmentpanelap";
    public final static String url = "url";
    public final static String import_type = "import_type";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        AttachmentPanel attachmentPanel = (AttachmentPanel) this.getView().getControl("attachmentpanelap");
        attachmentPanel.addUploadListener(this);
        this.addClickListeners("btnok", download_template);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Object contentString = this.getView().getFormShowParameter().getCustomParam(ImportPojo.class.getName());
        ImportPojo importPojo = JsonUtils.readValue((String) contentString, ImportPojo.class);
        CacheUtils.put(this.getPageCache(), importPojo);
        // A null support flag hides the template button the same way false does.
        if (!Boolean.TRUE.equals(importPojo.getSupportDownloadTemplateBoolean())) {
            this.getView().setVisible(false, new String[]{download_template});
        }
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        // Each uploaded file is expected as a map with "name" and "url" entries; non-map entries
        // are skipped.
        Object[] uploadFileMapObjectArray = evt.getUrls();
        if (ArrayUtils.isEmpty(uploadFileMapObjectArray)) {
            return;
        }
        ImportPojo importPojo = CacheUtils.get(this.getPageCache(), ImportPojo.class);
        List<UploadFilePojo> uploadFilePojoList = importPojo.getUploadFilePojoList();
        // The file list is created on first upload when the pojo arrived without one.
        if (uploadFilePojoList == null) {
            uploadFilePojoList = new ArrayList<>(16);
            importPojo.setUploadFilePojoList(uploadFilePojoList);
        }
        for (Object uploadFileMapObject : uploadFileMapObjectArray) {
            if (uploadFileMapObject instanceof Map) {
                Map<String, Object> uploadFileMap = (Map<String, Object>) uploadFileMapObject;
                UploadFilePojo uploadFilePojo = new UploadFilePojo();
                uploadFilePojo.setNameString(ObjUtils.getString(uploadFileMap.get("name")));
                uploadFilePojo.setUrlString(ObjUtils.getString(uploadFileMap.get("url")));
                uploadFilePojoList.add(uploadFilePojo);
            }
        }
        // The changed pojo is put back into the page cache, where later events read it.
        CacheUtils.put(this.getPageCache(), importPojo);
    }

    @Override
    public void afterRemove(UploadEvent evt) {
        Object[] uploadFileMapObjectArray = evt.getUrls();
        if (ArrayUtils.isEmpty(uploadFileMapObjectArray)) {
            return;
        }
        // Removed files are matched by non-blank url only; when no usable url is left, the cached
        // list stays as it is.
        Set<String> urlStringSet = Arrays.stream(uploadFileMapObjectArray)
                .filter(item -> item instanceof Map)
                .map(item -> {
                    Map<String, Object> uploadFileMap = (Map<String, Object>) item;
                    return ObjUtils.getString(uploadFileMap.get("url"));

                }).filter(StringUtils::isNotBlank)
                .collect(Collectors.toSet());
        if (CollectionUtils.isEmpty(urlStringSet)) {
            return;
        }
        ImportPojo importPojo = CacheUtils.get(this.getPageCache(), ImportPojo.class);
        List<UploadFilePojo> uploadFilePojoList = importPojo.getUploadFilePojoList();
        if (CollectionUtils.isEmpty(uploadFilePojoList)) {
            return;
        }
        // Every cached file whose url was removed is dropped, including duplicates: with a.xlsx at
        // u1 and b.xlsx at u2, removing u1 leaves only b.xlsx.
        uploadFilePojoList = uploadFilePojoList.stream()
                .filter(item -> !urlStringSet.contains(item.getUrlString()))
                .collect(Collectors.toList());
        importPojo.setUploadFilePojoList(uploadFilePojoList);
        CacheUtils.put(this.getPageCache(), importPojo);
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        switch (control.getKey()) {
            case "btnok": {
                LambdaUtils.run(() -> {
                    ImportPojo importPojo = CacheUtils.get(this.getPageCache(), ImportPojo.class);
                    // With no files, a tip is shown and the dialog stays open.
                    if (CollectionUtils.isEmpty(importPojo.getUploadFilePojoList())) {
                        this.getView().showTipNotification(ResManager.loadKDString("请正确上传文件", "ImportPlugin_1",
                                "epm-eb-formplugin", new Object[0]));
                        return;
                    }
                    // The chosen import type is read from the form field at confirm time, not when
                    // the dialog opened.
                    importPojo.setImportTypeString(ObjUtils.getString(this.getModel().getValue(import_type)));
                    LambdaUtils.run(() -> {
                        List<UploadFilePojo> uploadFilePojoList = importPojo.getUploadFilePojoList();
                        // The limit applies only when it is set and positive: a limit of 1 with
                        // two files raises an error, while 0 or null allows any count.
                        if (importPojo.getMaximumQuantityInteger() != null
                                && importPojo.getMaximumQuantityInteger() > 0
                                && importPojo.getMaximumQuantityInteger() < importPojo.getUploadFilePojoList().size()) {
                            throw new KDBizException(ResManager.loadResFormat("请上传不超过%1个文件", "ImportPlugin_3",
                                    "epm-eb-formplugin", new Object[]{importPojo.getMaximumQuantityInteger()}));
                        }
                        for (UploadFilePojo uploadFilePojo : uploadFilePojoList) {
                            // Every file needs a non-blank name, since its extension comes from
                            // that name.
                            if (StringUtils.isBlank(uploadFilePojo.getNameString())) {
                                throw new KDBizException(ResManager.loadKDString("请正确上传文件", "ImportPlugin_1",
                                        "epm-eb-formplugin", new Object[0]));
                            }
                            // An empty or null supported-type set lets any extension through.
                            if (CollectionUtils.isEmpty(importPojo.getSupportFileTypeStringSet())) {
                                continue;
                            }
                            // The extension is the text after the last dot, so "data.xlsx" gives
                            // "xlsx", and a name without a dot yields the whole name. The set
                            // lookup is case-sensitive, so "XLSX" does not match "xlsx".
                            String typeString = uploadFilePojo.getNameString().substring(uploadFilePojo.getNameString().lastIndexOf(".") + 1);
                            if (!importPojo.getSupportFileTypeStringSet().contains(typeString)) {
                                throw new KDBizException(ResManager.loadResFormat("请上传支持的文件类型：%1", "ImportPlugin_2",
                                        "epm-eb-formplugin", new Object[]{String.join(",", importPojo.getSupportFileTypeStringSet())}));
                            }
                        }
                    });
                    if (StringUtils.isNotBlank(importPojo.getCheckClassNameString())) {
                        try {
                            // The check class is loaded by name and built through its no-arg
                            // constructor, then given the pojo and this view. Any result other
                            // than TRUE leaves the dialog open and returns nothing.
                            Class<Function<ImportCheckPojo, Boolean>> clazz = (Class<Function<ImportCheckPojo, Boolean>>) Class.forName(importPojo.getCheckClassNameString());
                            Function<ImportCheckPojo, Boolean> importCheckPojoFunction = clazz.newInstance();
                            ImportCheckPojo importCheckPojo = new ImportCheckPojo();
                            importCheckPojo.setImportPojo(importPojo);
                            importCheckPojo.setFormView(this.getView());
                            Boolean passBoolean = importCheckPojoFunction.apply(importCheckPojo);
                            if (!Boolean.TRUE.equals(passBoolean)) {
                                return;
                            }
                        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
                            LambdaUtils.doNothing(e);
                        }
                    }
                    // The pojo, now holding the import type, is wrapped under type "btnok" and
                    // returned before the dialog closes.
                    ReturnDataToParentPojo returnDataToParentPojo = new ReturnDataToParentPojo();
                    returnDataToParentPojo.setTypeString(control.getKey());
                    returnDataToParentPojo.setParamString(JsonUtils.getJsonString(importPojo));
                    this.getView().returnDataToParent(JsonUtils.getJsonString(returnDataToParentPojo));
                    this.getView().close();
                });
                break;
            }
            case download_template: {
                LambdaUtils.run(() -> {
                    // Template download returns the cached pojo under type "download_template"
                    // without any file checks and closes the dialog; the parent acts on it.
                    ReturnDataToParentPojo returnDataToParentPojo = new ReturnDataToParentPojo();
                    returnDataToParentPojo.setTypeString(control.getKey());
                    ImportPojo importPojo = CacheUtils.get(this.getPageCache(), ImportPojo.class);
                    returnDataToParentPojo.setParamString(JsonUtils.getJsonString(importPojo));
                    this.getView().returnDataToParent(JsonUtils.getJsonString(returnDataToParentPojo));
                    this.getView().close();
                });
                break;
            }
            default: {
                break;
            }
        }
    }
}

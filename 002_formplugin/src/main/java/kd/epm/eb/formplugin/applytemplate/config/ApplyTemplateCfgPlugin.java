/*
 * Drives the apply-template base-settings page. For each bill-type tab it edits every template
 * column's edit type, aggregate flag and audit-trail members, and it also picks business-plan and
 * statistics dimensions and keeps a grid of business-plan dimension member ranges. Saved settings
 * are loaded into the page cache as JSON, chiefly under cache_col_cfg_key (form type code to
 * column settings) and cache_dim_cfg_key (use type to dimension ids). Tab switches repaint the
 * grid from the cache, property changes write edits back, and saving validates the cache and
 * persists everything in one transaction. Excel import and export move range rows in and out.
 */
package kd.epm.eb.formplugin.applytemplate.config;

import java.io.IOException;
import java.sql.Date;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.applybill.util.ApplyTemplateUtils;
import kd.epm.eb.business.applybill.util.BgApplyBillUtils;
import kd.epm.eb.business.applytemplate.config.service.ApplyTemplateColCfgService;
import kd.epm.eb.business.applytemplate.config.service.ApplyTemplateDimCfgService;
import kd.epm.eb.business.applytemplate.config.service.ApplyTemplateDimRangeService;
import kd.epm.eb.business.applytemplate.config.service.ApplyTemplateTableCfgService;
import kd.epm.eb.common.applyTemplate.constants.AuditTrailUseEnum;
import kd.epm.eb.common.applyTemplate.constants.BussPlanEntryPresetFieldsEnum;
import kd.epm.eb.common.applyTemplate.constants.ColCfgPresetFieldsEnum;
import kd.epm.eb.common.applyTemplate.constants.ColCfgPropEnum;
import kd.epm.eb.common.applyTemplate.constants.DimUseTypeEnum;
import kd.epm.eb.common.applyTemplate.constants.FormTypeEnum;
import kd.epm.eb.common.applyTemplate.constants.StatusEnum;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateAtCfgEntity;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateColCfgEntity;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateDimCfgEntity;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateTableCfgEntity;
import kd.epm.eb.common.applyTemplate.entity.dto.DimRangeImportTemplate;
import kd.epm.eb.common.applyTemplate.entity.dto.TableColumn;
import kd.epm.eb.common.applyTemplate.helper.ExcelHelper;
import kd.epm.eb.common.applyTemplate.helper.TableHelper;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.CalculateColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnList;
import kd.epm.eb.common.applytemplatecolumn.DataMapDimension;
import kd.epm.eb.common.applytemplatecolumn.DimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.MeasureColumn;
import kd.epm.eb.common.applytemplatecolumn.RelationDimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.TextColumn;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.entity.memberF7.LeftTreeF7Parameter;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.DateTimeUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 申报模板基础设置插件
 */
public class ApplyTemplateCfgPlugin extends ApplyTemplateCfgBasePlugin implements BeforeF7SelectListener, TabSelectListener, CellClickListener {

    private static final Log log = LogFactory.getLog(ApplyTemplateCfgPlugin.class);
	/**
	 * Filled on first use by getIModelCacheHelper and reused for every later member lookup made by
	 * this plugin instance.
	 */
	private IModelCacheHelper modelCacheHelper;

    /**
     * Order matters: the audit panel starts hidden, then the saved settings are loaded into the
     * page cache and the grid, and only then are the lock rules applied, because setEnable
     * rewrites the write row of dimension columns and clears the aggregate row of non-aggregatable
     * columns on top of what was loaded.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        setVisible();
        initPageData();
		setEnable();
    }

	/**
	 * Recomputed on creation and after every tab switch, since whether dimension columns are
	 * locked depends on which bill-type tab is current.
	 */
	private void setEnable() {
		setColCfgDisEnable();
		setColAggDisable();
	}

	/**
	 * Grid rows are zero-based while ColCfgPropEnum row indexes are one-based, hence the minus
	 * one. Dimension, relation dimension and text columns are locked on the aggregate row and
	 * their aggregate box is forced to false, so such columns cannot carry an aggregate property.
	 */
	private void setColAggDisable() {
		List<String> disableAggKeys = getDisableAggKeys();
		int index = ColCfgPropEnum.AGGREGATE.getRowIndex() - 1;
		getView().setEnable(false, index, disableAggKeys.toArray(new String[0]));
		for (String disableAggKey : disableAggKeys) {
			getModel().setValue(disableAggKey, false, index);
		}
	}

	private void setVisible() {
		getView().setVisible(false, new String[]{"auditpanel"});
	}

	/**
	 * For every plain dimension column, each property row is locked on the apply tab and unlocked
	 * on the other tabs. On the write row, singleCheck first clears the other single-choice rows
	 * and then the write box is ticked, so dimension columns keep the write edit type whatever was
	 * loaded. Relation dimension columns are not in this list and stay editable.
	 */
	private void setColCfgDisEnable() {
		List<String> disableColKeys = getDisableColKeys();
		for (int i = 0; i < ColCfgPropEnum.values().length; i++) {
			for (String rowDimCol : disableColKeys) {
				FormTypeEnum currentTabType = getCurrentTabType();
				if (FormTypeEnum.APPLY == currentTabType) {
					getView().setEnable(false, i, new String[]{rowDimCol});
				} else {
					getView().setEnable(true, i, new String[]{rowDimCol});
				}

				if (i == ColCfgPropEnum.WRITE.getRowIndex() - 1) {
					singleCheck(rowDimCol, i);
					getModel().setValue(rowDimCol, true, i);
				}

			}
		}
	}

	/**
	 * Collects the columns that cannot be aggregated: dimension, relation dimension and text
	 * columns. Measure and calculate columns are left out, so their aggregate row stays usable.
	 */
	private List<String> getDisableAggKeys() {
		List<String> rowCols = new ArrayList<>(16);
		ColumnList columnListFromParam = getColumnListFromParam();
		List<BaseColumn> baseColumns = getBaseColumns(columnListFromParam);
		for (BaseColumn baseColumn : baseColumns) {
			if (baseColumn instanceof DimensionColumn || baseColumn instanceof RelationDimensionColumn || baseColumn instanceof TextColumn) {
				String key = baseColumn.getKey();
				rowCols.add(key);
			}
		}
		return rowCols;
	}

	/**
	 * Collects only plain DimensionColumn keys. Unlike getRowDimCols, relation dimension columns
	 * are not included.
	 */
	private List<String> getDisableColKeys() {
		List<String> rowCols = new ArrayList<>(16);
		ColumnList columnListFromParam = getColumnListFromParam();
		List<BaseColumn> baseColumns = getBaseColumns(columnListFromParam);
		for (BaseColumn baseColumn : baseColumns) {
			if (baseColumn instanceof DimensionColumn) {
				String key = baseColumn.getKey();
				rowCols.add(key);
			}
		}
		return rowCols;
	}

	/**
     * 设置审计痕迹面板是否可见
     */
    private void setAuditTrailPanelVisible(String colKey) {
        // On any tab other than apply the panel is first shown. It is then hidden when the
        // template has no measure or calculate column, when the clicked column is not one of them,
        // or while a tab switch is running. Otherwise it stays visible only when the cached edit
        // type of that column on the current tab equals the write value. getCurrentTabType returns
        // null for a tab that maps to no form type, and that case takes the non-apply branch.
        FormTypeEnum currentTabType = getCurrentTabType();
        if (FormTypeEnum.APPLY != currentTabType) {
            getView().setVisible(true, new String[]{"auditpanel"});
            Set<String> hasAuditDimColKeys = getHasAuditDimColKeys();
            if (CollectionUtils.isEmpty(hasAuditDimColKeys)) {
                getView().setVisible(false, new String[]{"auditpanel"});
            } else {
                if (hasAuditDimColKeys.contains(colKey)) {
                	String colEditType = getColEditTypeFromCache(colKey);
					boolean tabSelected = isTabSelected();
					if (tabSelected) {
						getView().setVisible(false, new String[]{"auditpanel"});
						return;
					}
					getView().setVisible(StringUtils.equals(colEditType, ColCfgPropEnum.WRITE.getValue()), new String[]{"auditpanel"});

                }else {
					getView().setVisible(false, new String[]{"auditpanel"});
				}
            }
        } else {
            getView().setVisible(false, new String[]{"auditpanel"});
        }
    }

	/**
	 * Reads the current tab's column settings from the page cache, not from the grid. Returns the
	 * edit type of the first matching entry, or an empty string when the column has no cached
	 * entry.
	 */
	private String getColEditTypeFromCache(String colKey) {
		List<ApplyTemplateColCfgEntity> cacheColCfgByFormType = getCacheColCfgByFormType(getCurrentTabType());
		for (ApplyTemplateColCfgEntity entity : cacheColCfgByFormType) {
			if (StringUtils.equals(entity.getColkey(), colKey)) {
				return entity.getEdittype();
			}
		}
		return "";
	}

	/**
	 * Measure and calculate columns are the ones that carry data map dimensions, and the
	 * audit-trail member of a column is read from those mappings. colIfNeedHandleAuditTrail tests
	 * the same set.
	 */
	private Set<String> getHasAuditDimColKeys() {
        Set<String> result = new HashSet<>(16);
        List<BaseColumn> baseColumns = getBaseColumns(getColumnListFromParam());
        for (BaseColumn baseColumn : baseColumns) {
			if (baseColumn instanceof CalculateColumn || baseColumn instanceof MeasureColumn) {
                result.add(baseColumn.getKey());
            }
        }
        return result;
    }

    /**
     * Collects dimension and relation dimension columns. createInitColCfgCache gives these the
     * write edit type by default and every other column read-only.
     */
    private List<String> getRowDimCols() {
        List<String> rowCols = new ArrayList<>(16);
        ColumnList columnListFromParam = getColumnListFromParam();
        List<BaseColumn> baseColumns = getBaseColumns(columnListFromParam);
        for (BaseColumn baseColumn : baseColumns) {
			if (baseColumn instanceof DimensionColumn || baseColumn instanceof RelationDimensionColumn) {
                String key = baseColumn.getKey();
                rowCols.add(key);
            }
        }
        return rowCols;
    }

    /**
     * Loads the cache first and then the header fields. Both read the template id supplied by the
     * base class.
     */
    private void initPageData() {
        initCacheInfo();
        initTemplateInfo();
    }

	/**
     * 查询出被隐藏的维度中是否存在审计痕迹维度
     */
	private Map<String, String> getHidePanelAuditTrail() {
        // hideDims comes from the form's custom parameters as a list of maps. The first entry
        // whose dimensionNumber is the audit-trail dimension is returned whole, and
        // setAuditTrailPropChange later reads its memberId and name keys. Returns null when there
        // is no such entry.
        List<Map<String, String>> hideDimList = getHideDimList();
        for (Map<String, String> map : hideDimList) {
            String dimensionNumber = map.get("dimensionNumber");
            if (StringUtils.equals(dimensionNumber, SysDimensionEnum.AuditTrail.getNumber())) {
                return map;
            }
        }
        return null;
    }

	/**
	 * Performs the same lookup as for hidden dimensions, over the rowDims custom parameter.
	 */
	private Map<String, String> getRowPanelAuditTrail() {
        List<Map<String, String>> rowDimList = getRowDimList();
        for (Map<String, String> map : rowDimList) {
            String dimensionNumber = map.get("dimensionNumber");
            if (StringUtils.equals(dimensionNumber, SysDimensionEnum.AuditTrail.getNumber())) {
                return map;
            }
        }
        return null;
    }

	/**
     * 审计痕迹维度是否放在行维度面板中
     */
	private boolean auditTrailIsInRowPanel() {
        // True only for a non-empty map, so both a missing rowDims parameter and a list without
        // the audit trail give false. While true, checkColCfgMustIn skips the adjust-member check
        // for write columns and handleTemplateColPropChange keeps the audit panel hidden.
        Map<String, String> map = getRowPanelAuditTrail();
        return map != null && map.size() > 0;
    }

    /**
     * 判断审计痕迹是否被隐藏
     */
    private boolean auditTrailIsInHidePanel() {
        Map<String, String> map = getHidePanelAuditTrail();
        return map != null && map.size() > 0;
    }


    /**
     * Writes the three audit-trail F7 fields together; passing nulls clears all of them.
     * cacheCurrentColCfg reads these fields back to build a column's audit-trail settings.
     */
    private void setAuditTrailValue(Long leafMemberId, Long nonLeafMemberId, Long splitProportionMemberId) {
        getModel().setValue("leaf_audittrail", leafMemberId);
        getModel().setValue("non_leaf_audittrail", nonLeafMemberId);
        getModel().setValue("split_audittrail", splitProportionMemberId);
    }

    /**
     * audittrailid holds the audit-trail member mapped onto the current column. beforeF7Select
     * reads it to narrow the leaf and non-leaf choices, and the label shows the member's name.
     */
    private void setCurrentColAuditTrailValue(Long auditTrailMemId, String memberName) {
        getModel().setValue("audittrailid", auditTrailMemId);
        Control control = this.getControl("label_audittrail_value");
        if (control != null) {
            ((Label) control).setText(memberName);
        }
    }

    /**
     * A missing parameter or any value that is not a list gives an empty list. List elements are
     * cast without checks and assumed to be string maps.
     */
    private List<Map<String, String>> getHideDimList() {
        List<Map<String, String>> result = new ArrayList<>(16);
        Object hideDims = this.getView().getFormShowParameter().getCustomParam("hideDims");
        if (hideDims == null) {
            return result;
        }
        if (hideDims instanceof List) {
            result = (List<Map<String, String>>) hideDims;
        }
        return result;
    }

    private List<Map<String, String>> getRowDimList() {
        List<Map<String, String>> result = new ArrayList<>(16);
        Object rowDims = this.getView().getFormShowParameter().getCustomParam("rowDims");
        if (rowDims == null) {
            return result;
        }
        if (rowDims instanceof List) {
            result = (List<Map<String, String>>) rowDims;
        }
        return result;
    }

    /**
     * 初始化缓存信息
     */
    private void initCacheInfo() {

        // 列配置
        initCacheColCfgMap();

        // 维度配置
        initCacheDimCfgMap();

        // 表格配置
        initCacheTableCfgMap();
    }

    /**
     * The table name is cached only when the saved range table has records; otherwise an empty
     * name is cached. saveTableCfg drops whatever name is cached before it creates a new table.
     */
    private void initCacheTableCfgMap() {
        ApplyTemplateTableCfgEntity tableCfgEntity = ApplyTemplateTableCfgService.getInstance().getTableCfgByTemplateId(getTemplateId());
        String tableName = tableCfgEntity.getTablename();
        boolean hasDimRangeRecords = ApplyTemplateDimRangeService.getInstance().isHasDimRangeRecords(tableName);
        if (hasDimRangeRecords) {
            cacheCurrentDimTableName(tableName);
        } else {
            cacheCurrentDimTableName("");
        }
    }

    /**
     * Saved settings are grouped by their form type code. Settings whose column is no longer in
     * the template are left out, and template columns without a saved setting get a default entry,
     * so the cache lines up with the template. When nothing is saved, defaults for every form type
     * are cached instead, and the grid is not repainted here.
     */
    private void initCacheColCfgMap() {
        Map<String, Object> colCfgMap = new HashMap<>(16);
        List<ApplyTemplateColCfgEntity> colCfgEntities = getColCfg(null);

        for (FormTypeEnum formTypeEnum : FormTypeEnum.values()) {
            for (ApplyTemplateColCfgEntity entity : colCfgEntities) {
                List<ApplyTemplateAtCfgEntity> atCfgEntities = entity.getAtCfgEntities();
                for (ApplyTemplateAtCfgEntity atCfgEntity : atCfgEntities) {
                    if (StringUtils.equals(atCfgEntity.getAuditTrailUse(), AuditTrailUseEnum.SPLIT_PROPORTION.getCode())) {
                        // The inner loops do not depend on the form type, so every form type's
                        // currentTab key receives the member id of a split-proportion entry found
                        // in the saved settings. When several exist, the last one read wins.
                        getPageCache().put("currentTab" + formTypeEnum.getCode(), atCfgEntity.getAuditTrailMemId() + "");
                    }
                }
            }
        }

        if (CollectionUtils.isNotEmpty(colCfgEntities)) {
            for (ApplyTemplateColCfgEntity colCfgEntity : colCfgEntities) {
                // Saved settings for columns no longer in the template are dropped from the cache.
                // Template columns without saved settings get a default entry below, so the counts
                // compared by handleCheckCols line up.
                if (!isTemplateCol(colCfgEntity.getColkey())) {
                    continue;
                }
                // A form type with no saved rows gets no entry in this map. It is therefore absent
                // from the cache and from every check that walks the cache.
                List<ApplyTemplateColCfgEntity> temp = (List<ApplyTemplateColCfgEntity>) colCfgMap.computeIfAbsent(colCfgEntity.getFormtype(), t-> new ArrayList<>(16));
                temp.add(colCfgEntity);
            }
            // createInitColCfgCache also writes its defaults into the page cache; the merged map
            // put below replaces that write.
            Map<String, Object> defaultColCfgMap = new HashMap<>(16);
            createInitColCfgCache(defaultColCfgMap);
            for (Map.Entry<String, Object> entry : colCfgMap.entrySet()) {
                List<ApplyTemplateColCfgEntity> temp = (List<ApplyTemplateColCfgEntity>) entry.getValue();
                Set<String> savedKeys = temp.stream().map(ApplyTemplateColCfgEntity::getColkey).collect(Collectors.toSet());
                // Example: template columns a, b and c, with saved apply rows for a, c and a stale
                // d. d was skipped above and b is appended from the defaults, so the apply list
                // becomes a, c, b. Defaults exist for each FormTypeEnum code.
                for (ApplyTemplateColCfgEntity defaultEntity : (List<ApplyTemplateColCfgEntity>) defaultColCfgMap.get(entry.getKey())) {
                    if (!savedKeys.contains(defaultEntity.getColkey())) {
                        temp.add(defaultEntity);
                    }
                }
            }
            getPageCache().put("cache_col_cfg_key", SerializationUtils.toJsonString(colCfgMap));
            // Only the apply tab is painted from the cache at start-up; the other tabs are painted
            // when they are selected.
            refreshColCfgEntry(FormTypeEnum.APPLY);
        } else {
            createInitColCfgCache(colCfgMap);
		}
	}

	/**
	 * A null form type returns the saved settings of all form types. Otherwise it returns only
	 * those whose form type equals the enum's code, or an empty list when none match. Every call
	 * runs queryTemplateCfg, which also loads the dimension and table settings.
	 */
	private List<ApplyTemplateColCfgEntity> getColCfg(FormTypeEnum formTypeEnum) {
		List<ApplyTemplateColCfgEntity> colCfgEntities = new ArrayList<>(16);
		Map<String, Object> cfgMap = queryTemplateCfg();
		Object colCfg = cfgMap.get("colCfg");
		if (colCfg != null) {
			colCfgEntities = (List<ApplyTemplateColCfgEntity>) colCfg;
		}
		if (formTypeEnum == null) {
			return colCfgEntities;
		}
		Map<String, List<ApplyTemplateColCfgEntity>> map = new HashMap<>(16);
		for (ApplyTemplateColCfgEntity colCfgEntity : colCfgEntities) {
			String formtype = colCfgEntity.getFormtype();
			map.computeIfAbsent(formtype, (t) -> new ArrayList<>(16)).add(colCfgEntity);
		}
		colCfgEntities = map.get(formTypeEnum.getCode());
		if (colCfgEntities == null) {
			return new ArrayList<>(16);
		}
		return colCfgEntities;
	}

	/**
	 * 是否为模板中存在的列
	 */
	private boolean isTemplateCol(String colKey) {
		// Reloads the column list from the form parameter on each call and compares the keys one
		// by one.
		List<BaseColumn> baseColumns = getBaseColumns(getColumnListFromParam());
		for (BaseColumn baseColumn : baseColumns) {
            if (StringUtils.equals(baseColumn.getKey(), colKey)) {
                return true;
            }
        }
		return false;
	}

	/**
	 * Creates one entry per template column for each form type. Each entry has audit-trail member
	 * 0 with an empty number, the write edit type for row dimension columns and read-only for the
	 * rest, no aggregate, and the current user and time as creator and modifier. The entries go
	 * into the given map, and the whole map replaces the cached value.
	 */
	private void createInitColCfgCache(Map<String, Object> colCfgMap) {
		List<String> rowDimCols = getRowDimCols();
		for (FormTypeEnum value : FormTypeEnum.values()) {
			ColumnList columnListFromParam = getColumnListFromParam();
			List<BaseColumn> baseColumns = getBaseColumns(columnListFromParam);
			List<ApplyTemplateColCfgEntity> applyTemplateColCfgEntities = new ArrayList<>(16);
			for (BaseColumn baseColumn : baseColumns) {
				ApplyTemplateColCfgEntity applyTemplateColCfgEntity = new ApplyTemplateColCfgEntity();
				applyTemplateColCfgEntity.setApplytemplateid(getTemplateId());
				applyTemplateColCfgEntity.setApplytemplatenumber(getTemplateNumber());
				applyTemplateColCfgEntity.setColkey(baseColumn.getKey());
				applyTemplateColCfgEntity.setAudittrailmemid(0L);
				applyTemplateColCfgEntity.setAudittrailmemnum("");
				if (rowDimCols.contains(baseColumn.getKey())) {
					applyTemplateColCfgEntity.setEdittype(ColCfgPropEnum.WRITE.getValue());
				} else {
					applyTemplateColCfgEntity.setEdittype(ColCfgPropEnum.READONLY.getValue());
				}
				applyTemplateColCfgEntity.setFormtype(value.getCode());
				applyTemplateColCfgEntity.setCreator(getUserId());
				applyTemplateColCfgEntity.setCreatedate(new Date(TimeServiceHelper.now().getTime()));
				applyTemplateColCfgEntity.setModifier(getUserId());
				applyTemplateColCfgEntity.setModifydate(new Date(TimeServiceHelper.now().getTime()));
				applyTemplateColCfgEntities.add(applyTemplateColCfgEntity);

			}
			colCfgMap.put(value.getCode(), applyTemplateColCfgEntities);
		}
		getPageCache().put("cache_col_cfg_key", SerializationUtils.toJsonString(colCfgMap));
	}

    /**
     * Replaces one form type's list and rewrites the whole cache string. A null form type or an
     * empty list leaves the cache untouched, so a form type cannot be emptied through this method.
     */
    private void cacheColCfgMap(FormTypeEnum formTypeEnum, List<ApplyTemplateColCfgEntity> colCfgEntities) {
        if (CollectionUtils.isEmpty(colCfgEntities) || formTypeEnum == null) {
            return;
        }
        Map<String, List<ApplyTemplateColCfgEntity>> cacheColCfg = getCacheColCfg();
        cacheColCfg.put(formTypeEnum.getCode(), colCfgEntities);
        getPageCache().put("cache_col_cfg_key", SerializationUtils.toJsonString(cacheColCfg));
    }

    /**
     * The cache holds JSON, so entities come back as maps and are converted into new
     * ApplyTemplateColCfgEntity objects on every call. Changes to the returned objects are lost
     * unless they are passed back through cacheColCfgMap. A null form type, an empty cache or a
     * form type without entries gives an empty list.
     */
    private List<ApplyTemplateColCfgEntity> getCacheColCfgByFormType(FormTypeEnum formTypeEnum) {
        if (formTypeEnum == null) {
            return new ArrayList<>(0);
        }
        String colCfgMapStr = getPageCache().get("cache_col_cfg_key");
        if (StringUtils.isEmpty(colCfgMapStr)) {
            return new ArrayList<>(0);
        }

        Map<String, List<HashMap<String, String>>> result = SerializationUtils.fromJsonString(colCfgMapStr, HashMap.class);

        List<HashMap<String, String>> applyTemplateColCfgEntities = result.get(formTypeEnum.getCode());
        if (CollectionUtils.isEmpty(applyTemplateColCfgEntities)) {
            return new ArrayList<>(0);
        }
        return applyTemplateColCfgEntities.stream().map(entity -> SerializationUtils.getObjectMapper2().convertValue(entity, ApplyTemplateColCfgEntity.class)).collect(Collectors.toList());
    }

    /**
     * Uses the same conversion as getCacheColCfgByFormType, for every form type in the cache.
     */
    private Map<String, List<ApplyTemplateColCfgEntity>> getCacheColCfg() {
        Map<String, List<ApplyTemplateColCfgEntity>> result = new HashMap<>(16);
        String colCfgMapStr = getPageCache().get("cache_col_cfg_key");
        if (StringUtils.isEmpty(colCfgMapStr)) {
            return result;
        }
        Map<String, List<HashMap<String, String>>> cache = SerializationUtils.fromJsonString(colCfgMapStr, HashMap.class);
        for (Map.Entry<String, List<HashMap<String, String>>> entry : cache.entrySet()) {
            String key = entry.getKey();
            List<HashMap<String, String>> value = entry.getValue();
            List<ApplyTemplateColCfgEntity> collect = value.stream().map(entity -> SerializationUtils.getObjectMapper2().convertValue(entity, ApplyTemplateColCfgEntity.class)).collect(Collectors.toList());
            result.put(key, collect);
        }
        return result;
    }

    /**
     * For each saved dimension setting with a known use type, the dimension id is cached. The
     * matching panel checkbox, keyed by the panel's id prefix plus the dimension id, is ticked and
     * refreshed. Settings with an unknown use type are skipped, and the entry fields are rebuilt
     * once after the loop.
     */
    private void initCacheDimCfgMap() {
        Map<String, Object> allCfgMap = queryTemplateCfg();
        Object dimCfg = allCfgMap.get("dimCfg");
        if (dimCfg != null) {
            List<ApplyTemplateDimCfgEntity> dimCfgEntities = (List<ApplyTemplateDimCfgEntity>) dimCfg;
            if (CollectionUtils.isNotEmpty(dimCfgEntities)) {
                for (ApplyTemplateDimCfgEntity dimCfgEntity : dimCfgEntities) {
                    Long dimid = dimCfgEntity.getDimid();
                    String usetype = dimCfgEntity.getUsetype();

                    DimUseTypeEnum dimUseTypeEnum = DimUseTypeEnum.getUseTypByValue(usetype);
                    if (dimUseTypeEnum != null) {
                        // 缓存已选维度
                        cacheSelectedPanelDimId(dimid, dimUseTypeEnum);

                        // 勾选维度面板中的维度
                        getModel().setValue(getPanelDimIdPrefix(dimUseTypeEnum.getPanelKey()) + dimid, true);
                        getView().updateView(getPanelDimIdPrefix(dimUseTypeEnum.getPanelKey()) + dimid);
                    }
                }
                dynamicCreateEntryField();
            }
        }
    }

    /**
     * Fills the range grid only when it is empty, so returning to the tab does not add the saved
     * rows a second time. It runs inside tabSelected, where the tab-selected flag makes
     * updateDimRangeModifyDate ignore changes to the loaded rows.
     */
    private void initBusinessPlanEntry() {
        int entryRowCount = getModel().getEntryRowCount("entryentity_businessplan");
        if (entryRowCount != 0) {
            return;
        }
        List<Map<String, Object>> dimRangeRecords = ApplyTemplateDimRangeService.getInstance().getDimRangeRecords(getTemplateId(), null);
        if (dimRangeRecords.size() == 0) {
            // 更新表格值为空
            getView().updateView("entryentity_businessplan");
            return;
        }
        // Each saved record is a map from grid field key to value. Only keys of the range grid are
        // copied, and modify dates are reformatted from their string form before they are set.
        for (Map<String, Object> dimRangeRecord : dimRangeRecords) {
			getModel().beginInit();
			int newEntryRow = getModel().createNewEntryRow("entryentity_businessplan");
			getModel().endInit();

			dimRangeRecord.forEach((key, value) -> {
				if (key.startsWith("entryentity_businessplan")) {
					if (key.endsWith("modifydate")) {
						getModel().setValue(key, DateTimeUtils.formatFromStr(value.toString()), newEntryRow);
					} else {
						getModel().setValue(key, value, newEntryRow);
					}
				}
			});
		}
        getView().updateView("entryentity_businessplan");
    }

    /**
     * Header fields come from the template record and its model. Nothing is written when the
     * template is not found.
     */
    private void initTemplateInfo() {
        DynamicObject templateObj = getTemplateObj();
        if (templateObj != null) {
            String name = templateObj.getString("name");
            String number = templateObj.getString("number");
            DynamicObject model = templateObj.getDynamicObject("model");
            String modelName = model.getString("name");

            getModel().setValue("templatenumber", number);
            getModel().setValue("templatename", name);
            getModel().setValue("modelname", modelName);
        }
    }

    /**
     * Both the bill-type tab and the main tab report to tabSelected. The three audit-trail fields
     * get their F7 filter in beforeF7Select, and cell clicks in the column grid re-evaluate the
     * audit panel.
     */
    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners(new String[]{"toolbarap"});
        super.registerListener(e);
        Tab tabPage = this.getControl("tab_billtype");
        tabPage.addTabSelectListener(this);

		Tab tabap = this.getControl("tabap");
		tabap.addTabSelectListener(this);

		this.addF7SelectListener(this, new String[]{"leaf_audittrail", "non_leaf_audittrail", "split_audittrail"});

		EntryGrid colGrid = this.getControl("entryentity_apply");
		colGrid.addCellClickListener(this);

	}

	/**
	 * The existence query runs before the exit check, so even the exit button can show the
	 * missing-template tip. Only the other items are cancelled.
	 */
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		boolean b = templateIsExit();
		String itemKey = evt.getItemKey();
		if (StringUtils.equals(itemKey, "btn_exit")) {
			return;
		}
		if (!b) {
			evt.setCancel(true);
		}
	}

	@Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    /**
     * Operation keys that are not listed fall through untouched. A KDBizException thrown by a
     * handler propagates out of this method.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        switch (operateKey) {

            case "btn_addrow":
                handleAddRowClick(args);
                break;
            case "btn_delrow":
                handleDelRowClick(args);
                break;
            case "btn_save":
                handleSaveClick(args);
                break;
            case "btn_enable":
                handleEnableClick(args);
                break;
            case "btn_disable":
                handleDisableClick(args);
                break;
            case "btn_import":
                handleImportClick();
                break;
            case "btn_export":
                handleExportClick();
                break;
        }
    }

	private void handleSaveClick(BeforeDoOperationEventArgs args) {
		// Column settings and dimension settings are written inside one transaction handle. A
		// failure in the dimension part marks the handle for rollback, which also undoes the
		// column write made just before.
		try (TXHandle tx = TX.required()) {
			try {
				// 列配置入库
				saveColCfg();

				// 维度配置入库
				saveDimCfg();

				this.getView().showSuccessNotification(ResManager
						.loadKDString("保存成功。", "ApplyTemplateCfgPlugin_0", "epm-eb-formplugin", new Object[0]));
				this.getView().updateView("entryentity_businessplan");
			} catch (KDBizException exception) {
				log.error(exception);
				tx.markRollback();
				this.getView().showTipNotification(exception.getMessage());
				return;
			} catch (Exception exception) {
				tx.markRollback();
				log.error(exception);
				throw new KDBizException(ResManager.loadResFormat("保存申报模板基础配置发生异常：%1",
						"ApplyTemplateCfgPlugin_1", "epm-eb-formplugin", new Object[]{ThrowableHelper.toString(exception)}));
			}

		}
	}

	/**
	 * 校验必填项
	 */
	private void checkDimRangeMustIn(List<TableColumn> columnList) {
		// Only member columns are required, meaning those whose table key ends in _name. Example:
		// the grid field entryentity_businessplan_dept_name has table key fdept_name, so every row
		// must hold a value there, and an empty second row reports row 2. Null counts as empty.
		int rowCount = getModel().getEntryRowCount("entryentity_businessplan");
		for (TableColumn column : columnList) {
			String key = column.getKey();
			String name = column.getName();
			if (key.endsWith("_name")) {
				for (int i = 0; i < rowCount; i++) {
					Object value = getModel().getValue(column.getColKey(), i);
					String valueStr = value == null ? "" : value.toString();
					if (StringUtils.isEmpty(valueStr)) {
						String desc = ResManager.loadResFormat("%1列第%2行是必填项。",
                                "ApplyTemplateCfgPlugin_21", "epm-eb-formplugin", new Object[]{name, i + 1});
						throw new KDBizException(desc);
					}
				}
			}
		}
	}

    /**
     * saveTableCfg drops the table named here before creating a new one, so this name must be the
     * table that currently holds the range rows.
     */
    private void cacheCurrentDimTableName(String tableName) {
        getPageCache().put("dimRangeTableName", tableName);
    }

	/**
	 * Every form type's list is flattened into one save list. Nothing is written when the cache is
	 * empty.
	 */
	private void saveColCfg() {
		// 校验列配置合法性
		checkColCfg();
		Map<String, List<ApplyTemplateColCfgEntity>> cacheColCfg = getCacheColCfg();
		if (cacheColCfg.size() > 0) {
			List<ApplyTemplateColCfgEntity> saveData = new ArrayList<>(16);
            for (List<ApplyTemplateColCfgEntity> value : cacheColCfg.values()) {
                saveData.addAll(value);
            }
            ApplyTemplateColCfgService.getInstance().saveColCfg(saveData, getTemplateId());
		}
	}

    /**
     * 校验列配置合法性
     */
    private void checkColCfg() {

        //校验列是否存在变化
        handleCheckCols();
        // 校验列必录性
        checkColCfgMustIn();

    }

    /**
     * 保存表格配置
     */
    private ApplyTemplateTableCfgEntity saveTableCfg(List<TableColumn> dimRangeTableCols) {
        // The range table is rebuilt on every save. The previously cached table is dropped, a new
        // one is created from the current grid columns, and its name is saved together with the
        // column JSON. The rows are written into it afterwards by saveDimRange.
        ApplyTemplateTableCfgEntity dimTableCfgEntity = createDimTableCfgEntity();
        dimTableCfgEntity.setColumnList(dimRangeTableCols);
        dimTableCfgEntity.setColumnjson(SerializationUtils.toJsonString(dimRangeTableCols));
        String dimRangeTableName = getPageCache().get("dimRangeTableName");
        TableHelper.dropTable(dimRangeTableName);
        String table = TableHelper.createTable(dimRangeTableCols);
        dimTableCfgEntity.setTablename(table);
        Long tableCfgId = ApplyTemplateTableCfgService.getInstance().saveTableCfg(dimTableCfgEntity, getTemplateId());
        dimTableCfgEntity.setId(tableCfgId);
        return dimTableCfgEntity;
    }

    /**
     * Statistics dimensions are validated and replaced first. Business-plan dimensions, the range
     * table and the range rows are replaced only when the business-plan tab was opened on this
     * page, since the range grid is loaded only on that tab. Otherwise the saved business-plan
     * settings are left unchanged.
     */
    private void saveDimCfg() {

        List<ApplyTemplateDimCfgEntity> dimCfgList = getDimCfgList();

        // 对分项维度进行校验，分项维度必须拥有聚合属性
        List<ApplyTemplateDimCfgEntity> statisticsDims = dimCfgList.stream().filter(t -> StringUtils.equals(t.getUsetype(), DimUseTypeEnum.STATISTICS.getValue())).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(statisticsDims)) {
            Map<String, List<ApplyTemplateColCfgEntity>> cacheColCfg = getCacheColCfg();
            // flag stays true only when no form type has any column with an aggregate value.
            // Example: choosing a statistics dimension while every column's aggregate is empty on
            // all tabs raises the error.
            boolean flag = true;
            for (Map.Entry<String, List<ApplyTemplateColCfgEntity>> entry : cacheColCfg.entrySet()) {
                List<ApplyTemplateColCfgEntity> value = entry.getValue();
                List<ApplyTemplateColCfgEntity> collect = value.stream().filter(t -> StringUtils.isNotEmpty(t.getAggregate())).collect(Collectors.toList());
                if (CollectionUtils.isNotEmpty(collect)) {
                    flag = false;
                    break;
                }
            }
            if (flag) {
                throw new KDBizException(ResManager.loadKDString("存在分项统计维度时必须存在聚合属性列，请检查。",
                        "ApplyTemplateCfgPlugin_2", "epm-eb-formplugin", new Object[0]));
            }
        }

        // Statistics dimensions are passed with table setting id 0. The template's existing
        // statistics rows are then deleted and the new list is saved, so an empty list clears
        // them.
        ApplyTemplateDimCfgService.getInstance().createDimCfgEntityList(statisticsDims, 0L);
        ApplyTemplateDimCfgService.getInstance().delete(getTemplateId(), DimUseTypeEnum.STATISTICS);
        ApplyTemplateDimCfgService.getInstance().save(statisticsDims);

        String tabBusinessPlan = getPageCache().get("tabBusinessPlan");
        List<ApplyTemplateDimCfgEntity> businessPlanDims = dimCfgList.stream().filter(t -> StringUtils.equals(t.getUsetype(), DimUseTypeEnum.BUSINESS_PLAN.getValue())).collect(Collectors.toList());
        if (StringUtils.equals("yes", tabBusinessPlan)) {
            // Required-field checks run before the table is dropped and recreated.
            List<TableColumn> dimRangeTableCols = createDimRangeTableCols();
            checkDimRangeMustIn(dimRangeTableCols);
            ApplyTemplateTableCfgEntity tableCfgEntity = saveTableCfg(dimRangeTableCols);
            // Business-plan dimensions are linked to the id of the newly saved table setting.
            ApplyTemplateDimCfgService.getInstance().createDimCfgEntityList(businessPlanDims, tableCfgEntity.getId());
            ApplyTemplateDimCfgService.getInstance().delete(getTemplateId(), DimUseTypeEnum.BUSINESS_PLAN);
            ApplyTemplateDimCfgService.getInstance().save(businessPlanDims);

            // 保存维度范围
			DynamicObjectCollection entity = getModel().getEntryEntity("entryentity_businessplan");
			// The grid rows are written into the new table, and its name becomes the cached name
			// that the next save drops.
			ApplyTemplateDimRangeService.getInstance().saveDimRange(entity, tableCfgEntity);
			cacheCurrentDimTableName(tableCfgEntity.getTablename());
		}

	}

    /**
     * Walks each cached form type. Every column needs an edit type. Write columns that are measure
     * or calculate columns also need their adjust members, unless the audit trail is a row
     * dimension or the form type is apply. The form type description is looked up by code and
     * stays empty for an unknown code.
     */
    private void checkColCfgMustIn() {

        Map<String, List<ApplyTemplateColCfgEntity>> cacheColCfg = getCacheColCfg();


        for (Map.Entry<String, List<ApplyTemplateColCfgEntity>> mapEntry : cacheColCfg.entrySet()) {
            String key = mapEntry.getKey();
            String formTypeDesc = "";
			FormTypeEnum formType = null;
            for (FormTypeEnum formTypeEnum : FormTypeEnum.values()) {
                if (StringUtils.equals(key, formTypeEnum.getCode())) {
                    formTypeDesc = formTypeEnum.getDesc();
					formType = formTypeEnum;
                }
            }
            List<ApplyTemplateColCfgEntity> value = mapEntry.getValue();
            for (ApplyTemplateColCfgEntity entity : value) {
                String edittype = entity.getEdittype();
                String colkey = entity.getColkey();
                String colNameByKey = getColNameByKey(colkey);
                // An empty edit type means that none of the hidden, read-only or write rows is
                // ticked for this column on that tab.
                if (StringUtils.isEmpty(edittype)) {
					String desc = ResManager.loadResFormat("%1 %2列 【隐藏】【只读】【读写】必须勾选一行。", "ApplyTemplateCfgPlugin_22", "epm-eb-formplugin", new Object[]{formTypeDesc, colNameByKey});
					throw new KDBizException(desc);
                }

                // Once the audit-trail dimension sits in the row panel, the member check is
                // skipped for this column only; remaining columns and form types are still checked.
                if (StringUtils.equals(edittype, ColCfgPropEnum.WRITE.getValue())) {
                    if (auditTrailIsInRowPanel()) {
                        continue;
                    }
                    Set<String> hasAuditDimColKeys = getHasAuditDimColKeys();
                    if (hasAuditDimColKeys.contains(colkey)) {
						List<ApplyTemplateAtCfgEntity> atCfgEntities = entity.getAtCfgEntities();

						if (formType == FormTypeEnum.APPLY) {
							continue;
						}
						// Split-proportion entries and entries with no member chosen are skipped.
						// Write columns on other form types must carry both the leaf and the
						// non-leaf adjust members as built in cacheCurrentColCfg; otherwise saving stops.
						int i = 0;
						for (ApplyTemplateAtCfgEntity atCfgEntity : atCfgEntities) {
							String auditTrailUse = atCfgEntity.getAuditTrailUse();
							if (AuditTrailUseEnum.SPLIT_PROPORTION.getCode().equals(auditTrailUse) || atCfgEntity.getAuditTrailMemId() == 0L) {
								continue;
							}
							i++;
						}
						if (i != 2) {
							throw new KDBizException(ResManager.loadResFormat("%1 %2 调整变动线索成员为必填项。", "ApplyTemplateCfgPlugin_3", "epm-eb-formplugin", new Object[]{formTypeDesc, colNameByKey}));
						}
                    }
                }
            }
		}

    }

	/**
	 * Returns the column title used in messages, or an empty string when the key is not in the
	 * template.
	 */
	private String getColNameByKey(String colKey) {
		List<BaseColumn> baseColumns = getBaseColumns(getColumnListFromParam());
		for (BaseColumn baseColumn : baseColumns) {
			if (StringUtils.equals(baseColumn.getKey(), colKey)) {
				return baseColumn.getTitle();
			}
		}
		return "";
	}

    /**
     * Builds the physical table columns from the range grid's entry layout. Code and range fields
     * are left out because handleBusinessPlanEntryF7 derives them from the member field. Basedata
     * fields store the member id as bigint with default 0, checkboxes store the status code with
     * the disabled code as default, and text fields use nvarchar(100).
     */
    private List<TableColumn> createDimRangeTableCols() {
        List<TableColumn> result = new ArrayList<>(16);
        EntryAp businessPlanEntryAp = createBusinessPlanEntryAp();
        List<ControlAp<?>> items = businessPlanEntryAp.getItems();
        for (ControlAp<?> item : items) {
            // Every item of the entry layout is cast to EntryFieldAp.
            EntryFieldAp entryFieldAp = (EntryFieldAp) item;
            String key = entryFieldAp.getKey();
            LocaleString name = entryFieldAp.getName();
            String fKey = getTableColumnKey(key);
			Field<?> field = entryFieldAp.getField();
			if (!key.endsWith("_code") && !key.endsWith("_range")) {
                TableColumn tableColumn = new TableColumn();
				tableColumn.setColKey(key);
                tableColumn.setName(name.toString());
                tableColumn.setKey(fKey);
				if (field instanceof BasedataField) {
                    tableColumn.setType("bigint default 0 ");
				} else if (field instanceof CheckBoxField) {
					tableColumn.setType("nvarchar(10) default '" + StatusEnum.DISABLE.getCode() + "'");
				} else if (field instanceof TextField) {
					tableColumn.setType("nvarchar(100) default ' '");
				}
				result.add(tableColumn);
			}
		}
		return result;
	}


    /**
     * Example: entryentity_businessplan_dept_name becomes fdept_name. Every occurrence of the
     * prefix is replaced.
     */
    private String getTableColumnKey(String key) {
        return key.replace("entryentity_businessplan_", "f");
    }

    /**
     * Fills only the template id and number here; saveTableCfg adds the columns, the JSON and the
     * table name.
     */
    private ApplyTemplateTableCfgEntity createDimTableCfgEntity() {
        ApplyTemplateTableCfgEntity result = new ApplyTemplateTableCfgEntity();
        result.setApplytemplateid(getTemplateId());
        result.setApplytemplatenumber(getTemplateNumber());
        return result;
    }

	/**
	 * Export needs at least one business-plan dimension and at least one selected grid row. Each
	 * check shows a tip and stops when it fails.
	 */
	private void handleExportClick() {
		List<ApplyTemplateDimCfgEntity> dimCfgList = getDimCfgList();
		List<ApplyTemplateDimCfgEntity> collect = dimCfgList.stream().filter(t -> StringUtils.equals(t.getUsetype(), DimUseTypeEnum.BUSINESS_PLAN.getValue())).collect(Collectors.toList());
		if (CollectionUtils.isEmpty(collect)) {
			getView().showTipNotification(ResManager.loadKDString("请先选择关联业务计划维度。",
					"ApplyTemplateCfgPlugin_4", "epm-eb-formplugin", new Object[0]));
			return;
		}
		DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity_businessplan");
		// 用户已选中行
		EntryGrid entryGrid = this.getControl("entryentity_businessplan");
		int[] selectedRows = entryGrid.getEntryState().getSelectedRows();
		if (selectedRows.length == 0) {
			getView().showTipNotification(ResManager.loadKDString("请选择需要导出的数据。",
					"ApplyTemplateCfgPlugin_other_01", "epm-eb-formplugin", new Object[0]));
			return;
		}
		// 构建头数据
		DimRangeImportTemplate importTemplate = ExcelHelper.createImportTemplate(dimCfgList);
		// 构建导出excel
		XSSFWorkbook xssfWorkBook = ExcelHelper.createExportXssfWork(importTemplate);
		// The workbook from ExcelHelper already holds the header. Data go into its first sheet,
		// one row per selected grid row, starting at row index 3.
		XSSFSheet sheetAt = xssfWorkBook.getSheetAt(0);
		List<Map<String, String>> headerMapList = importTemplate.getHeaderMapList();
		int index = 0;
		// Example: selected grid rows 4 and 7 are written to sheet rows 3 and 4. Each header entry
		// with a dimension number writes the member code at its colIndex and the member name in
		// the next column.
		for (Integer selectRow : selectedRows) {
			DynamicObject dynamicObject = entryEntity.get(selectRow);
			XSSFRow xssfRow = ExcelHelper.createXssfRow(sheetAt, 3 + index);
			for (Map<String, String> map : headerMapList) {
				String dimNumber = map.get("number");
				String colIndexStr = map.get("colIndex");
				int colIndex = Integer.parseInt(colIndexStr);
				if (StringUtils.isNotEmpty(dimNumber)) {
					// Grid field keys use the lowercased dimension number.
					String numberColKey = "entryentity_businessplan_" + dimNumber.toLowerCase() + "_code";
					String nameColKey = "entryentity_businessplan_" + dimNumber.toLowerCase() + "_name";
					String number = dynamicObject.getString(numberColKey);
					DynamicObject member = dynamicObject.getDynamicObject(nameColKey);
					// A row without a member aborts the whole export before anything is
					// downloaded. The tip shows the one-based grid row.
					if (member == null) {
						getView().showTipNotification(ResManager.loadResFormat("第%1行数据存在必填项没有填写，不可引出。",
								"ApplyTemplateCfgPlugin_other_02", "epm-eb-formplugin", new Object[]{selectRow + 1}));
						return;
					}
					String name = member.getString("name");
					ExcelHelper.setCellValue(sheetAt, null, xssfRow.getRowNum(), colIndex, number);
					ExcelHelper.setCellValue(sheetAt, null, xssfRow.getRowNum(), colIndex + 1, name);
				}
				// The header entry at the last column carries the status. The stored status string
				// is parsed as a boolean and written as the enable or disable description, the
				// same texts that setStatus accepts on import.
				if (colIndex == importTemplate.getMaxCol()) {
					String statusValue = dynamicObject.getString(BussPlanEntryPresetFieldsEnum.STATUS.getColKey());
					if (Boolean.parseBoolean(statusValue)) {
						ExcelHelper.setCellValue(sheetAt, null, xssfRow.getRowNum(), colIndex, StatusEnum.ENABLE.getDesc());
					} else {
						ExcelHelper.setCellValue(sheetAt, null, xssfRow.getRowNum(), colIndex, StatusEnum.DISABLE.getDesc());
					}
				}
			}
			index++;
		}
		// IO failures while streaming the file are logged and rethrown with the formatted stack
		// text.
		try {
			ExcelHelper.downloadExcel(xssfWorkBook, importTemplate.getFileName(), getView());
		} catch (IOException e) {
			log.error(e);
			throw new KDBizException(ResManager.loadResFormat("引出发生异常：%1",
					"ApplyTemplateCfgPlugin_5", "epm-eb-formplugin", new Object[]{ThrowableHelper.toString(e)}));
		}
	}

	/**
	 * The import page receives the dimension settings and view ids as base64-serialised objects,
	 * plus the model ids. Its result comes back in closedCallBack under the
	 * eb_apptemplate_cfgimport action id.
	 */
	private void handleImportClick() {
		List<ApplyTemplateDimCfgEntity> dimCfgList = getDimCfgList();
		List<ApplyTemplateDimCfgEntity> collect = dimCfgList.stream().filter(t -> StringUtils.equals(t.getUsetype(), DimUseTypeEnum.BUSINESS_PLAN.getValue())).collect(Collectors.toList());
		if (CollectionUtils.isEmpty(collect)) {
			getView().showTipNotification(ResManager.loadKDString("请先选择关联业务计划维度。",
					"ApplyTemplateCfgPlugin_6", "epm-eb-formplugin",new Object[0]));
			return;
		}
		Map<String, Object> customParams = new HashMap<>(16);
		customParams.put("dimCfgList", SerializationUtils.serializeToBase64(dimCfgList));
		customParams.put("model", getModelId());
		customParams.put("viewIds", SerializationUtils.serializeToBase64(getViewIds()));
		customParams.put("busModelId", getBusModelId());
		String plugin = "kd.epm.eb.formplugin.applytemplate.config.ApplyTemplateDimRangeImportPlugin";
		String caption = ResManager.loadKDString("申报模板维度成员范围导入",
				"ApplyTemplateCfgPlugin_other_03", "epm-eb-formplugin", new Object[0]);
		BgApplyBillUtils.getInstance().showImportBasePage(getView(), this, caption, plugin, "eb_apptemplate_cfgimport", customParams, 0L);
	}

	/**
	 * Two kinds of callback arrive here: the import page result, and F7 member selections whose
	 * action id is the name of a range grid field.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		String actionId = event.getActionId();
		Object returnData = event.getReturnData();
		if (returnData == null) {
			return;
		}
		if (StringUtils.equals(actionId, "eb_apptemplate_cfgimport")) {
			// The import result carries status, which chooses between the success and the
			// partial-success tip, and retData. retData is a list of rows, each a list of cell
			// maps with keys such as dimId, dimNumber, memberNum and status.
			Map<String, Object> retData = (Map<String, Object>) returnData;
			Boolean importStatus = (Boolean) retData.get("status");
			List<List<Map<String, String>>> entityList = (List<List<Map<String, String>>>) retData.get("retData");
			if (entityList.size() == 0) {
				return;
			}
			// 维度列表
			List<String> dimRows = entityList.get(0).stream().filter(e -> StringUtils.isNotEmpty(e.get("dimNumber"))).map(e -> e.get("dimNumber")).collect(Collectors.toList());
			// The first imported row defines the dimension order used to build the match keys.
			// Without any dimension number, nothing is imported.
			if (dimRows.size() == 0) {
				return;
			}
			// 表格数据
			DynamicObjectCollection entity = getModel().getEntryEntity("entryentity_businessplan");
			Map<String, Integer> dimRangeMap = new HashMap<>(16);

			// 已有表格数据
			if (entity.size() != 0) {
				// Existing rows are indexed by their member codes joined with semicolons in that
				// dimension order. Example: dimensions dept and proj with codes D01 and P02 give
				// the key D01;P02 for that row.
				for (int i = 0; i < entity.size(); i++) {
					DynamicObject entry = entity.get(i);
					String dimRange = dimRows.stream().map(k -> entry.getString("entryentity_businessplan_" + k + "_code")).collect(Collectors.joining(";"));
					dimRangeMap.put(dimRange, i);
				}
			}

			for (List<Map<String, String>> list : entityList) {
				// The imported row's key joins its non-empty member numbers in cell order. When it
				// equals an existing key, only that row's status is updated from the concatenated
				// status cells, and no new row is added.
				String dimRange = list.stream().filter(e -> StringUtils.isNotEmpty(e.get("memberNum"))).map(e -> e.get("memberNum")).collect(Collectors.joining(";"));
				Integer index = dimRangeMap.get(dimRange);
				if (index != null) {
					StringBuilder status = new StringBuilder();
					list.forEach(e ->{
						String statusTmp = e.get("status");
						if (StringUtils.isNotEmpty(statusTmp)) {
							status.append(statusTmp);
						}
					});
					if (status.length() != 0) {
						setStatus(status.toString(), index);
					}
					continue;
				}
				// Unmatched rows become new grid rows. Each member number is resolved to an id in
				// the dimension's base entity within the current model. A number that is not
				// found, or a dimension with no matching template column, leaves that member field
				// empty.
				int newEntryRow = getModel().createNewEntryRow("entryentity_businessplan");
				for (Map<String, String> map : list) {
					String dimId = map.get("dimId");
					String dimNumber = map.get("dimNumber");
					String memberNum = map.get("memberNum");
					String status = map.get("status");
					if (StringUtils.isNotEmpty(dimId)) {
						String baseEntityId = getBaseEntityId(Long.parseLong(dimId));
						QFilter filter = new QFilter("model", "=", getModelId());
						filter.and("number", "=", memberNum);
						if (StringUtils.isNotEmpty(baseEntityId)) {
							DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(baseEntityId, "id", filter.toArray());
							if (dynamicObject != null) {
								long id = dynamicObject.getLong("id");
								String colKey = "entryentity_businessplan_" + dimNumber + "_name";
								getModel().setValue(colKey, id, newEntryRow);
							}
						}
					}
					// setStatus is called for every cell; cells without a recognised status text
					// change nothing.
					setStatus(status, newEntryRow);
				}
			}
			if (importStatus) {
				getView().showSuccessNotification(ResManager.loadKDString("导入成功。",
						"ApplyTemplateCfgPlugin_other_04", "epm-eb-formplugin",new Object[0]));
			} else {
				getView().showTipNotification(ResManager.loadKDString("部分导入成功，请查看错误信息。",
						"ApplyTemplateCfgPlugin_other_05", "epm-eb-formplugin",new Object[0]));
			}
		} else {
			// In the F7 branch, the action id must be a field of the range grid and the returned
			// data must be a list selection.
			DynamicProperty property = getModel().getEntryEntity("entryentity_businessplan").getDynamicObjectType().getProperty(actionId);
			if (property == null) {
				return;
			}
			int focusRowIndex = getFocusRowIndex();
			if (!(returnData instanceof ListSelectedRowCollection)) {
				return;
			}
			ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
			// An empty selection clears the focused cell. Otherwise the selections fill the
			// focused row and the rows below it, creating ticked-status rows when the grid runs
			// out. Example: with the focus on row 2 of 3 rows and three selections, row 2 is set,
			// then rows 3 and 4 are created and set.
			if (selectedRows.size() == 0) {
				getModel().setValue(actionId, null, focusRowIndex);
			} else {
				int totalRow = getModel().getEntryRowCount("entryentity_businessplan");
				for (ListSelectedRow selectedRow : selectedRows) {
					if (focusRowIndex >= totalRow) {
						getModel().beginInit();
						getModel().createNewEntryRow("entryentity_businessplan");
						getModel().setValue("entryentity_businessplan_status", true, focusRowIndex);
						getModel().endInit();
					}
					Object primaryKeyValue = selectedRow.getPrimaryKeyValue();
					getModel().setValue(actionId, ConvertUtils.toLong(primaryKeyValue), focusRowIndex++);
				}
				getView().updateView("entryentity_businessplan");
			}
		}

	}

	/**
	 * Maps the display text used in Excel files to the stored status value. Any other text,
	 * including null, is ignored.
	 */
	private void setStatus(String status, int rowIndex) {
		if (StringUtils.equals(status, StatusEnum.ENABLE.getDesc())) {
			String colKey = "entryentity_businessplan_status";
			getModel().setValue(colKey, StatusEnum.ENABLE.getValue(), rowIndex);
		} else if (StringUtils.equals(status, StatusEnum.DISABLE.getDesc())) {
			String colKey = "entryentity_businessplan_status";
			getModel().setValue(colKey, StatusEnum.DISABLE.getValue(), rowIndex);
		}
	}

	/**
	 * Returns the focused row of the range grid, where F7 results start filling.
	 */
	private int getFocusRowIndex() {
		EntryGrid entryGrid = (EntryGrid)getView().getControl("entryentity_businessplan");
		return entryGrid.getEntryState().getFocusRow();
	}

	/**
	 * Finds the dimension or relation dimension column whose dimension id equals dimId and returns
	 * its base entity. It returns an empty string when no column matches, which makes the import
	 * skip the member lookup.
	 */
	private String getBaseEntityId(Long dimId) {
		List<BaseColumn> baseColumns = getBaseColumns(getColumnListFromParam());
		for (BaseColumn baseColumn : baseColumns) {
			if (baseColumn instanceof DimensionColumn) {
				DimensionColumn dimensionColumn = (DimensionColumn) baseColumn;
                String baseEntityId = dimensionColumn.getBaseEntityId();
                long dimensionId = dimensionColumn.getDimensionId();
                if (dimId != null && dimId.equals(dimensionId)) {
                    return baseEntityId;
                }
			} else if (baseColumn instanceof RelationDimensionColumn) {
				RelationDimensionColumn relationDimensionColumn = (RelationDimensionColumn) baseColumn;
                String baseEntityId = relationDimensionColumn.getBaseEntityId();
                long dimensionId = relationDimensionColumn.getDimensionId();
                if (dimId != null && dimId.equals(dimensionId)) {
                    return baseEntityId;
                }
            }
        }
        return "";
    }

    /**
     * An empty selection throws a KDBizException with the message. Rows referenced by bills keep
     * their status and are listed one-based in a tip; the other rows are set to disabled. Example:
     * rows 0 and 2 are selected and row 2 is referenced, so row 0 is disabled and the tip names 3.
     */
    private void handleDisableClick(BeforeDoOperationEventArgs args) {
        EntryGrid entryGrid = getControl("entryentity_businessplan");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            throw new KDBizException(ResManager.loadKDString("请选择要禁用的行。",
                    "ApplyTemplateCfgPlugin_7", "epm-eb-formplugin",new Object[0]));
        }
        // 获取行状态键名
		String statusKey = BussPlanEntryPresetFieldsEnum.STATUS.getKey();
		String businessPlanEntryColKey = getBusinessPlanEntryColKey(statusKey);
		List<String> isQuoteRow = new ArrayList<>(16);
		for (int selectRow : selectRows) {
			boolean isQuote = dimensionCombinationIsQuote(selectRow);
			if (isQuote) {
				isQuoteRow.add((selectRow + 1) + "");
			} else {
                getModel().setValue(businessPlanEntryColKey, false, selectRow);
            }
        }
        if (CollectionUtils.isNotEmpty(isQuoteRow)) {
            String tips = String.join(",", isQuoteRow);
            getView().showTipNotification(ResManager.loadResFormat("第%1行维度成员范围被单据引用，不可被禁用。", "ApplyTemplateCfgPlugin_8",
                    "epm-eb-formplugin", new Object[]{tips}));
        }
    }

	/**
	 * No reference check is made here; only turning a row off or deleting it is checked against
	 * bills.
	 */
	private void handleEnableClick(BeforeDoOperationEventArgs args) {
		EntryGrid entryGrid = getControl("entryentity_businessplan");
		int[] selectRows = entryGrid.getSelectRows();
		if (selectRows == null || selectRows.length == 0) {
			throw new KDBizException(ResManager.loadKDString("请选择要启用的行。",
					"ApplyTemplateCfgPlugin_9", "epm-eb-formplugin",new Object[0]));
		}

		for (int selectRow : selectRows) {
			// 获取行状态键名
			String statusKey = BussPlanEntryPresetFieldsEnum.STATUS.getKey();
			String businessPlanEntryColKey = getBusinessPlanEntryColKey(statusKey);
			getModel().setValue(businessPlanEntryColKey, true, selectRow);
		}
	}

    /**
     * All or nothing: if any selected row is referenced by a bill, no row is deleted and the tip
     * lists the referenced rows one-based.
     */
    private void handleDelRowClick(BeforeDoOperationEventArgs args) {
        EntryGrid entryGrid = getControl("entryentity_businessplan");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            throw new KDBizException(ResManager.loadKDString("请选择要删除的行。",
                    "ApplyTemplateCfgPlugin_10", "epm-eb-formplugin",new Object[0]));
        }
        List<String> isQuoteRow = new ArrayList<>(16);
        for (int selectRow : selectRows) {
            boolean isQuote = dimensionCombinationIsQuote(selectRow);
            if (isQuote) {
                isQuoteRow.add((selectRow + 1) + "");
            }
        }
        if (CollectionUtils.isNotEmpty(isQuoteRow)) {
			String tips = String.join(",", isQuoteRow);
			getView().showTipNotification(ResManager.loadResFormat("第%1行维度成员范围被单据引用，不可被删除。",
                    "ApplyTemplateCfgPlugin_11", "epm-eb-formplugin",new Object[]{tips}));
		} else {
			getModel().deleteEntryRows("entryentity_businessplan", selectRows);
		}
	}

	/**
	 * Decides whether any bill of the template uses a combination inside this range row. Rows
	 * without a modifier value, and grids without the modifier field, count as unreferenced. A
	 * bill matches when, for each business-plan dimension it carries, the row's member equals the
	 * bill's member, or is a non-leaf member with the bill's member among its descendants.
	 * Example: row member East with descendants 11 and 12 and bill member 12 is a match.
	 */
	private boolean dimensionCombinationIsQuote(int rowIndex) {

		DynamicObject entryRowEntity = getModel().getEntryRowEntity("entryentity_businessplan", rowIndex);
		DynamicProperty property = entryRowEntity.getDynamicObjectType().getProperty("entryentity_businessplan_modifier");
		if (property == null) {
			return false;
		}
		DynamicObject modifier = entryRowEntity.getDynamicObject("entryentity_businessplan_modifier");
		if (modifier == null) {
			return false;
		}
		List<Map<String, String>> billDimCombinationList = getBillDimCombination();
		List<ApplyTemplateDimCfgEntity> dimCfgList = getDimCfgList();
		List<String> dimCfgKeyList = new ArrayList<>(16);
		for (ApplyTemplateDimCfgEntity applyTemplateDimCfgEntity : dimCfgList) {
			if (StringUtils.equals(applyTemplateDimCfgEntity.getUsetype(), DimUseTypeEnum.BUSINESS_PLAN.getValue())) {
				dimCfgKeyList.add(applyTemplateDimCfgEntity.getDimnum());
			}
		}

		// A bill combination that has none of the business-plan dimensions keeps flag true and so
		// counts as a match.
		for (Map<String, String> map : billDimCombinationList) {
			boolean flag = true;
			for (Map.Entry<String, String> entry : map.entrySet()) {
				String dimNumber = entry.getKey();
				String billValue = entry.getValue();
				if (!dimCfgKeyList.contains(dimNumber)) {
					continue;
				}
				// An empty member on the row fails the match for that bill.
				DynamicObject dynamicObject = entryRowEntity.getDynamicObject("entryentity_businessplan_" + dimNumber + "_name");
				if (dynamicObject != null) {
					String value = dynamicObject.getLong("id") + "";
					Member member = this.getIModelCacheHelper().getMember(dimNumber, dynamicObject.getLong("id"));
					if (!StringUtils.equals(billValue, value)) {
						if (!member.isLeaf()) {
							List<Long> memberIds = new ArrayList<>(16);
							getMemberAllChildren(member, memberIds);
							if (!memberIds.contains(Long.parseLong(billValue))) {
								flag = false;
							}
						} else {
							flag = false;
						}
					}
				} else {
					flag = false;
				}
				if (!flag) {
					break;
				}
			}
			if (flag) {
				return true;
			}

		}
		return false;
	}


    /**
     * Reads every dimension column of the template's bill table and returns one map per row, from
     * dimension number to member id text. Empty and 0 values are skipped, and rows with no values
     * left are dropped. The column list and the table name are joined into the SQL text from the
     * template's own metadata.
     */
    private List<Map<String, String>> getBillDimCombination() {
        List<Map<String, String>> result = new ArrayList<>(16);
        Map<String, String> dimKeyMap = getDimKeyList();
        List<String> dimKeyList = new ArrayList<>(16);
        dimKeyList.addAll(dimKeyMap.keySet());
        String fieldStr = String.join(",", dimKeyList);
        String sql = "select " + fieldStr + " from " + getTemplateTableName();
        try (DataSet ds = DB.queryDataSet("epm", DBRoute.of("epm"), sql)) {
            while (ds != null && ds.hasNext()) {
                Row next = ds.next();
                Map<String, String> map = new HashMap<>(16);
                for (String colKey : dimKeyList) {
                    String value = next.getString(colKey);
                    String dimNumber = dimKeyMap.get(colKey);
                    if (StringUtils.isEmpty(value) || StringUtils.equals("0", value)) {
                        continue;
                    }
                    map.put(dimNumber, value);
                }
                if (map.size() > 0) {
                    result.add(map);
                }
            }
        }
        return result;
    }

    private boolean templateIfHasBill() {
        String sql = "select count(fid) count from " + getTemplateTableName() + " where fbillnumber != '' and fbillnumber is not null";
        Integer count = 0;
        try (DataSet ds = DB.queryDataSet("epm", DBRoute.of("epm"), sql)) {
            while (ds != null && ds.hasNext()) {
                Row next = ds.next();
                count = next.getInteger("count");
            }
        }
        return count > 0;
    }

	/**
	 * Maps bill table column names, which are the letter f plus the template column key, to
	 * dimension numbers. Relation dimension columns look up their number in epm_dimension, and one
	 * not found there is left out.
	 */
	private Map<String, String> getDimKeyList() {
		List<BaseColumn> baseColumns = getBaseColumns(getColumnListFromParam());
		Map<String, String> dimColMap = new HashMap<>(16);
		for (BaseColumn baseColumn : baseColumns) {
			if (baseColumn instanceof DimensionColumn) {
				DimensionColumn dimensionColumn = (DimensionColumn) baseColumn;
				String dimNumber = dimensionColumn.getDimNumber();
				dimColMap.put("f" + baseColumn.getKey(), dimNumber);
            } else if (baseColumn instanceof RelationDimensionColumn) {
				RelationDimensionColumn relationDimensionColumn = (RelationDimensionColumn) baseColumn;
                long dimensionId = relationDimensionColumn.getDimensionId();
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(dimensionId, "epm_dimension");
                if (dynamicObject == null) {
                    continue;
                }
                String dimNumber = dynamicObject.getString("number");
                dimColMap.put("f" + baseColumn.getKey(), dimNumber);
            }
        }
        return dimColMap;
    }

    /**
     * Returns the table of the template's main bill entity, or an empty string when the lookup
     * carries none.
     */
    private String getTemplateTableName() {
        Map<String, Object> mainEntityInfo = BgApplyBillUtils.getInstance().getMainEntityInfoByTemplate(getTemplateId(), null, null);
        Object table = mainEntityInfo.get("table");
        if (table != null) {
            return table.toString();
        }
        return "";
    }

	/**
	 * A new range row needs a cached business-plan dimension, and the new row starts enabled.
	 */
	private void handleAddRowClick(BeforeDoOperationEventArgs args) {

		Map<String, List<Long>> cacheSelectedPanelDimIds = getCacheSelectedPanelDimIds();
		if (cacheSelectedPanelDimIds == null || cacheSelectedPanelDimIds.size() == 0) {
			getView().showTipNotification(ResManager.loadKDString("请先选择关联业务计划维度。",
					"ApplyTemplateCfgPlugin_12", "epm-eb-formplugin",new Object[0]));
			return;
		}
		List<Long> dims = cacheSelectedPanelDimIds.get(DimUseTypeEnum.BUSINESS_PLAN.getValue());
        if (CollectionUtils.isNotEmpty(dims)) {
			int newEntryRow = getModel().createNewEntryRow("entryentity_businessplan");
			getModel().setValue(BussPlanEntryPresetFieldsEnum.STATUS.getColKey(), StatusEnum.ENABLE.getValue(), newEntryRow);
		} else {
			getView().showTipNotification(ResManager.loadKDString("请先选择关联业务计划维度。",
					"ApplyTemplateCfgPlugin_13", "epm-eb-formplugin",new Object[0]));
		}
	}


	/**
	 * For the leaf and non-leaf fields, the list is limited to the model and, on every tab except
	 * split, to the single member derived from the column's own audit-trail member. When no member
	 * can be derived, the id list is empty. The split field is limited to the model only. Each
	 * case records the audit-trail dimension number in the page cache before switching to the
	 * member tree F7.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String name = beforeF7SelectEvent.getProperty().getName();
		FormTypeEnum currentTabType = getCurrentTabType();

		if ("leaf_audittrail".equals(name)) {
			getPageCache().put("currentDimNum", SysDimensionEnum.AuditTrail.getNumber());
			Long currentAuditTrailMemId = IDUtils.toLong(this.getModel().getValue("audittrailid"));
			List<Long> ids = new ArrayList<>(16);
			Member leafAuditTrailMem = getLeafAuditTrailMem(currentAuditTrailMemId);
			if (leafAuditTrailMem != null) {
				ids.add(leafAuditTrailMem.getId());
			}
			QFilter qFilter = new QFilter("model", "=", getModelId());
			if (currentTabType != FormTypeEnum.SPLIT) {
				qFilter.and("id", "in", ids);
			}
			ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			showParameter.getListFilterParameter().setFilter(qFilter);

			LeftTreeF7Parameter leftTreeF7Parameter = new LeftTreeF7Parameter();
			leftTreeF7Parameter.setQueryDecompose(true);
			switchF7(beforeF7SelectEvent, this.getBusModelId(), leftTreeF7Parameter);
		} else if (StringUtils.equals(name, "non_leaf_audittrail")) {
			getPageCache().put("currentDimNum", SysDimensionEnum.AuditTrail.getNumber());
			Long currentAuditTrailMemId = IDUtils.toLong(this.getModel().getValue("audittrailid"));
			List<Long> ids = new ArrayList<>(16);
			Member nonLeafAuditTrailMem = getNonLeafAuditTrailMem(currentAuditTrailMemId);
			if (nonLeafAuditTrailMem != null) {
				ids.add(nonLeafAuditTrailMem.getId());
			}

			QFilter qFilter = new QFilter("model", "=", getModelId());
			if (currentTabType != FormTypeEnum.SPLIT) {
				qFilter.and("id", "in", ids);
			}

			ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			showParameter.getListFilterParameter().setFilter(qFilter);
			LeftTreeF7Parameter leftTreeF7Parameter = new LeftTreeF7Parameter();
			leftTreeF7Parameter.setQueryDecompose(true);
			switchF7(beforeF7SelectEvent, this.getBusModelId(), leftTreeF7Parameter);
        } else if (StringUtils.equals(name, "split_audittrail")) {
			getPageCache().put("currentDimNum", SysDimensionEnum.AuditTrail.getNumber());
            QFilter qFilter = new QFilter("model", "=", getModelId());

            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(qFilter);
			LeftTreeF7Parameter leftTreeF7Parameter = new LeftTreeF7Parameter();
			leftTreeF7Parameter.setQueryDecompose(true);
			switchF7(beforeF7SelectEvent, this.getBusModelId(), leftTreeF7Parameter);
        }
    }

    /**
     * A leaf column member is used as is. For a non-leaf member, its descendants are loaded as
     * audit-trail member records, and the first loaded one whose use field equals "40" is
     * returned. Returns null when the member is missing or nothing qualifies.
     */
    private Member getLeafAuditTrailMem(Long currentColMemId) {
		Member member = getIModelCacheHelper().getMember(SysDimensionEnum.AuditTrail.getNumber(), currentColMemId);
		if (member != null && member.isLeaf()) {
			return member;
		} else if (member != null && !member.isLeaf()) {
			List<Long> ids = new ArrayList<>(16);
			getMemberAllChildren(member, ids);
			DynamicObject[] load = BusinessDataServiceHelper.load(ids.toArray(), BusinessDataServiceHelper.newDynamicObject("epm_audittrialmembertree").getDynamicObjectType());
			for (DynamicObject value : load) {
                String useStr = value.getString("use");
				long id = value.getLong("id");
                if (StringUtils.equals(useStr, "40")) {
					return getIModelCacheHelper().getMember(SysDimensionEnum.AuditTrail.getNumber(), id);
				}

			}
		}
		return null;

    }

	/**
	 * Unlike the leaf lookup, a non-leaf member is matched against its siblings, meaning the
	 * parent's other children, not its descendants. A leaf member is returned as is, and so is a
	 * non-leaf member whose parent is not in the cache. Returns null when no sibling has use "40".
	 */
	private Member getNonLeafAuditTrailMem(Long currentColMemId) {
		Member member = getIModelCacheHelper().getMember(SysDimensionEnum.AuditTrail.getNumber(), currentColMemId);
		List<Long> ids = new ArrayList<>(16);
		if (member != null && member.isLeaf()) {
			return member;
		} else if (member != null && !member.isLeaf()) {
			//获取当前节点父节点的所有子节点
			Long parentId = member.getParentId();
			Member parentMember = getIModelCacheHelper().getMember(SysDimensionEnum.AuditTrail.getNumber(), parentId);
			if (parentMember == null) {
				return member;
			}
			List<Member> memberChildren = parentMember.getChildren();
			for (Member memberChild : memberChildren) {
				if (member.getId().equals(memberChild.getId())) {
                    continue;
                }
                ids.add(memberChild.getId());
            }

			DynamicObject[] load = BusinessDataServiceHelper.load(ids.toArray(), BusinessDataServiceHelper.newDynamicObject("epm_audittrialmembertree").getDynamicObjectType());
            for (DynamicObject value : load) {
                String useStr = value.getString("use");
                long id = value.getLong("id");
				if (StringUtils.equals(useStr, "40")) {
					return getIModelCacheHelper().getMember(SysDimensionEnum.AuditTrail.getNumber(), id);
				}
            }

		}
		return null;

	}

	/**
	 * A leaf member is its own split member. For a non-leaf member, exactly one descendant with
	 * use "10" is accepted; none or several give null. The result id, or 0, is stored in the page
	 * cache under currentTab plus the current form type code, the same key that initCacheColCfgMap
	 * fills.
	 */
	private Member getSplitProportionAuditTrailMem(Long currentColMemId) {
        Member result = null;
        Member member = getIModelCacheHelper().getMember(SysDimensionEnum.AuditTrail.getNumber(), currentColMemId);
        if (member != null && member.isLeaf()) {
            result = member;
        } else if (member != null && !member.isLeaf()) {
            List<Long> ids = new ArrayList<>(16);
            getMemberAllChildren(member, ids);
			DynamicObject[] load = BusinessDataServiceHelper.load(ids.toArray(), BusinessDataServiceHelper.newDynamicObject("epm_audittrialmembertree").getDynamicObjectType());
			int count = 0;
            for (DynamicObject value : load) {
				String useStr = value.getString("use");
				long id = value.getLong("id");
				if (StringUtils.equals(useStr, "10")) {
					count++;
					result = getIModelCacheHelper().getMember(SysDimensionEnum.AuditTrail.getNumber(), id);
				}
            }
            if (count > 1) {
                result = null;
            }
        }
        if (result == null) {
			cacheSplitAuditTrailId(getCurrentTabType(), 0L);
        } else {
            cacheSplitAuditTrailId(getCurrentTabType(), result.getId());
        }
        return result;
    }

	/**
	 * 获取成员后代
	 */
    private void getMemberAllChildren(Member member, List<Long> memberIds) {
		// Works depth-first: each child's descendants are added before the child itself, and the
		// starting member is not included. Example: P with children A (which has child A1) and B
		// gives A1, A, B.
		if (member == null) {
			return;
		}
		List<Member> memberChildren = member.getChildren();
		if (CollectionUtils.isEmpty(memberChildren)) {
			return;
		}
		for (Member memberChild : memberChildren) {
			getMemberAllChildren(memberChild, memberIds);
			memberIds.add(memberChild.getId());
		}
	}

    /**
     * The tab-selected flag is set for the whole switch so that handlers reached from it can tell
     * these writes from user edits: setAuditTrailPanelVisible keeps the panel hidden and
     * updateDimRangeModifyDate skips stamping. The audit panel is hidden on every switch, and the
     * lock rules are reapplied for the new tab.
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        setTabSelectedFlag();
        getView().setVisible(false, new String[]{"auditpanel"});

        if (StringUtils.equals(tabKey, FormTypeEnum.APPLY.getTabCode())) {
            handleApplyTabSelected(tabSelectEvent);
        } else if (StringUtils.equals(tabKey, FormTypeEnum.COLLECT.getTabCode())) {
            handleCollectTabSelected(tabSelectEvent);
        } else if (StringUtils.equals(tabKey, FormTypeEnum.APPROVE.getTabCode())) {
            handleApproveTabSelected(tabSelectEvent);
        } else if (StringUtils.equals(tabKey, FormTypeEnum.SPLIT.getTabCode())) {
            handleSplitTabSelected(tabSelectEvent);
        } else if (StringUtils.equals(tabKey, "tab_businessplan")) {
            // Marks the business-plan tab as visited; saveDimCfg persists ranges only after this
            // mark is set.
            getPageCache().put("tabBusinessPlan", "yes");
            initBusinessPlanEntry();
		}
		setEnable();
		removeTabSelectedFlag();
	}

	private void setTabSelectedFlag() {
		getPageCache().put("isTabSelected", "yes");
	}

	private void removeTabSelectedFlag() {
		getPageCache().remove("isTabSelected");
	}

	private boolean isTabSelected() {
		return StringUtils.equals("yes", getPageCache().get("isTabSelected"));
	}

	private void handleSplitTabSelected(TabSelectEvent tabSelectEvent) {
        refreshColCfgEntry(FormTypeEnum.SPLIT);
    }

    /**
     * A null tab type is ignored, and a null id is stored as 0.
     */
    private void cacheSplitAuditTrailId(FormTypeEnum currentTabType, Long auditMemId) {
		if (currentTabType != null) {
			getPageCache().put("currentTab" + currentTabType.getCode(), auditMemId == null ? "0" : auditMemId + "");
		}
    }

    /**
     * Paints one form type's property checkboxes from the cache, turning each grid row's label
     * into a property value. On edit-type rows above the aggregate row, an empty cached edit type
     * clears the column's box, a matching one ticks it, and rows that do not match are not
     * written. On the aggregate row, the box is ticked when the cached aggregate equals the row
     * value and cleared otherwise. An empty aggregate clears every row from there on.
     */
    private void refreshColCfgEntry(FormTypeEnum formTypeEnum) {
        List<ApplyTemplateColCfgEntity> cacheColCfgByFormType = getCacheColCfgByFormType(formTypeEnum);
        int rowCount = getModel().getEntryEntity("entryentity_apply").getRowCount();
        for (ApplyTemplateColCfgEntity applyTemplateColCfgEntity : cacheColCfgByFormType) {
            String editType = applyTemplateColCfgEntity.getEdittype();
			String aggregate = applyTemplateColCfgEntity.getAggregate();
			for (int i = 0; i < rowCount; i++) {
                Object value = getModel().getValue(ColCfgPresetFieldsEnum.EDIT_TYPE.getKey(), i);
                if (value == null) {
                    continue;
                }
                String propDesc = value.toString();
                String valueByDesc = ColCfgPropEnum.getValueByDesc(propDesc);

                if (i < ColCfgPropEnum.AGGREGATE.getRowIndex() - 1) {
                    if (StringUtils.isEmpty(editType)) {
                        getModel().setValue(applyTemplateColCfgEntity.getColkey(), false, i);
                    } else {
                        if (StringUtils.equals(editType, valueByDesc)) {
                            getModel().setValue(applyTemplateColCfgEntity.getColkey(), true, i);
                        }
                    }
                } else {
                    if (StringUtils.isEmpty(aggregate)) {
                        getModel().setValue(applyTemplateColCfgEntity.getColkey(), false, i);
                    }else {
                        if (StringUtils.equals(propDesc, ColCfgPropEnum.AGGREGATE.getDesc())) {
                            if (StringUtils.equals(aggregate, valueByDesc)) {
                                getModel().setValue(applyTemplateColCfgEntity.getColkey(), true, i);
                            } else {
                                getModel().setValue(applyTemplateColCfgEntity.getColkey(), false, i);
                            }
                        }
                    }
                }

            }
        }

    }

    private void handleApproveTabSelected(TabSelectEvent tabSelectEvent) {
        refreshColCfgEntry(FormTypeEnum.APPROVE);
    }

    private void handleCollectTabSelected(TabSelectEvent tabSelectEvent) {
        refreshColCfgEntry(FormTypeEnum.COLLECT);
    }

    private void handleApplyTabSelected(TabSelectEvent tabSelectEvent) {
        refreshColCfgEntry(FormTypeEnum.APPLY);
    }

    /**
     * Queries eb_applytemplate by id and, as a side effect, shows a tip when the template is gone.
     * Callers use the result to cancel clicks or ignore changes.
     */
    private boolean templateIsExit() {
        boolean exists = QueryServiceHelper.exists("eb_applytemplate", getTemplateId());
        if (!exists) {
			getView().showTipNotification(ResManager.loadKDString("当前模板不存在，可能已经被删除。",
					"ApplyTemplateCfgPlugin_other_06", "epm-eb-formplugin",new Object[0]));

            return false;
        } else {
            return true;
        }
    }

    /**
     * Runs after the panel checkbox has changed. When the range grid has rows and carries the
     * modifier field, the exception ends the property change handling with the message, so no
     * later handler runs for this change.
     */
    private void handleBusinessPlanPanelDimBeforePropChange(PropertyChangedArgs e) {

        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        if (name.startsWith("flexpanel_businessplan")) {
            int rowCount = getModel().getEntryRowCount("entryentity_businessplan");
			DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity_businessplan");
			DynamicProperty entryentity_businessplan_modifier = entryEntity.getDynamicObjectType().getProperty("entryentity_businessplan_modifier");
			if (entryentity_businessplan_modifier == null) {
                return;
            }
			if (rowCount > 0) {
				throw new KDBizException(ResManager.loadKDString("维度成员范围已存在数据，不允许修改关联业务计划维度。",
						"ApplyTemplateCfgPlugin_14", "epm-eb-formplugin",new Object[0]));
			}
        }
    }

    /**
     * Handlers run in a fixed order, and each reads only the first entry of the change set. A
     * missing template ends handling before super. The column check throws on every change once
     * the template columns differ from the cache, which stops all later handlers.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        boolean exists = templateIsExit();
        if (!exists) {
            return;
        }
        super.propertyChanged(e);
        // 修改关联业务计划维度时，如果维度成员范围已有数据，提示不允许修改
        handleBusinessPlanPanelDimBeforePropChange(e);

        // 判断上下文中的列信息与已有缓存的列个数以及列信息是否一致
        handleCheckCols();


        handleColCheckPropChange(e);

        handleTemplateColPropChange(e);

        handlePanelDimPropChange(e);

        handleBusinessPlanEntryF7(e);

        handleStatusPropChange(e);

        // 处理拆分比例审计痕迹变化
        handleAuditTrailProportionChange(e);
        updateDimRangeModifyDate(e);
    }

    /**
     * Any user edit of a range grid field stamps that row's modify date and modifier. Writes made
     * during a tab switch are skipped.
     */
    private void updateDimRangeModifyDate(PropertyChangedArgs e) {
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        String name = e.getProperty().getName();
        if (name.startsWith("entryentity_businessplan_") && !isTabSelected()) {
			getModel().setValue(BussPlanEntryPresetFieldsEnum.MODIFY_DATE.getColKey(), getCurrentDate(), rowIndex);
			getModel().setValue(BussPlanEntryPresetFieldsEnum.MODIFIER.getColKey(), getUserId(), rowIndex);
		}
	}

    /**
     * Formats the current server time from its string form through DateTimeUtils.
     */
    private String getCurrentDate() {
        return DateTimeUtils.formatFromStr(TimeServiceHelper.now() + "");
    }


    /**
     * Only a newly chosen audit-trail member is recorded; clearing a field is ignored. The member
     * goes into the matching use entry of the last clicked column on the current tab, and only
     * while that column's last checkbox change was a tick.
     */
    private void handleAuditTrailProportionChange(PropertyChangedArgs e) {
        Object newValue = e.getChangeSet()[0].getNewValue();
        String name = e.getProperty().getName();
        if (!StringUtils.equals(name, "split_audittrail") && !StringUtils.equals(name, "non_leaf_audittrail") && !StringUtils.equals(name, "leaf_audittrail")) {
            return;
        }
        if (!(newValue instanceof DynamicObject)) {
            return;
        }
        String currentColKey = getPageCache().get("currentColKey");
		String currentColSelectedValue = getPageCache().get("currentColSelectedValue");
		if (!StringUtils.equals("true", currentColSelectedValue)) {
			return;
		}
        DynamicObject auditObj = (DynamicObject) newValue;
        long id = auditObj.getLong("id");
        String number = auditObj.getString("number");
        List<ApplyTemplateColCfgEntity> cacheColCfgByFormType = getCacheColCfgByFormType(getCurrentTabType());
        for (ApplyTemplateColCfgEntity entity : cacheColCfgByFormType) {
            List<ApplyTemplateAtCfgEntity> atCfgEntities = entity.getAtCfgEntities();
            // Columns without audit-trail entries are skipped; cacheCurrentColCfg attaches entries
            // only to write measure or calculate columns.
            if (CollectionUtils.isEmpty(atCfgEntities)) {
                continue;
            }
            if (!StringUtils.equals(currentColKey, entity.getColkey())) {
                continue;
            }
            for (ApplyTemplateAtCfgEntity atCfgEntity : atCfgEntities) {
                if (StringUtils.equals(name, "split_audittrail")) {
                    if (StringUtils.equals(AuditTrailUseEnum.SPLIT_PROPORTION.getCode(), atCfgEntity.getAuditTrailUse())) {
                        atCfgEntity.setAuditTrailMemId(id);
                        atCfgEntity.setAuditTrailMemNum(number);
						break;
					}
                } else if(StringUtils.equals(name, "leaf_audittrail")) {
                    if (StringUtils.equals(AuditTrailUseEnum.ADJUST_LEAF.getCode(), atCfgEntity.getAuditTrailUse())) {
                        atCfgEntity.setAuditTrailMemId(id);
                        atCfgEntity.setAuditTrailMemNum(number);
						break;
					}
                } else if (StringUtils.equals(name, "non_leaf_audittrail")){
                    if (StringUtils.equals(AuditTrailUseEnum.ADJUST_NON_LEAF.getCode(), atCfgEntity.getAuditTrailUse())) {
                        atCfgEntity.setAuditTrailMemId(id);
                        atCfgEntity.setAuditTrailMemNum(number);
						break;
					}
                }
            }
        }
        cacheColCfgMap(getCurrentTabType(), cacheColCfgByFormType);
    }

    /**
     * Columns are reloaded from the saved template by id, not from the form parameter. Each cached
     * form type must have exactly as many entries as the template has columns and must contain
     * every column key. Example: if the template now has five columns and a cached list has four,
     * the count message is thrown.
     */
    private void handleCheckCols() {

        Map<String, List<ApplyTemplateColCfgEntity>> cacheColCfg = getCacheColCfg();

        ColumnList columnList = ApplyTemplateUtils.getEntrycfgByApplyTemplateID(getTemplateId());
        List<BaseColumn> baseColumns = getBaseColumns(columnList);

        for (Map.Entry<String, List<ApplyTemplateColCfgEntity>> mapEntry : cacheColCfg.entrySet()) {
            List<ApplyTemplateColCfgEntity> value = mapEntry.getValue();
            if (value.size() != baseColumns.size()) {
                throw new KDBizException(ResManager.loadKDString("模板列与当前配置列数量不一致，请重新打开基础设置页面进行配置。",
                        "ApplyTemplateCfgPlugin_15", "epm-eb-formplugin", new Object[0]));
            } else {
                for (BaseColumn baseColumn : baseColumns) {
                    boolean flag = false;
                    for (ApplyTemplateColCfgEntity entity : value) {
                        String colkey = entity.getColkey();
                        if (StringUtils.equals(colkey, baseColumn.getKey())) {
                            flag = true;
                            break;
                        }
                    }
                    if (!flag) {
                        throw new KDBizException(
								ResManager.loadKDString("模板列已发生变化，请重新打开基础设置页面进行配置。",
										"ApplyTemplateCfgPlugin_16", "epm-eb-formplugin", new Object[0]));
                    }
                }
            }
        }

    }


    /**
     * Unticking the status of a range row used by a bill is reverted with a tip. Ticking needs no
     * check.
     */
    private void handleStatusPropChange(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        Object newValue = changeSet[0].getNewValue();
        int rowIndex = changeSet[0].getRowIndex();
        if (!StringUtils.equals(BussPlanEntryPresetFieldsEnum.STATUS.getColKey(), name)) {
            return;
        }
        if (!(newValue instanceof Boolean)) {
            return;
        }
        if (!(Boolean) newValue) {
			boolean b = dimensionCombinationIsQuote(rowIndex);
			if (b) {
				getView().showTipNotification(ResManager.loadKDString("维度成员范围被单据引用，不可被禁用。",
						"ApplyTemplateCfgPlugin_17", "epm-eb-formplugin", new Object[0]));
				getModel().setValue(name, true, rowIndex);
			}
		}
	}

    /**
     * Picking a member in a range member field fills the code field with the member's number. The
     * range field gets the only-itself text for a leaf and the all-subordinates text otherwise,
     * and clearing the member empties both. Example: entryentity_businessplan_dept_name pairs with
     * entryentity_businessplan_dept_code and entryentity_businessplan_dept_range.
     */
    private void handleBusinessPlanEntryF7(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        ChangeData[] changeSet = e.getChangeSet();
        Object newValue = changeSet[0].getNewValue();
        String name = property.getName();
        int rowIndex = changeSet[0].getRowIndex();
        if (name.startsWith("entryentity_businessplan") && name.endsWith("_name")) {
            String numberName = name.replace("_name", "_code");
            String rangeName = name.replace("_name", "_range");
            if (newValue instanceof DynamicObject) {
                DynamicObject dynamicObject = (DynamicObject) newValue;
                String number = dynamicObject.getString("number");
                getModel().setValue(numberName, number, rowIndex);
                boolean isLeaf = dynamicObject.getBoolean("isleaf");
                if (isLeaf) {
					getModel().setValue(rangeName, ResManager.loadKDString("仅自己", "ApplyTemplateCfgPlugin_18", "epm-eb-formplugin", new Object[0]), rowIndex);
				} else {
					getModel().setValue(rangeName, ResManager.loadKDString("所有下级", "ApplyTemplateCfgPlugin_19", "epm-eb-formplugin", new Object[0]), rowIndex);
				}
			} else {
				getModel().setValue(numberName, "", rowIndex);
				getModel().setValue(rangeName, "", rowIndex);
			}

		}
	}

    @Override
    public IModelCacheHelper getIModelCacheHelper() {
        if(modelCacheHelper == null){
            modelCacheHelper = super.getIModelCacheHelper();
        }
        return modelCacheHelper;
    }

    /**
     * Column checkbox fields are keyed with the h_ prefix. A tick makes the row single-choice
     * through singleCheck; an untick needs nothing.
     */
    private void handleColCheckPropChange(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        ChangeData[] changeSet = e.getChangeSet();
        Object newValue = changeSet[0].getNewValue();
        int rowIndex = changeSet[0].getRowIndex();
        String name = property.getName();

        if (!name.startsWith("h_")) {
            return;
        }
        if (!(newValue instanceof Boolean)) {
            return;
        }
        if ((Boolean) newValue) {
			singleCheck(name, rowIndex);
		}
	}

    /**
     * 处理复选框单选效果
     */
    private void singleCheck(String colName, int currentRowIndex) {
        // Clears the other property rows of one column. When the ticked row is the aggregate row
        // nothing is cleared, so the aggregate combines with any edit type. The loop stops before
        // the last ColCfgPropEnum index, so that index is not cleared here. Example: ticking the
        // write row of column h_x clears its other rows up to that bound.
        ColCfgPropEnum[] values = ColCfgPropEnum.values();
        for (int i = 0; i < values.length - 1; i++) {
            if (i == currentRowIndex) {
                continue;
            }
            if (currentRowIndex == ColCfgPropEnum.AGGREGATE.getRowIndex() - 1) {
                continue;
            }
            getModel().setValue(colName, false, i);
        }
    }

    private void handlePanelDimPropChange(PropertyChangedArgs e) {
        // 关联业务维度选择树处理
        handleBusinessPlanPanelDimPropChange(e);

        // 分项统计维度选择树处理
        handleStatisticsPanelDimPropChange(e);
    }

    /**
     * Panel checkboxes are named by the panel's id prefix plus the dimension id, so removing the
     * prefix yields the id. A tick caches the id under business plan and an untick removes it, and
     * the range grid fields are rebuilt either way.
     */
    private void handleBusinessPlanPanelDimPropChange(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        ChangeData[] changeSet = e.getChangeSet();
        Object newValue = changeSet[0].getNewValue();
        String name = property.getName();

        if (!name.startsWith("flexpanel_businessplan")) {
            return;
        }
        if (!(newValue instanceof Boolean)) {
            return;
        }
        String dimId = name.replace(getPanelDimIdPrefix("flexpanel_businessplan"), "");
        if ((Boolean) newValue) {
            cacheSelectedPanelDimId(IDUtils.toLong(dimId), DimUseTypeEnum.BUSINESS_PLAN);
        } else {
            removeSelectedPanelDimId(IDUtils.toLong(dimId), DimUseTypeEnum.BUSINESS_PLAN);
        }

        // 动态创建表格字段
        dynamicCreateEntryField();
    }

    /**
     * Works like the business-plan case but under the statistics use type, and without rebuilding
     * grid fields.
     */
    private void handleStatisticsPanelDimPropChange(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        ChangeData[] changeSet = e.getChangeSet();
        Object newValue = changeSet[0].getNewValue();
        String name = property.getName();

        if (!name.startsWith("flexpanel_statistics")) {
            return;
        }
        if (!(newValue instanceof Boolean)) {
            return;
        }
        String dimId = name.replace(getPanelDimIdPrefix("flexpanel_statistics"), "");
        if ((Boolean) newValue) {
            cacheSelectedPanelDimId(IDUtils.toLong(dimId), DimUseTypeEnum.STATISTICS);
        } else {
            removeSelectedPanelDimId(IDUtils.toLong(dimId), DimUseTypeEnum.STATISTICS);
        }
    }

    /**
     * Audit-trail fields are filled from the column first, because cacheCurrentColCfg then reads
     * those fields to build the column's audit-trail settings. Panel visibility is set next, then
     * forced hidden for the aggregate row, for unticks, and when the audit trail is a row
     * dimension. The column key and tick state are kept for handleAuditTrailProportionChange.
     */
    private void handleTemplateColPropChange(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        ChangeData[] changeSet = e.getChangeSet();
        Object newValue = changeSet[0].getNewValue();
        int rowIndex = changeSet[0].getRowIndex();
        String name = property.getName();
        if (!name.startsWith("h_")) {
            return;
        }
        if (!(newValue instanceof Boolean)) {
            return;
        }

        // 处理拆分属性变化
        handleAuditValuePropChange(e);

        //缓存当前列信息
        cacheCurrentColCfg(name, rowIndex, (Boolean) newValue);

        // 设置审计列是否可见
		setAuditTrailPanelVisible(name);
		if (rowIndex == ColCfgPropEnum.AGGREGATE.getRowIndex() - 1) {
			getView().setVisible(false, new String[]{"auditpanel"});
		}
		if (!(Boolean) newValue) {
			getView().setVisible(false, new String[]{"auditpanel"});
		}

		// 行维度面板存在审计痕迹，不弹出审计痕迹面板
		Map<String, String> rowPanelAuditTrail = getRowPanelAuditTrail();
        if (rowPanelAuditTrail != null && rowPanelAuditTrail.size() > 0) {
			getView().setVisible(false, new String[]{"auditpanel"});
		}

		getPageCache().put("currentColKey", name);
		getPageCache().put("currentColSelectedValue", newValue.toString());

	}

    /**
     * Changes on the aggregate row do not touch the audit-trail fields. A tick fills them from the
     * column; an untick clears all three fields, the column member id and its label.
     */
    private void handleAuditValuePropChange(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        ChangeData[] changeSet = e.getChangeSet();
        Object newValue = changeSet[0].getNewValue();
        int rowIndex = changeSet[0].getRowIndex();
        String name = property.getName();
        if (ColCfgPropEnum.AGGREGATE.getRowIndex() == rowIndex + 1) {
			return;
		}
		// 只有选中发生变化的才处理
		if ((Boolean) newValue) {
			setAuditTrailPropChange(rowIndex, name);
		} else {
			setAuditTrailValue(null, null, null);
            setCurrentColAuditTrailValue(null, "");

		}

    }

	/**
	 * 处理编辑属性为读写的时候动态设置审计痕迹值
	 */
	private void setAuditTrailPropChange(int rowIndex, String name) {
		// Acts only for measure or calculate columns, and only when the ticked row is the write
		// row. If the audit trail is a hidden dimension, its member fills all three fields and the
		// panel is locked. Otherwise the column's own member comes from its data map for the
		// model's audit-trail dimension. A column without data maps clears the fields, and one
		// without an audit-trail mapping leaves them unchanged.
		Object value = getModel().getValue(ColCfgPresetFieldsEnum.EDIT_TYPE.getKey(), rowIndex);
		//只有调整变动列才处理
		if (!colIfNeedHandleAuditTrail(name)) {
			return;
		}
		// 只有选中编辑属性为读写的才处理
		if (!(value != null && StringUtils.equals(value.toString(), ColCfgPropEnum.WRITE.getDesc()))) {
			return;
		}
		// 第一步: 如果审计痕迹放在隐藏面板
		Map<String, String> hidePanelAuditTrail = getHidePanelAuditTrail();
		if (hidePanelAuditTrail != null && hidePanelAuditTrail.size() > 0) {
			String memberIdStr = hidePanelAuditTrail.get("memberId");
			String memberName = hidePanelAuditTrail.get("name");
			Long memberId = IDUtils.toLong(memberIdStr);
			setCurrentColAuditTrailValue(memberId, memberName);

			setAuditTrailValue(memberId, memberId, memberId);
			getView().setEnable(false, new String[]{"audittrailpanel"});
			return;
		}
		QFilter filter = new QFilter("model", "=", getModelId());
		filter.and("number", "=", SysDimensionEnum.AuditTrail.getNumber());
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("epm_dimension", filter.toArray());
		long currentAuditTrailId = dynamicObject.getLong("id");
		List<DataMapDimension> auditTrailMaps = getAuditTrailMaps(name);
		if (CollectionUtils.isEmpty(auditTrailMaps)) {
			setAuditTrailValue(null, null, null);
			setCurrentColAuditTrailValue(null, "");
		} else {
			//第二步: 获取当前列上的审计痕迹成员
			// 一个列只可能存在一个审计痕迹，根据审计痕迹获取对应的选择的成员
			Member currentColAuditTrailMember = getAuditTrailFromCol(auditTrailMaps, currentAuditTrailId);

			if (currentColAuditTrailMember != null) {
				Long currentAuditMemId = currentColAuditTrailMember.getId();
				FormTypeEnum currentTabType = getCurrentTabType();
				// Outside the apply tab, the leaf, non-leaf and split members are first derived
				// from the column member. They are then replaced by the ids cached for this column
				// on the current tab, even when a cached id is 0. The cached split id is ignored
				// for a leaf column member.
				if (FormTypeEnum.APPLY != currentTabType) {
					Member currentMember = getIModelCacheHelper().getMember(SysDimensionEnum.AuditTrail.getNumber(), currentAuditMemId);
					Member nonLeafAuditTrailMem = getNonLeafAuditTrailMem(currentAuditMemId);
					Member leafAuditTrailMem = getLeafAuditTrailMem(currentAuditMemId);
					Member splitProportionAuditTrailMem = getSplitProportionAuditTrailMem(currentAuditMemId);
					setAuditTrailEnable(currentAuditMemId);
					Long leafId = leafAuditTrailMem == null ? null : leafAuditTrailMem.getId();
					Long nonLeafId = nonLeafAuditTrailMem == null ? null : nonLeafAuditTrailMem.getId();
					Long splitId = splitProportionAuditTrailMem == null ? null : splitProportionAuditTrailMem.getId();
					//第三步：获取当前列存在的列配置
					List<ApplyTemplateColCfgEntity> colCfg = getCacheColCfgByFormType(getCurrentTabType());

					for (ApplyTemplateColCfgEntity entity : colCfg) {
						if (StringUtils.equals(entity.getColkey(), name)) {
							List<ApplyTemplateAtCfgEntity> atCfgEntities = entity.getAtCfgEntities();
							for (ApplyTemplateAtCfgEntity atCfgEntity : atCfgEntities) {
								String auditTrailUse = atCfgEntity.getAuditTrailUse();
								if (AuditTrailUseEnum.SPLIT_PROPORTION.getCode().equals(auditTrailUse)) {
									if (currentMember != null && currentMember.isLeaf()) {
										continue;
									}
									splitId = atCfgEntity.getAuditTrailMemId();
								} else if(AuditTrailUseEnum.ADJUST_NON_LEAF.getCode().equals(auditTrailUse)) {
									nonLeafId = atCfgEntity.getAuditTrailMemId();
								} else if (AuditTrailUseEnum.ADJUST_LEAF.getCode().equals(auditTrailUse)){
									leafId = atCfgEntity.getAuditTrailMemId();
								}
							}
							break;
						}
					}
					setAuditTrailValue(leafId, nonLeafId, splitId);
					setCurrentColAuditTrailValue(currentAuditMemId, currentColAuditTrailMember.getName());
				} else {
					//申报环节下，列审计成员只能选择明细成员
					if (!currentColAuditTrailMember.isLeaf()) {
						// On the apply tab, a write column must map to a leaf audit-trail member.
						// Otherwise the write box is unticked again, the fields are cleared and a
						// tip is shown.
						getModel().setValue(name, false, rowIndex);
						setAuditTrailValue(null, null, null);
						getView().showTipNotification(
								ResManager.loadKDString("申报环节读写属性的列线索必须为明细成员，请检查。",
										"ApplyTemplateCfgPlugin_20", "epm-eb-formplugin", new Object[0]));
					} else {
						setCurrentColAuditTrailValue(currentAuditMemId, currentColAuditTrailMember.getName());
					}
				}
			}
		}
	}

	/**
	 * A leaf column member has no split, so only the split field is locked. For a non-leaf or
	 * missing member, all three fields are unlocked.
	 */
	private void setAuditTrailEnable(Long currentAuditMemId) {
		Member member = getIModelCacheHelper().getMember(SysDimensionEnum.AuditTrail.getNumber(), currentAuditMemId);
		if (member != null && member.isLeaf()) {
			getView().setEnable(false, new String[]{"split_audittrail"});
		} else {
			getView().setEnable(true, new String[]{"leaf_audittrail", "non_leaf_audittrail", "split_audittrail"});
		}
	}

	/**
     * 判断当前列是否需要处理审计痕迹
     */
    private boolean colIfNeedHandleAuditTrail(String colKey) {
        // True only when a measure or calculate column has this key.
        List<BaseColumn> baseColumns = getBaseColumns(getColumnListFromParam());
        for (BaseColumn baseColumn : baseColumns) {
            if (baseColumn instanceof CalculateColumn || baseColumn instanceof MeasureColumn) {
                if (StringUtils.equals(colKey, baseColumn.getKey())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 缓存当前列的配置信息
     */
    private void cacheCurrentColCfg(String colName, int rowIndex, boolean isCheck) {
        // Builds the audit-trail settings from the current F7 values. A leaf adjust entry and a
        // non-leaf adjust entry are always built, and a split entry is added once a form type is
        // known. A field without a selected member leaves its entry without a member.
        List<ApplyTemplateAtCfgEntity> atCfgEntities = new ArrayList<>(16);
        Object leafAuditTrail = this.getModel().getValue("leaf_audittrail");
        Object nonLeafAuditTrail = this.getModel().getValue("non_leaf_audittrail");
		ApplyTemplateAtCfgEntity leafAtCfgEntity = new ApplyTemplateAtCfgEntity();
        if (leafAuditTrail instanceof DynamicObject) {
            DynamicObject auditObj = (DynamicObject) leafAuditTrail;
            long auditTrailId = auditObj.getLong("id");
            String number = auditObj.getString("number");
			leafAtCfgEntity.setAuditTrailMemId(auditTrailId);
			leafAtCfgEntity.setAuditTrailMemNum(number);
		}
		leafAtCfgEntity.setAuditTrailUse(AuditTrailUseEnum.ADJUST_LEAF.getCode());
		atCfgEntities.add(leafAtCfgEntity);

		ApplyTemplateAtCfgEntity nonLeafAtCfgEntity = new ApplyTemplateAtCfgEntity();
        if (nonLeafAuditTrail instanceof DynamicObject) {
            DynamicObject auditObj = (DynamicObject) nonLeafAuditTrail;
            long auditTrailId = auditObj.getLong("id");
            String number = auditObj.getString("number");
			nonLeafAtCfgEntity.setAuditTrailMemId(auditTrailId);
			nonLeafAtCfgEntity.setAuditTrailMemNum(number);
		}
		nonLeafAtCfgEntity.setAuditTrailUse(AuditTrailUseEnum.ADJUST_NON_LEAF.getCode());
		atCfgEntities.add(nonLeafAtCfgEntity);



		FormTypeEnum currentTabType = getCurrentTabType();
        // On a tab that maps to no form type, nothing is cached.
        if (currentTabType == null) {
            return;
        }
        Object splitAuditTrail = this.getModel().getValue("split_audittrail");
		ApplyTemplateAtCfgEntity applyTemplateAtCfgEntity = new ApplyTemplateAtCfgEntity();
		applyTemplateAtCfgEntity.setAuditTrailUse(AuditTrailUseEnum.SPLIT_PROPORTION.getCode());
		if (splitAuditTrail instanceof DynamicObject) {
            DynamicObject auditObj = (DynamicObject) splitAuditTrail;
            long auditTrailId = auditObj.getLong("id");
            String number = auditObj.getString("number");
			applyTemplateAtCfgEntity.setAuditTrailMemId(auditTrailId);
			applyTemplateAtCfgEntity.setAuditTrailMemNum(number);
		}
		atCfgEntities.add(applyTemplateAtCfgEntity);

        boolean b = colIfNeedHandleAuditTrail(colName);

        List<ApplyTemplateColCfgEntity> cacheColCfgByFormType = getCacheColCfgByFormType(currentTabType);

        for (ApplyTemplateColCfgEntity applyTemplateColCfgEntity : cacheColCfgByFormType) {
			if (!StringUtils.equals(colName, applyTemplateColCfgEntity.getColkey())) {
				continue;
			}
			// 取消勾选清空对应属性的缓存
            Object editTypeObj = getModel().getValue(ColCfgPresetFieldsEnum.EDIT_TYPE.getKey(), rowIndex);
            // A tick on an edit-type row stores that row's value as the edit type. For the write
            // value on a measure or calculate column, the audit-trail list is attached; other edit
            // types drop it. A tick on the aggregate row stores the aggregate, and a row without a
            // label drops the list. Unticking clears only the aggregate, so an unticked edit-type
            // row keeps the cached edit type.
            if (isCheck) {
				if (editTypeObj != null) {
					String editTypeStr = editTypeObj.toString();
					String valueByDesc = ColCfgPropEnum.getValueByDesc(editTypeStr);
					if (rowIndex == ColCfgPropEnum.AGGREGATE.getRowIndex() - 1) {
						applyTemplateColCfgEntity.setAggregate(valueByDesc);
					} else {
						applyTemplateColCfgEntity.setEdittype(valueByDesc);
						if (ColCfgPropEnum.WRITE.getValue().equals(valueByDesc)) {
							if (b) {
								applyTemplateColCfgEntity.setAtCfgEntities(atCfgEntities);
							}
						} else {
							applyTemplateColCfgEntity.clearAtCfgEntities();
						}
					}
                } else {
                    applyTemplateColCfgEntity.clearAtCfgEntities();
                }
            } else {
                // 当前列属性取消选中的时候，有可能是聚合属性取消选中了，这种情况下不能全部取消，所以这里要判断是否是聚合属性
                if (rowIndex == ColCfgPropEnum.AGGREGATE.getRowIndex() - 1) {
					applyTemplateColCfgEntity.setAggregate(null);
				}

			}
			break;
		}

        // The modified copies must be written back, because the cache returns fresh objects on
        // every read.
        cacheColCfgMap(currentTabType, cacheColCfgByFormType);
    }

    /**
     * 获取当前页签分类
     */
    private FormTypeEnum getCurrentTabType() {
        // Maps the bill-type tab's current tab key to a form type. Returns null when no form type
        // has that tab code.
        Tab control = (Tab) this.getControl("tab_billtype");
        String currentTab = control.getCurrentTab();
        for (FormTypeEnum value : FormTypeEnum.values()) {
            if (StringUtils.equals(value.getTabCode(), currentTab)) {
                return value;
            }
        }
        return null;
    }

    /**
     * 获取维度映射
     */
    private List<DataMapDimension> getAuditTrailMaps(String dimColKey) {
        // Only measure and calculate columns carry data map dimensions. Any other matching column,
        // or no match at all, yields an empty list.
        ColumnList columnListFromParam = getColumnListFromParam();
        List<BaseColumn> baseColumns = getBaseColumns(columnListFromParam);
        for (BaseColumn baseColumn : baseColumns) {
            if (StringUtils.equals(dimColKey, baseColumn.getKey())) {
                if (baseColumn instanceof MeasureColumn) {
                    MeasureColumn measureColumn = (MeasureColumn) baseColumn;
                    return measureColumn.getDataMapDimensions();
                } else if (baseColumn instanceof CalculateColumn) {
                    CalculateColumn calculateColumn = (CalculateColumn) baseColumn;
                    return calculateColumn.getDataMapDimensions();
                }
                break;
            }
        }
        return new ArrayList<>(0);
    }

    /**
     * Picks the mapping of the audit-trail dimension and resolves its getDimensionRememberId value
     * as an audit-trail member. Returns null when the column maps no member for that dimension.
     */
    private Member getAuditTrailFromCol(List<DataMapDimension> dataMapDimensions, long auditTrailId) {
        for (DataMapDimension dataMapDimension : dataMapDimensions) {
            long dimensionId = dataMapDimension.getDimensionId();
            long dimensionRememberId = dataMapDimension.getDimensionRememberId();
            if (auditTrailId == dimensionId) {
                return getIModelCacheHelper().getMember(SysDimensionEnum.AuditTrail.getNumber(), dimensionRememberId);
            }
        }
        return null;
    }

    /**
     * 获取调整拆分审计痕迹字段值
     */
    private Member getAdjSplitAuditTrailMember(Long atMemberId) {
        Member member = getIModelCacheHelper().getMember(SysDimensionEnum.AuditTrail.getNumber(), atMemberId);
        if (member == null) {
            return null;
        }
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(member.getId(), "epm_audittrialmembertree");
        String use = dynamicObject.getString("use");

        if (member.isLeaf() && StringUtils.equals("40", use)) {
            return member;
        }
        return getAuditTrailLeafMember(member);
    }

	/**
	 * 找一个类型为线索的明细成员
	 */
	private Member getAuditTrailLeafMember(Member member) {
		if (member == null) {
			return null;
		}
		List<Member> memberChildren = member.getChildren();
		if (CollectionUtils.isEmpty(memberChildren) && member.isLeaf()) {
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(member.getId(), "epm_audittrialmembertree");
            String childUse = dynamicObject.getString("use");
			if (StringUtils.equals("40", childUse)) {
				return member;
			}
			return null;
		}
		for (Member memberChild : memberChildren) {
			Member auditTrailLeafMember = getAuditTrailLeafMember(memberChild);
            if (auditTrailLeafMember != null) {
                return auditTrailLeafMember;
            }
		}
		return null;
	}

	/**
     * 缓存已选维度
     */
    private void cacheSelectedPanelDimId(Long dimId, DimUseTypeEnum useTypeEnum) {
        // The cache is JSON from use type value to dimension ids. Ids are held in sets while
        // editing, so adding an id that is already present changes nothing. Example: with ids 3
        // and 7 cached, adding 7 leaves 3 and 7.
        Map<String, Set<Long>> cacheDimsMap = new HashMap<>(16);
        String cacheSelectedPanelDimIds = getPageCache().get("cache_dim_cfg_key");
        if (StringUtils.isNotEmpty(cacheSelectedPanelDimIds)) {
            Map<String, List<Long>> cacheDimsMapTemp = SerializationUtils.fromJsonString(cacheSelectedPanelDimIds, Map.class);
            for (Map.Entry<String, List<Long>> mapEntry : cacheDimsMapTemp.entrySet()) {
                String key = mapEntry.getKey();
                List<Long> value = mapEntry.getValue();
                cacheDimsMap.put(key, new HashSet<>(value));
            }
            Set<Long> dimIds = cacheDimsMap.computeIfAbsent(useTypeEnum.getValue(), t-> new HashSet<>(16));
            dimIds.add(dimId);
        } else {
            Set<Long> dimIds = cacheDimsMap.computeIfAbsent(useTypeEnum.getValue(), t-> new HashSet<>(16));
            dimIds.add(dimId);
        }
        getPageCache().put("cache_dim_cfg_key", SerializationUtils.toJsonString(cacheDimsMap));
    }

    /**
     * Nothing changes when the cache, or that use type's list, is empty.
     */
    private void removeSelectedPanelDimId(Long dimId, DimUseTypeEnum useTypeEnum) {
        String cacheSelectedPanelDimIds = getPageCache().get("cache_dim_cfg_key");
        if (StringUtils.isNotEmpty(cacheSelectedPanelDimIds)) {
            Map<String, List<Long>> cacheDimsMap = SerializationUtils.fromJsonString(cacheSelectedPanelDimIds, Map.class);
            List<Long> dimIds = cacheDimsMap.get(useTypeEnum.getValue());
            if (CollectionUtils.isNotEmpty(dimIds)) {
                dimIds.remove(dimId);
                cacheDimsMap.put(useTypeEnum.getValue(), dimIds);
                getPageCache().put("cache_dim_cfg_key", SerializationUtils.toJsonString(cacheDimsMap));
            }
        }
    }

    /**
     * 查询模板配置信息
     */
    private Map<String, Object> queryTemplateCfg() {
        // Loads the template's dimension, column and table settings into one map under dimCfg,
        // colCfg and tableCfg. Each caller reads one part.
        Map<String, Object> result = new HashMap<>(16);
        List<ApplyTemplateDimCfgEntity> dimCfgListByTemplateId = ApplyTemplateDimCfgService.getInstance().getDimCfgListByTemplateId(getTemplateId());
        List<ApplyTemplateColCfgEntity> colCfgListByTemplateId = ApplyTemplateColCfgService.getInstance().getColCfgListByTemplateId(getTemplateId());
        ApplyTemplateTableCfgEntity tableCfgByTemplateId = ApplyTemplateTableCfgService.getInstance().getTableCfgByTemplateId(getTemplateId());
        result.put("dimCfg", dimCfgListByTemplateId);
        result.put("colCfg", colCfgListByTemplateId);
        result.put("tableCfg", tableCfgByTemplateId);
        return result;
    }

    /**
     * Besides returning the id, this writes it into the model field on every call. Returns 0 when
     * the modelId parameter is missing or empty.
     */
    @Override
    public Long getModelId() {
        Object modelIdObj = this.getView().getFormShowParameter().getCustomParam("modelId");
        if (modelIdObj == null || StringUtils.isEmpty(modelIdObj.toString())) {
            return 0L;
        } else {
            Long modelId = IDUtils.toLong(modelIdObj.toString());
            getModel().setValue("model", modelId);
            return IDUtils.toLong(modelId.toString());
        }
    }


	/**
	 * Clicking any cell of the column grid re-evaluates the audit panel for the clicked column
	 * key.
	 */
	@Override
	public void cellClick(CellClickEvent cellClickEvent) {
		String fieldKey = cellClickEvent.getFieldKey();
		setAuditTrailPanelVisible(fieldKey);
	}

	@Override
	public void cellDoubleClick(CellClickEvent cellClickEvent) {

	}
}

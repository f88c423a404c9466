/*
 * Drives the context menu of a difference-analysis spreadsheet. It drills a row into another
 * dimension, drills the column dimension down or back up, expands and collapses row groups, and
 * shows or hides menu entries on each cell click. Each action finds the DiffCellDimMember behind
 * the selected cell through getCellDimMember and refreshes the scheme with refreshMetas. It stops
 * unless canRefreshCellData passes, then executes a command object with this as its context.
 * Shared state lives in the page cache: the current drill-dimension menu key, the two-way
 * user-dimension slot mappings, the visible F7 keys and the drillDownLevel counter.
 */
package kd.epm.eb.formplugin.analyze;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.analyze.command.CollapseChildCommand;
import kd.epm.eb.formplugin.analyze.command.DrillColDimCommand;
import kd.epm.eb.formplugin.analyze.command.DrillRowDimCommand;
import kd.epm.eb.formplugin.analyze.command.ExpandChildCommand;
import kd.epm.eb.spread.analyze.DiffAnalyzeScheme;
import kd.epm.eb.spread.command.rangedefined.ContextMenuItemsEnum;
import kd.epm.eb.spread.command.rangedefined.ToolBarItemsEnum;
import kd.epm.eb.spread.command.style.ContextMenuWorkArea;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.model.MenuItem;
import kd.epm.eb.spread.template.spreadmanager.DiffCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IDiffAnalyzeSpreadManager;

/**
 * eb-差异分析-菜单操作接口
 * <p>定义菜单动作相关处理接口
 * 
 */
public interface DiffAnalyzeMenuActions extends IDiffAnalyzePlugin, DiffAnalyzePluginConstant {

	/**
	 * Interface fields are implicitly static and final, so every implementing plugin shares this
	 * one logger.
	 */
	public static final Log log = LogFactory.getLog(DiffAnalyzeMenuActions.class);

	/**
	 * The handlers for the four preset drillable dimensions ignore the menu parameter and drill
	 * the selected row into their fixed dimension number.
	 */
	default void drillDimensionEntity(Object param) {
		drillDimemsion(SysDimensionEnum.Entity.getNumber());
	}

	default void drillDimensionAuditTrail(Object param) {
		drillDimemsion(SysDimensionEnum.AuditTrail.getNumber());
	}

	default void drillDimensionChangeType(Object param) {
		drillDimemsion(SysDimensionEnum.ChangeType.getNumber());
	}

	default void drillDimensionAccount(Object param) {
		drillDimemsion(SysDimensionEnum.Account.getNumber());
	}

	/**
	 * Each user-defined slot handler reads the value that getDrillDimensionSubMenuItems stored
	 * under its slot key, such as "drillDimensionProject". If that method has not filled the slot,
	 * the value is null and drillUserDefinded does nothing.
	 */
	default void drillDimensionUserDefined0(Object param) {
		drillUserDefinded(getView().getPageCache().get("drillDimensionUserDefined0"));
	}

	default void drillDimensionUserDefined1(Object param) {
		drillUserDefinded(getView().getPageCache().get("drillDimensionUserDefined1"));
	}

	default void drillDimensionUserDefined2(Object param) {
		drillUserDefinded(getView().getPageCache().get("drillDimensionUserDefined2"));
	}

	default void drillDimensionUserDefined3(Object param) {
		drillUserDefinded(getView().getPageCache().get("drillDimensionUserDefined3"));
	}

	default void drillDimensionUserDefined4(Object param) {
		drillUserDefinded(getView().getPageCache().get("drillDimensionUserDefined4"));
	}

	default void drillDimensionUserDefined5(Object param) {
		drillUserDefinded(getView().getPageCache().get("drillDimensionUserDefined5"));
	}

	default void drillDimensionUserDefined6(Object param) {
		drillUserDefinded(getView().getPageCache().get("drillDimensionUserDefined6"));
	}

	default void drillDimensionUserDefined7(Object param) {
		drillUserDefinded(getView().getPageCache().get("drillDimensionUserDefined7"));
	}

	default void drillDimensionUserDefined8(Object param) {
		drillUserDefinded(getView().getPageCache().get("drillDimensionUserDefined8"));
	}

	default void drillDimensionUserDefined9(Object param) {
		drillUserDefinded(getView().getPageCache().get("drillDimensionUserDefined9"));
	}


	/**
	 * Expects param to be a map whose "cell" entry holds integer "groupNodeType" and "r" values.
	 * Type 1 expands row r, type 2 collapses it, and any other type does nothing after the scheme
	 * refresh.
	 */
	default void groupNodeChange(Object param) {
		if (!(param instanceof Map)) {
			return;
		}
		Map<String,Integer> cellMap = (Map) ((Map) param).get("cell");
		if (cellMap != null) {
			int groupNodeType = cellMap.get("groupNodeType");
			int r = cellMap.get("r");
			try {
				// The scheme is refreshed before either command is built, and a false
				// canRefreshCellData aborts without touching the sheet.
				DiffAnalyzeScheme scheme = refreshMetas(getSchemeConfig());
				if(!canRefreshCellData(scheme)){
					return;
				}
				if(groupNodeType == 1){
					// Expanding always uses the direct-subordinates-excluding range and is given
					// the freshly refreshed scheme.
					new ExpandChildCommand(r, RangeEnum.DIRECTSUB_EXCLUDE.getIndex(), getSpreadManager(),scheme).execute(this);
				}else if(groupNodeType == 2){
					new CollapseChildCommand(r, getSpreadManager(), this.getspreadContainer()).execute(this);
				}
			} catch (KDBizException e) {
				log.error(e);
				getView().showErrorNotification(e.getMessage());
			}

		}
	}

	default void drillDown(Object param) {
		drillColDimension(true);
	}

	default void drillUp(Object param) {
		drillColDimension(false);
	}

	/**
	 * Removes the first "drillDimension" prefix to recover the dimension number, for example
	 * "drillDimensionProject" becomes "Project".
	 */
	default void drillUserDefinded(String subMenuKey) {
		if (subMenuKey != null) {
			String dimNumber = subMenuKey.replaceFirst("drillDimension", "");
			drillDimemsion(dimNumber);
		}
	}

	/*
	 * 列维钻取和上卷
	 */
	default void drillColDimension(boolean isDrillDown) {
		// Acts only when the selection is a column-dimension cell, and takes the member at the
		// selection's start row and column.
		SpreadSelector selector = getSpreadSelector();
		if (isClickColDimCell(selector)) {
			DiffCellDimMember cellDimMember = getCellDimMember(selector.getStartRow(), selector.getStartCol());
			if (cellDimMember != null) {
				// Drilling down from a leaf member is refused with a message, while drilling up is
				// still allowed from a leaf.
				if (isDrillDown && cellDimMember.isIsleaf()) {
					getView().showMessage(ResManager.loadKDString("该成员已是最明细节点。", "DiffAnalyzePlugin_13", "epm-eb-formplugin"));
					return;
				}
				DiffAnalyzeScheme scheme = refreshMetas(getSchemeConfig());
				if(!canRefreshCellData(scheme)){
					return;
				}
				IDiffAnalyzeSpreadManager spreadManager = getSpreadManager();
				// Drill-down passes the DIRECTSUB_EXCLUDE range index, and drill-up passes -1
				// together with setDrillDown(false).
				int range = isDrillDown ? RangeEnum.DIRECTSUB_EXCLUDE.getIndex() : -1;
				DrillColDimCommand cmd = new DrillColDimCommand(cellDimMember.getDimNumber(), cellDimMember.getMemNumber(), range, getSpreadManager());
				cmd.setDrillDown(isDrillDown);
				cmd.setModelCacheHelper(getModelCacheHelper()).setMemberPerm(getMemberPerm())
						.setSpreadContainer(getspreadContainer()).execute(this);
			}
		}
	}

	/*
	 * 行维钻取
	 */
	default void drillDimemsion(String dimNumber) {
		// Drills the selected row into dimNumber. It always reads the row header at column 0,
		// whichever column was clicked.
		SpreadSelector selector = getSpreadSelector();
		if (selector == null || dimNumber == null) {
			return;
		}
		int row = selector.getStartRow();
		DiffCellDimMember cellDimMember = getCellDimMember(row, 0);
		if (cellDimMember == null) {
			return;
		}
		String memNumber = null;
		// It prefers the member of dimNumber already on the row. This is either the clicked header
		// itself or the first ancestor reached by walking getUpperDimParent that has that
		// dimension.
		if (dimNumber.equals(cellDimMember.getDimNumber())) {
			memNumber = cellDimMember.getMemNumber();
		} else {
			while (memNumber == null && cellDimMember.getUpperDimParent() != null) {
				cellDimMember = cellDimMember.getUpperDimParent();
				if (dimNumber.equals(cellDimMember.getDimNumber())) {
					memNumber = cellDimMember.getMemNumber();
				}
			}
		}
		// When the row path does not contain the dimension, the member comes from the page filter
		// field that getF7KeyDimMap maps to this dimension number.
		if (memNumber == null) {
			DynamicObject dynamicObject = (DynamicObject) getView().getModel().getValue(getF7KeyDimMap().get(dimNumber));
			memNumber = dynamicObject.getString("number");
		}
		DiffAnalyzeScheme scheme = refreshMetas(getSchemeConfig());
		if(!canRefreshCellData(scheme)){
			return;
		}
		IDiffAnalyzeSpreadManager spreadManager = getSpreadManager();
		// The refreshed scheme is set on the spread manager before the collapse and drill commands
		// read it.
		spreadManager.setDiffAnalyzeScheme(scheme);
		// The selected row is collapsed first. collapseChild ignores its argument and acts only
		// when the current selection is a row-dimension cell.
		this.collapseChild(null);
		try {
			new DrillRowDimCommand(row, dimNumber, memNumber, RangeEnum.DIRECTSUB_EXCLUDE.getIndex(), getSpreadManager(), scheme).execute(this);
		} catch (KDBizException e) {
			log.error(e);
			getView().showErrorNotification(e.getMessage());
		}
	}

	default void expandChild(Object param) {
		SpreadSelector selector = getSpreadSelector();
		// Only row-dimension cells can expand. A missing member or a leaf member has nothing to
		// expand and returns before the scheme refresh.
		if (isClickRowDimCell(selector)) {
			DiffCellDimMember cellDimMember = getCellDimMember(selector.getStartRow(), selector.getStartCol());
			if (cellDimMember == null || cellDimMember.isIsleaf()) {
				return;
			}
			try {
				DiffAnalyzeScheme scheme = refreshMetas(getSchemeConfig());
				if(!canRefreshCellData(scheme)){
					return;
				}
				new ExpandChildCommand(selector.getStartRow(), RangeEnum.DIRECTSUB_EXCLUDE.getIndex(), getSpreadManager(),scheme).execute(this);
			} catch (KDBizException e) {
				log.error(e);
				getView().showErrorNotification(e.getMessage());
			}
		}
	}

	default void collapseChild(Object param) {
		SpreadSelector selector = getSpreadSelector();
		// Collapsing needs no scheme refresh, unlike expand and drill, and command failures are
		// reported as notifications.
		if (selector != null) {
			if ( isClickRowDimCell(selector)) {
				try {
					new CollapseChildCommand(selector.getStartRow(), getSpreadManager(), this.getspreadContainer()).execute(this);
				} catch (KDBizException e) {
					log.error(e);
					getView().showErrorNotification(e.getMessage());
				}
			}
		}
	}

	/*
	 * 获取给定行列的维度成员
	 */
	default DiffCellDimMember getCellDimMember(int row, int col) {
		// Column 0 is checked first, so it maps to the row header list indexed by row. Otherwise
		// row 0 maps to the column header list indexed by col. For example, (3,0) returns row
		// member 3, (0,2) returns column member 2, and (0,0) returns row member 0. Any other cell
		// or an out-of-range index gives null.
		IDiffAnalyzeSpreadManager spreadManager = getSpreadManager();
		if (col == 0) {
			if (spreadManager.getRowCellDimMembers() != null && row < spreadManager.getRowCellDimMembers().size()) {
				return spreadManager.getRowCellDimMembers().get(row);
			}
		} else if (row == 0) {
			if (spreadManager.getColCellDimMembers() != null && col < spreadManager.getColCellDimMembers().size()) {
				return spreadManager.getColCellDimMembers().get(col);
			}
		}
		return null;
	}

	default void setContextMenus(){
		SpreadContainer spreadContainer = getspreadContainer();
		// getDrillDimensionMenuItem(true) deletes any earlier drill-dimension menu and returns a
		// new key, so the menu is registered fresh with its current sub-items.
		spreadContainer.addContextMenuItems(
				this.getDrillDimensionMenuItem(true),
				ResManager.loadKDString("钻取维度", "DiffAnalyzePlugin_11", "epm-eb-formplugin"),
				this.getDrillDimensionSubMenuItems(),
				new ContextMenuWorkArea().setViewport(true));
		// Only the drill-down entry is added here; the drill-up entry is added by handleCellClick
		// once the columns have been drilled.
		spreadContainer.addContextMenuItems("drillDown",ResManager.loadKDString("钻取下级", "DiffAnalyzePlugin_12", "epm-eb-formplugin"),new ContextMenuWorkArea().setViewport(true));

		// Hides the built-in structural, clipboard, sort and comment entries, leaving no items
		// explicitly shown.
		spreadContainer.hideContextMenuItems(
				Lists.newArrayList(
						ContextMenuItemsEnum.INSERTROWMANY,
						ContextMenuItemsEnum.INSERTCOLUMNMANY,
						ContextMenuItemsEnum.INSERTROWS,
						ContextMenuItemsEnum.HIDEROWS,
						ContextMenuItemsEnum.UNHIDEROWS,
						ContextMenuItemsEnum.INSERTCOLUMNS,
						ContextMenuItemsEnum.DELETEROWS,
						ContextMenuItemsEnum.DELETECOLUMNS,
						ContextMenuItemsEnum.CLEARCONTENTS,
						ContextMenuItemsEnum.CUT,
						ContextMenuItemsEnum.COPY,
						ContextMenuItemsEnum.PASTE,
						ContextMenuItemsEnum.PASTEOPTIONS,
						ContextMenuItemsEnum.PASTEALL,
						ContextMenuItemsEnum.PASTEFORMULA,
						ContextMenuItemsEnum.PASTEVALUES,
						ContextMenuItemsEnum.PASTEFORMATTING,
						ContextMenuItemsEnum.PASTEVALUESFORMATTING,
						ContextMenuItemsEnum.PASTEFORMULAFORMATTING,
						ContextMenuItemsEnum.SORT,
						ContextMenuItemsEnum.INSERTCOMMENT,
						ContextMenuItemsEnum.RICHTEXT,
						ContextMenuItemsEnum.SLICERSORTASCEND,
						ContextMenuItemsEnum.SLICERSORTDESCEND),
				Lists.newArrayList());
	
		// Locks the listed toolbar items and passes an empty second list.
		this.getspreadContainer().lockToolbarItems(Lists.newArrayList(
				ToolBarItemsEnum.SWITCHVIEW,
				ToolBarItemsEnum.LOCKCELLS,
				ToolBarItemsEnum.SETTING,
				ToolBarItemsEnum.UPLOADFILE,
				ToolBarItemsEnum.INSERTROWANDCOL
				), new ArrayList<>());
	}

	default List<Map<String, Object>> getDrillDimensionSubMenuItems() {
		// Keeps the same dimensions as getDrillDimensionList: Entity, AuditTrail, ChangeType,
		// Account, and every non-preset dimension.
		List<Map<String, Object>> subMenus = new LinkedList<>();
		int userDimIndex = 0;
		for (Dimension dimension : getAllDimension()) {
			if (!SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber())
					&& !SysDimensionEnum.AuditTrail.getNumber().equals(dimension.getNumber())
					&& !SysDimensionEnum.ChangeType.getNumber().equals(dimension.getNumber())
					&& !SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())
					&& dimension.isPreset()
			) {
				continue;
			}
			Map<String, Object> drillDimension = new HashMap<>();
			// Preset dimensions use "drillDimension" plus their number as the sub-menu name.
			// Non-preset dimensions get numbered slot names instead, and both directions of each
			// slot mapping are cached. For example, with user dimensions A then B, slot 0 maps to
			// "drillDimensionA" and back, and slot 1 maps to B. Numbering restarts at 0 on every
			// call and follows the order of getAllDimension.
			if (dimension.isPreset()) {
				drillDimension.put("name", "drillDimension" + dimension.getNumber());
			} else {
				drillDimension.put("name", "drillDimensionUserDefined" + userDimIndex);
				getView().getPageCache().put("drillDimensionUserDefined" + userDimIndex, "drillDimension" + dimension.getNumber());
				getView().getPageCache().put("drillDimension" + dimension.getNumber(), "drillDimensionUserDefined" + userDimIndex);
				userDimIndex++;
			}
			drillDimension.put("text", dimension.getName());
			subMenus.add(drillDimension);
		}
		return subMenus;
	}

	default String getDrillDimensionMenuItem(boolean reCreate) {
		// The cached key defaults to "drillDimension" before any key has been generated.
		String drillDimensionMenuItem = this.getView().getPageCache().get("DrillDimensionMenuItem");
		 if (drillDimensionMenuItem == null) {
		 	drillDimensionMenuItem = "drillDimension";
		 }
		// With reCreate, the menu under the old key is deleted and a key suffixed with the current
		// millisecond time is cached, so later lookups use the new name. Each cell click creates a
		// new key, so the menu must be re-added under it before it can show.
		if (reCreate) {
			getspreadContainer().deleteContextMenuItems(drillDimensionMenuItem);
			drillDimensionMenuItem = "drillDimension" + System.currentTimeMillis();
			getView().getPageCache().put("DrillDimensionMenuItem", drillDimensionMenuItem);
		}
		return drillDimensionMenuItem;
	}

	default List<Dimension> getDrillDimensionList() {
		// Lists the dimensions a row can be drilled into, in the order of getAllDimension.
		return getAllDimension().stream().filter(e->SysDimensionEnum.Entity.getNumber().equals(e.getNumber())
				|| SysDimensionEnum.AuditTrail.getNumber().equals(e.getNumber())
				|| SysDimensionEnum.ChangeType.getNumber().equals(e.getNumber())
				|| SysDimensionEnum.Account.getNumber().equals(e.getNumber())
				|| !e.isPreset()
		).collect(Collectors.toList());
	}

	/**
	 * Recomputes menu visibility for the clicked cell. Entries are collected into hide and show
	 * lists, and top-level menus are re-added only for the entries that will be shown.
	 */
	default void handleCellClick(SpreadSelector selector) {
		if (selector == null) {
			return;
		}
		SpreadContainer spreadContainer = this.getspreadContainer();

		List<MenuItem> hideItems = new ArrayList<>(16);
		List<MenuItem> showItems = new ArrayList<>(16);

		String menuName_drillDim = this.getDrillDimensionMenuItem(true);

		boolean display_drillDim = false;
		boolean display_drillDown = false;
		boolean display_drillUp = false;

		// On a row-dimension cell, column drill entries are always hidden. Each drillable
		// dimension's sub-item is then decided by the rules below.
		if (this.isClickRowDimCell(selector)) {
			addToMenuItems(hideItems, "drillDown", null);
			addToMenuItems(hideItems, "drillUp", null);
			Set<String> visiblePageDims = this.getVisibleF7Keys();
			Map<String, String> f7KeyDimMap = this.getF7KeyDimMap();
			Set<String> schemeDims = this.getSchemeDims();
			String f7Key = null;
			String childDim = null;

			DiffCellDimMember cellDimMember = this.getCellDimMember(selector.getStartRow(), selector.getStartCol());
			// If the next row's parent has the same dimension and member as the clicked one, that
			// row is already expanded. Its dimension becomes childDim and is offered no further.
			DiffCellDimMember nextCellDimMember = this.getCellDimMember(selector.getStartRow() + 1, selector.getStartCol());
			if (nextCellDimMember != null && nextCellDimMember.getParent() != null && nextCellDimMember.getParent().getDimNumber().equals(cellDimMember.getDimNumber()) && nextCellDimMember.getParent().getMemNumber().equals(cellDimMember.getMemNumber())) {
				childDim = nextCellDimMember.getDimNumber();
			}
			if (cellDimMember != null) {
				// Maps each dimension on the row's path to its member. putIfAbsent keeps the
				// member nearest the clicked cell when a dimension appears more than once up the
				// chain.
				Map<String, DiffCellDimMember> rowCellDimMap = new HashMap<>();
				final String dimNumber = cellDimMember.getDimNumber();
				rowCellDimMap.put(cellDimMember.getDimNumber(), cellDimMember);
				while (cellDimMember.getUpperDimParent() != null) {
					cellDimMember = cellDimMember.getUpperDimParent();
					rowCellDimMap.putIfAbsent(cellDimMember.getDimNumber(), cellDimMember);
				}
				
				String currentColDim = null;
				IDiffAnalyzeSpreadManager spreadManager = getSpreadManager();
				if(spreadManager!=null &&spreadManager.getColDimension()!=null) {
					currentColDim = spreadManager.getColDimension().getNumber();
				}
				
				for (Dimension dimension : this.getDrillDimensionList()) {
					// Sub-items are hidden for the current column dimension, the expanded child
					// dimension, and leaf members on the row path. They are shown for non-leaf
					// members on the row path.
					if(currentColDim != null && currentColDim.equals(dimension.getNumber())) {
						addToMenuItems(hideItems, menuName_drillDim, getDrillDimensionSubMenuItem(dimension));
					} else if (childDim != null && childDim.equals(dimension.getNumber())) {
						addToMenuItems(hideItems, menuName_drillDim, getDrillDimensionSubMenuItem(dimension));
					} else if (rowCellDimMap.containsKey(dimension.getNumber())) {
						if (rowCellDimMap.get(dimension.getNumber()).isIsleaf()) {
							addToMenuItems(hideItems, menuName_drillDim, getDrillDimensionSubMenuItem(dimension));
						} else {
							addToMenuItems(showItems, menuName_drillDim, getDrillDimensionSubMenuItem(dimension));
							display_drillDim = true;
						}
					} else {
						// A dimension not on the row path is hidden if its page filter is not
						// visible, if the visible keys are absent, if it is already a scheme
						// dimension, or if it is the clicked cell's dimension. Otherwise it is
						// shown only when the selected filter member exists and is not a leaf.
						f7Key = f7KeyDimMap.get(dimension.getNumber());
						if (visiblePageDims == null || !visiblePageDims.contains(f7Key) || (schemeDims!=null&&schemeDims.contains(dimension.getNumber()))) {
							addToMenuItems(hideItems, menuName_drillDim, getDrillDimensionSubMenuItem(dimension));
						} else {
							DynamicObject dynamicObject = (DynamicObject) getView().getModel().getValue(f7Key);
							
							if(dimension.getNumber().equals(dimNumber)) {
								addToMenuItems(hideItems, menuName_drillDim, getDrillDimensionSubMenuItem(dimension));
							}else if(dynamicObject != null && !dynamicObject.getBoolean("isleaf")) {
								addToMenuItems(showItems, menuName_drillDim, getDrillDimensionSubMenuItem(dimension));
								display_drillDim = true;
							}else {
								addToMenuItems(hideItems, menuName_drillDim, getDrillDimensionSubMenuItem(dimension));
							}
						}
					}
				}
			}
		} else if (isClickColDimCell(selector)) {
			// On a column-dimension cell, drill-down follows the member's leaf flag, drill-up
			// follows isColDrilled, and the whole drill-dimension menu is hidden.
			DiffCellDimMember cellDimMember = this.getCellDimMember(selector.getStartRow(), selector.getStartCol());
			if(cellDimMember==null)return;
			
			if (cellDimMember.isIsleaf()) {
				addToMenuItems(hideItems, "drillDown", null);
			} else {
				addToMenuItems(showItems, "drillDown", null);
				display_drillDown = true;
			}
			if (!this.isColDrilled()) {
				addToMenuItems(hideItems, "drillUp", null);
			} else {
				addToMenuItems(showItems, "drillUp", null);
				display_drillUp = true;
			}

			addToMenuItems(hideItems, menuName_drillDim, null);
		} else {
			// Any other cell hides drill-down and drill-dimension and shows the cell's dimension
			// information on the status bar.
			addToMenuItems(hideItems, "drillDown", null);
			addToMenuItems(hideItems, menuName_drillDim, null);
			this.displayDimInfoOnStatusBar(selector);
		}

		if (hideItems.size() > 0 || showItems.size() > 0) {
			// The drill-dimension menu is re-added under the key generated at the start only if at
			// least one sub-item qualified, because that key's menu has just been deleted.
			if (display_drillDim) {
				spreadContainer.addContextMenuItems(
						menuName_drillDim,
						ResManager.loadKDString("钻取维度", "DiffAnalyzePlugin_11", "epm-eb-formplugin"),
						this.getDrillDimensionSubMenuItems(),
						new ContextMenuWorkArea().setViewport(true));
			}
			if (display_drillDown) {
				spreadContainer.addContextMenuItems("drillDown", ResManager.loadKDString("钻取下级", "DiffAnalyzePlugin_12", "epm-eb-formplugin"), new ContextMenuWorkArea().setViewport(true));
			}
			if (display_drillUp) {
				spreadContainer.addContextMenuItems("drillUp", ResManager.loadKDString("返回上级", "DiffAnalyzePlugin_37", "epm-eb-formplugin"), new ContextMenuWorkArea().setViewport(true));
			}
			spreadContainer.hideShowContextMenuItems(hideItems, showItems);
		}
	}

	@Override
	default void updateDrillDownLevel(boolean increaseLevel) {
		// drillDownLevel counts column drill steps. An absent or empty value becomes 1 whatever
		// the direction; otherwise it moves by one, so "2" with false becomes "1". isColDrilled
		// treats any value above 0 as drilled.
		String drillDownLevel = getCache("drillDownLevel");
		if (StringUtils.isNotEmpty(drillDownLevel)) {
			int level = Integer.parseInt(drillDownLevel);
			setCache("drillDownLevel", String.valueOf(increaseLevel ? level + 1 : level - 1));
		} else {
			setCache("drillDownLevel", String.valueOf(1));
		}
	}

	default Set<String> getVisibleF7Keys() {
		// Holds a JSON array of visible filter field keys. Null is returned when nothing is
		// cached, and handleCellClick then hides every dimension not on the row path.
		String key = getView().getPageCache().get("VISIBLE_F7KEYS");
		if (StringUtils.isNotEmpty(key)) {
			return SerializationUtils.fromJsonString(key, Set.class);
		}
		return null;
	}

	default String getDrillDimensionSubMenuItem(Dimension dimension) {
		if (dimension != null) {
			// A preset name is computed directly. A user-defined name is the cached slot name,
			// which is null until getDrillDimensionSubMenuItems has assigned that dimension's
			// slot.
			if (dimension.isPreset()) {
				return "drillDimension" + dimension.getNumber();
			} else {
				return getView().getPageCache().get("drillDimension" + dimension.getNumber());
			}
		}
		return null;
	}

	default boolean isColDrilled() {
		String drillDownLevel = getView().getPageCache().get("drillDownLevel");
		return drillDownLevel != null && Integer.parseInt(drillDownLevel) > 0;
	}

	default void resetColDrilled() {
		// Removing the counter makes isColDrilled false, and the next updateDrillDownLevel call
		// starts again at 1.
		getView().getPageCache().remove("drillDownLevel");
	}

	/**
	 * Merges entries by top-level name. Two calls with the same menu name and sub-names X and Y
	 * give one MenuItem with sub-items X and Y. A null sub-name only ensures the top-level entry
	 * exists, and a null list or menu name is ignored.
	 */
	default void addToMenuItems(List<MenuItem> menuItems, String menuName, String subMenuName) {
		if (menuItems == null || menuName == null) {
			return;
		}
		MenuItem _menuItem = null;
		for(MenuItem m:menuItems){
			if(menuName.equals(m.getName())){
				_menuItem = m;
				break;
			}
		}
		if(_menuItem==null){
			_menuItem = new MenuItem(menuName);
			menuItems.add(_menuItem);
		}
		if(_menuItem!=null && subMenuName!=null){
			_menuItem.addSubMenuItem(new MenuItem(subMenuName));
		}
	}


}

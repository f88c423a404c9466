package kd.epm.eb.formplugin.report.reportview;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.formplugin.template.templateview.FixTemplateProcessHelper;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.fix.FixSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.utils.AttachmentHelper;
import kd.epm.eb.spread.utils.DimPropertyHelper;

public class FixReportProcess extends AbstractReportPlugin implements BeforeF7SelectListener, ITemplateModelSupport {


	private Log logger= LogFactory.getLog(FixReportProcess.class);

	/**
	 * Gathers, per dimension, the members visible in viewArea across all areas, then fills in
	 * dimensions not in view. Returns null when there is no spread manager or area list, nothing
	 * was gathered, or any dimension is empty.
	 */
	public Map<String, Set<CellDimMember>> getAllDimensionMembers(OlapQuerySync.ViewArea viewArea) {

		FixSpreadManager fixSpreadManager = (FixSpreadManager) this.getSpreadManager();
		List<MultiAreaManager> multiAreaManagers = null;
		if (fixSpreadManager != null && (multiAreaManagers = fixSpreadManager.getMultiAreaManager()) != null){//区域匹配
			Map<String, Set<CellDimMember>> membersWithinView = new HashMap<>(16);

			for(MultiAreaManager multiAreaManager:multiAreaManagers){

				String areaIndex = multiAreaManager.getAreaIndex();
				List<String> row_dimnums = multiAreaManager.getRowpartitionDims();
				List<String> col_dimnums = multiAreaManager.getColpartitionDims();

				List<Set<CellDimMember>> rowdimMems = new ArrayList<>(16);
				List<Set<CellDimMember>> coldimMems = new ArrayList<>(16);
				row_dimnums.forEach(e -> rowdimMems.add(new HashSet<>(16)));
				col_dimnums.forEach(e -> coldimMems.add(new HashSet<>(16)));

				boolean hasRowMembers = false;

				MultiAreaManager.ValueArea valueAreaStart = multiAreaManager.getValueAreaStart();
				int row_start = valueAreaStart.getRow_start();
				int relatedRow = -1;

				for(int row = viewArea.getStartrow(); row <= viewArea.getEndrow(); row ++){
					// Already refreshed rows are skipped, but only while a view is attached.
					if(getView() != null && getRefreshedRows().contains(row))//跳过已刷新行
						continue;

					// Rows above the value area start give a negative offset and are ignored.
					if( (relatedRow = row - row_start) >=0){

						List<CellDimMember> row_dimMembers = multiAreaManager.getRowpartitionDimMems().get(relatedRow);
						if(row_dimMembers==null||row_dimMembers.size()==0)
							continue;

						// Rows without a member for every row dim cannot form a query and are
						// skipped.
						Boolean isFullDim = DimPropertyHelper.isFullDimCells(row_dimnums, row_dimMembers, multiAreaManager.getDimPropertys());
						if(!isFullDim)
							continue;

						//行字典
						int rowDimPos = 0;
						// rowDimPos counts only non-null, non-property cells, so property columns
						// don't shift later dimensions. For dims [A,B] and cells [a, propertyOfA,
						// b], this gives rowdimMems[0]={a} and rowdimMems[1]={b}. This relies on
						// non-property cells following row_dimnums order.
						for(int i=0;i<row_dimMembers.size();i++){
							if(row_dimMembers.get(i) == null||row_dimMembers.get(i).isProperty() )//过滤属性成员
								continue;

							rowdimMems.get(rowDimPos).add(row_dimMembers.get(i));
							rowDimPos ++;
						}

						hasRowMembers = true;
					}
				}

				// Column members and page dims are added only when some visible row qualified.
				// Column members are taken from every column, not just those in viewArea.
				if(hasRowMembers){
					//行维度成员汇总
					for(int i=0;i<row_dimnums.size();i++){
						Set<CellDimMember> members = membersWithinView.get(row_dimnums.get(i));
						if(members == null){
							members = new HashSet<>(16);
							membersWithinView.put(row_dimnums.get(i), members);
						}
						members.addAll(rowdimMems.get(i));
					}

					//列维度成员汇总
					Map<String, Integer> dimPosMap = DimPropertyHelper.getDimPosMap(col_dimnums, multiAreaManager.getDimPropertys());
					for(int i=0;i<col_dimnums.size();i++){
						Set<CellDimMember> members = membersWithinView.get(col_dimnums.get(i));
						if(members == null){
							members = new HashSet<>(16);
							membersWithinView.put(col_dimnums.get(i), members);
						}
						// Position of this dimension inside each column member list, where
						// property cells also take a slot.
						int colDimPos = dimPosMap.get(col_dimnums.get(i));

						for(List<CellDimMember> m : multiAreaManager.getColpartitionDimMems()){
							if(m==null || m.get(colDimPos)==null) continue;
							if(m.get(colDimPos).isProperty() )//过滤属性成员
								continue;

							members.add(m.get(colDimPos));
						}
					}

					Map<String, PageViewDimMember> areaPageViewDims = multiAreaManager.getAreaPageViewDims();
					for(Map.Entry<String, PageViewDimMember> entry:areaPageViewDims.entrySet()){
						Set<CellDimMember> members = membersWithinView.get(entry.getKey());
						if(members == null){
							members = new HashSet<>(16);
							membersWithinView.put(entry.getKey(), members);
						}
						// Page-view members carry this area's index as their partition.
						members.add(new CellDimMember(entry.getValue().isIsleaf(), entry.getValue().getNumber(),multiAreaManager.getAreaIndex()));
					}
				}

				//设置cellDimMember  partition
				for (Set<CellDimMember> cellDimMembers : membersWithinView.values()) {
					cellDimMembers.forEach(e->{
						if (e.getPartition()==null) {
							e.setPartition(areaIndex);
						}
					});
				}
			}

			// Returns null when nothing was gathered or any dimension ended up with no members, so
			// callers get either a full map or nothing.
			if(membersWithinView.isEmpty())
				return null;

			for(Map.Entry<String, Set<CellDimMember>> entry : membersWithinView.entrySet()){
				if(entry.getValue() == null || entry.getValue().isEmpty())
					return null;
			}

			Map<String, Set<CellDimMember>> alldimensionWithMembers = new HashMap<>(16);
			for(Map.Entry<String, Set<CellDimMember>> entry : membersWithinView.entrySet()){
				alldimensionWithMembers.put(entry.getKey(), entry.getValue());
			}
			logger.info("spreadManager allDimWithMems: "+SerializationUtils.toJsonString(fixSpreadManager.getAlldimensionWithMembers()));

			//补充视图中未出现的维度成员
			Map<String, Set<String>> alldimensionWithMembers_str = (Map<String,Set<String>>)ObjectSerialUtil.deSerializedBytes(ObjectSerialUtil.toByteSerialized(fixSpreadManager.getAlldimensionWithMembers()));
			for(Map.Entry<String, Set<String>> entry : alldimensionWithMembers_str.entrySet()){
				// computeIfAbsent keeps the members found in the view. Only dimensions absent from
				// the view take the spread manager's full member list. A null set from
				// toSetCellDimMember adds no entry.
				alldimensionWithMembers.computeIfAbsent(entry.getKey(), f -> toSetCellDimMember(entry.getValue()));
			}

			logger.info("alldimensionWithMembers: "+SerializationUtils.toJsonString(alldimensionWithMembers));
			return alldimensionWithMembers;
		}

		return null;
	}

	/**
	 * Returns null for null input, which computeIfAbsent treats as "add nothing".
	 */
	private Set<CellDimMember> toSetCellDimMember(Set<String> origin){
		if(origin!=null){
			Set<CellDimMember> target = new HashSet<>(origin.size());
			origin.forEach(e -> target.add(new CellDimMember(e)));
			return target;
		}
		return null;
	}

	//当前cell对应的全部行列维度成员 【维度键值对】
	public Map<String, String> getMemberMapByCell(String range){

		Map<String, String> allDimMap = new LinkedHashMap<>(16);

		int col = this.getSpreadSelector().getStartCol();
		int row = this.getSpreadSelector().getStartRow();
		AreaInfo areaInfo = this.getSpreadManager().getAreaInfoByRowCol(row, col);

		if(areaInfo == null || areaInfo.getRelativerow() < 0 || areaInfo.getRelativecol() < 0)
			return allDimMap;

		Map<String, CellDimMember> dimMemberMap = new LinkedHashMap<>();
		Map<String, CellDimMember> rowMems = areaInfo.getMultiAreaManager().getRowpartitionDimMemsByRow(areaInfo.getRelativerow());

		if(rowMems != null){
			dimMemberMap.putAll(rowMems);
		}

		Map<String, CellDimMember> colMems = areaInfo.getMultiAreaManager().getColpartitionDimMemsByCol(areaInfo.getRelativecol());

		// Column members are put after row members, so they win if both carry the same dimension.
		if(colMems != null){
			dimMemberMap.putAll(colMems);
		}

		// A single null row or column member makes the cell unresolvable, so the empty map is
		// returned.
		for (Map.Entry<String, CellDimMember> entry : dimMemberMap.entrySet()) {
			if (entry.getValue()==null) {
				return allDimMap;
			}
		}

		Map<String, PageViewDimMember> pageViewDimMemberMap = areaInfo.getMultiAreaManager().getAreaPageViewDims();

		if(pageViewDimMemberMap != null){
			for(Map.Entry<String, PageViewDimMember> entry : pageViewDimMemberMap.entrySet()){
				dimMemberMap.put(entry.getKey(), new CellDimMember(entry.getValue().isIsleaf(), entry.getValue().getNumber()));
			}
		}

		// Every template row/col dimension must have a member here. Otherwise the empty map is
		// returned.
		if(dimMemberMap.size() != getTemplateModel().getRowcolDims().size() ){
			return allDimMap;
		}

		Map<String, String> rowColDimMap = dimMemberMap.entrySet().stream().collect(Collectors.toMap(key -> key.getKey(), value -> value.getValue().getDimMemberNumber()));

		//其余维度取首成员
		Map<String, Set<String>> allDimMems = areaInfo.getMultiAreaManager().getEbSpreadManager().getAlldimensionWithMembers();

		for(Map.Entry<String, Set<String>> dimMem : allDimMems.entrySet()){
			String curDim = dimMem.getKey();
			if(rowColDimMap.containsKey(curDim)){
				allDimMap.put(dimMem.getKey(), rowColDimMap.get(curDim));//维度 : 成员
			} else {
				String curMem = "";
				if(dimMem.getValue() != null && dimMem.getValue().size() > 0){
					// A dimension outside rows and columns takes whatever its set yields first. It
					// gets an empty string if the set is null or empty.
					curMem = dimMem.getValue().iterator().next();//取首成员
				}

				allDimMap.put(dimMem.getKey(), curMem);//维度 : 成员
			}
		}

		//dataset sort
		Long datasetId = getTemplateModel().getTemplateBaseInfo().getDatasetID();
		List<Dimension> dimensions = this.getModelCacheHelper().getDimensionList(datasetId);
		List<String> orderDims = dimensions.stream().map(dimsion -> dimsion.getNumber()).collect(Collectors.toList());
		// The final order follows the dataset's dimension list.
		Map<String, String> result = AttachmentHelper.sortDimByDataSet(allDimMap, orderDims);

		return result;
	}

	@Override
	public int refreCellTags(final String memberskeyStr, final String remark, final Boolean isShow){

		Map<String, Integer> dimindexs = this.getDimIndex();
		// Dimensions are sorted by position so the key string is parsed in the same order
		// getDimNumbers fills membersKey.
		dimindexs = AttachmentHelper.sortDimNumByPos(dimindexs);
		List<String> allDimNums = dimindexs.keySet().stream().collect(Collectors.toList());
		MembersKey selMembersKey = AttachmentHelper.getMembersKeyByStr(memberskeyStr, allDimNums);
		MembersKey membersKey = new MembersKey();

		List<String> attachementRanges = new ArrayList<>(16);
		Map<String, String> rangesRemarkMap = new HashMap<>(16);

		for(MultiAreaManager multiAreaManager:this.getSpreadManager().getMultiAreaManager()){

			multiAreaManager.getValueAreaStart();

			Point dataPoint = FixTemplateProcessHelper.getAbsolutePosPoint(multiAreaManager.getAreaRange().toString(), multiAreaManager.getStartpoint());

			List<String> row_dimnums= multiAreaManager.getRowpartitionDims();
			List<String> col_dimnums= multiAreaManager.getColpartitionDims();
			//扩行扩列属性行

			int rowHeadDimsCount = row_dimnums.size();
			int colHeadDimsCount = col_dimnums.size();

			if(multiAreaManager.getDimPropertys() != null){

				//行列属性count
				rowHeadDimsCount += DimPropertyHelper.getPropertyCount(multiAreaManager.getDimPropertys(), row_dimnums);
				colHeadDimsCount += DimPropertyHelper.getPropertyCount(multiAreaManager.getDimPropertys(), col_dimnums);
			}

			multiAreaManager.getData().getDataSheet();

			int relativecol , relativerow;
			for(int row=0; row<multiAreaManager.getRowpartitionDimMems().size();row++){

				//行浮动时，行号需加上列头占用的行数
				relativerow = multiAreaManager.getFloatonWhere()==1?row + colHeadDimsCount:row;
				List<CellDimMember> row_dimMembers = multiAreaManager.getRowpartitionDimMems().get(row);

				for(int col=0; col<multiAreaManager.getColpartitionDimMems().size();col++){

					List<CellDimMember> col_dimMembers = multiAreaManager.getColpartitionDimMems().get(col);//列字典成员列原始数据

					if(col_dimMembers == null || col_dimMembers.size() == 0)
						continue;
					else if(col_dimMembers.size()!=colHeadDimsCount)
						continue;

					membersKey = new MembersKey();
					String metricType = getDimNumbers(membersKey, dimindexs, row_dimnums, col_dimnums, row_dimMembers, col_dimMembers,multiAreaManager);
					// A null metric type means no members key could be built for this cell.
					if(metricType == null)
						continue;

					//列浮动时，列号需加上行头占用的列数
					relativecol = multiAreaManager.getFloatonWhere()==0?col + rowHeadDimsCount:col;
					if(selMembersKey.equals(membersKey)){
						// The absolute position is the offset inside the area plus the area's data
						// origin.
						String axis = ExcelUtils.xy2Pos(relativecol + dataPoint.x, relativerow + dataPoint.y);
						attachementRanges.add(axis);
						rangesRemarkMap.put(axis, remark);
					} 
				}
			}			
		}

		if(attachementRanges.size() > 0)
			AttachmentHelper.setTaskCellTagsByRange(attachementRanges, isShow, this.spreadContainer);

		if(rangesRemarkMap.size() > 0)
			AttachmentHelper.setCellCommonByRange(rangesRemarkMap, isShow, this.spreadContainer);

		return attachementRanges.size();
	}

	@Override
	public int resetCellTags(List<Map<String, String>> rangeList) {

		List<Map<String, Object>> commentList = new ArrayList<>(16);
		List<Map<String, Object>> cellTagList = new ArrayList<>(16);

		for(Map<String, String> rangeMap : rangeList){
			for(Map.Entry<String, String> entry : rangeMap.entrySet()){
				Map<String, Object> comment = AttachmentHelper.getComment(Integer.parseInt(entry.getKey()), Integer.parseInt(entry.getValue()), "", false);
				Map<String, Object> cellTag = AttachmentHelper.getCellTag(Integer.parseInt(entry.getKey()), Integer.parseInt(entry.getValue()), false, 1);

				commentList.add(comment);
				cellTagList.add(cellTag);
			}
		}

		if(cellTagList.size() > 0)
			AttachmentHelper.setTaskCellTagsByRange(cellTagList, this.spreadContainer);

		if(commentList.size() > 0)
			AttachmentHelper.setCellCommonByRange(commentList, this.spreadContainer);
		
		return cellTagList.size();
	}
	
	
	public List<String> getRowDimRelationMems(String dim){//当前行
		Map<String, String> dimMemberMap = getBeforeDimRowMemberMapByCell();
		return getDimRelationMems(dim, dimMemberMap);
	}
	
	public Map<String, String> getRowFloatMemberMapByCell(){
		Map<String, String> dimMap = getRowMemberMapByCell();
		List<String> floatDims = getRowFloatDimByCell();
		
		// Keeps only row dimensions that have a float cell in the selected row.
		dimMap = dimMap.entrySet().stream().filter(kv -> floatDims.contains(kv.getKey())).collect(Collectors.toMap(key->key.getKey(), value->value.getValue()));
		return dimMap;
	}

	/**
	 * Page and viewpoint members, plus the selected row's members up to the selected cell's
	 * dimension.
	 */
	public Map<String, String> getBeforeDimRowMemberMapByCell(){
		List<String> viewDims = getTemplateModel().getViewpointmembentry().stream()
				.map( pageEntry -> pageEntry.getDimension().getNumber())
				.collect(Collectors.toList());

		List<String> pageDims = getTemplateModel().getPagemembentry().stream()
				.map( pageEntry -> pageEntry.getDimension().getNumber())
				.collect(Collectors.toList());

		viewDims.addAll(pageDims);

		Map<String, String> dimMap = getSpreadManager().getPageViewDims().entrySet().stream()
				.filter(kvEntry -> viewDims.contains(kvEntry.getKey()))
				.collect(Collectors.toMap(key->key.getKey(), value->value.getValue().getNumber()));

		int col = this.getSpreadSelector().getStartCol();
		int row = this.getSpreadSelector().getStartRow();
		AreaInfo areaInfo = this.getSpreadManager().getAreaInfoByRowCol(row, col);

		if(areaInfo == null || areaInfo.getRelativerow() < 0 || areaInfo.getRelativecol() < 0)
			return dimMap;

		String dim = getDimByAreaInfo(areaInfo);
		MultiAreaManager multiAreaManager = areaInfo.getMultiAreaManager();
		Map<String, CellDimMember> rowMems = multiAreaManager.getRowpartitionDimMemsByRow(areaInfo.getRelativerow());

		// Only row dimensions before the selected cell's own dimension are added. If that
		// dimension is not among the row members, all of them are added.
		for(Map.Entry<String, CellDimMember> entry : rowMems.entrySet()){
			if(dim.equals(entry.getKey()))
				break;

			if(entry.getValue()!=null)
				dimMap.put(entry.getKey(), entry.getValue().getDimMemberNumber());
		}

		return dimMap;
	}


	
	public Map<String, String> getRowMemberMapByCell(){
		Map<String, String> dimMap = new LinkedHashMap<>(16);

		int col = this.getSpreadSelector().getStartCol();
		int row = this.getSpreadSelector().getStartRow();
		AreaInfo areaInfo = this.getSpreadManager().getAreaInfoByRowCol(row, col);

		if(areaInfo == null || areaInfo.getRelativerow() < 0 || areaInfo.getRelativecol() < 0)
			return dimMap;

		Map<String, CellDimMember> dimMemberMap = new LinkedHashMap<>();
		Map<String, CellDimMember> rowMems = areaInfo.getMultiAreaManager().getRowpartitionDimMemsByRow(areaInfo.getRelativerow());

		if(rowMems != null){
			dimMemberMap.putAll(rowMems);
		}
		
		// Collectors.toMap rejects null values, so null members become "". The result is a HashMap
		// and no longer keeps row order.
		dimMap = dimMemberMap.entrySet().stream().collect(Collectors.toMap(key->key.getKey(), value->value.getValue()==null?"":value.getValue().getDimMemberNumber()));
		return dimMap;
	}
	
	
	public List<String> getRowFloatDimByCell(){
		List<String> dimList = new ArrayList<>(16);
		Map<String, ECell> dimCellMap = getRowFloatDimCellByCell();
		if(dimCellMap == null || dimCellMap.size() == 0 )
			return dimList;
		dimList = dimCellMap.keySet().stream().collect(Collectors.toList());
		return dimList;
	}
	
	
	public Map<String, ECell> getRowFloatDimCellByCell(){
		
		int col = this.getSpreadSelector().getStartCol();
		int row = this.getSpreadSelector().getStartRow();
		
		return  getRowFloatDimCellByCell(row, col);
	}


	/**
	 * Maps each float cell in the area's data row to its dimension. A later cell with the same
	 * dimension replaces an earlier one.
	 */
	public Map<String, ECell> getRowFloatDimCellByCell(int row, int col){
		
		Map<String, ECell> dimCellMap = new LinkedHashMap<>(16);
		AreaInfo areaInfo = this.getSpreadManager().getAreaInfoByRowCol(row, col);

		if(areaInfo == null || areaInfo.getRelativerow() < 0 || areaInfo.getRelativecol() < 0)
			return dimCellMap;

		List<ECell> rowCells = areaInfo.getMultiAreaManager().getData().getDataSheet().getRow(areaInfo.getRelativerow());
		
		String dimNum = "";
		for(ECell rowCell : rowCells){
			if(rowCell != null && rowCell.isFloatCell()){
				dimNum = getDimByAreaInfo(areaInfo, rowCell.getRow(), rowCell.getCol());
				dimCellMap.put(dimNum, rowCell);
			} 
		}

		return dimCellMap;
	}
}

/*
 * Groups template cells into ordered mapping blocks for an RPA integration and opens Excel
 * attachments as POI workbooks. getFloatArea converts each multi-area's relative float offsets
 * into absolute "A1:B2"-style ranges. It keys those lists by area range and sorts each one by row
 * offset. saveMappingCell passes that map and a cell cache to getOrderData, which scans every cell
 * of each area, sorts cached CellMapping entries into "g_"/"f_" groups, and stores the JSON
 * through RpaIntegrationCellDao. getAreaInt and both in-area checks share the Integer[] layout
 * {startRow, startCol, endRow, endCol}. getWorkbookType and getWorkbook choose and build a
 * workbook from an attachment URL's extension.
 */
package kd.epm.eb.business.rpa;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.epm.eb.business.rpa.dao.RpaIntegrationCellDao;
import kd.epm.eb.business.rpa.model.CellAreaMapping;
import kd.epm.eb.business.rpa.model.CellMapping;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class CellMappingService {

	/**
	 * Classifies a cell against the pairs in list order, and the first match wins. It returns 1 on
	 * the first row of a float range, 2 elsewhere inside a float range, 3 inside the area bounds
	 * but in no float range, and 4 when nothing matches. Float ranges are tested before their
	 * area's bounds, so a float cell never gets 3. Example: with float {5,2,8,6}, cell (5,3) gives
	 * 1 and cell (6,3) gives 2.
	 */
	public static int isInFloatArea(int row, int col, List<Pair<Integer[], List<Integer[]>>> allAreaList) {
        for (Pair<Integer[], List<Integer[]>> pair : allAreaList) {
            Integer[] areaInt = pair.getKey();
            List<Integer[]> floatAreaInts = pair.getValue();
            for (Integer[] floatArea : floatAreaInts) {
                if (floatArea[0] <= row && floatArea[1] <= col && floatArea[2] >= row && floatArea[3] >= col) {
                    if (floatArea[0] == row) {
                        //浮动区域标题
                        return 1;
                    }
                    //浮动区域数据
                    return 2;
                }
            }
            if (areaInt[0] <= row && areaInt[1] <= col && areaInt[2] >= row && areaInt[3] >= col) {
                return 3;
            }
        }
        return 4;
    }

    /**
     * Managers and settings are paired by list index, so the settings list must be at least as
     * long as the manager list. An empty settings list gives an empty map. A manager with a blank
     * range is skipped. An area with no float infos maps to an empty list.
     */
    public static Map<String, List<String>> getFloatArea(IEbSpreadManager spreadManager, ITemplateModel templateModel) {
    	Map<String, List<String>> areaMap = new LinkedHashMap<>(16);
    	List<IMultiAreaSetting> areaSettings = templateModel.getAreaRanges();
		if (CollectionUtils.isEmpty(areaSettings)) {
			return areaMap;
		}
		List<MultiAreaManager> areaManagers = spreadManager.getMultiAreaManager();

		for (int i = 0; i < areaManagers.size(); i++) {
			MultiAreaManager areaManager = areaManagers.get(i);
			IMultiAreaSetting areaSetting = areaSettings.get(i);
			String areaRange = areaManager.getAreaRange().toString();
			if (StringUtils.isBlank(areaRange)) {
				continue;
			}

            Map<Integer, String> floatMap = new HashMap<>(16);
            List<Integer> floatIndexList = new ArrayList<>(16);

			// A range such as "A1:F20" is split into its start cell and its end cell.
			String[] areaArr = areaRange.split(":");
			areaSetting.getAreaRange();
			Point startPoint = ExcelUtils.pos2Point(areaArr[0]);
			Point endPoint = ExcelUtils.pos2Point(areaArr[1]);

			//浮动区域是相对区域+相对浮动偏移
			String[] dataStartPoint = areaManager.getStartpoint().split(":");
			// The start point is stored as "col:row" relative to the area's top-left corner.
			// Example: "2:3" in an area whose start has x=1 and y=4 gives data row 7 and data
			// column 3.
			int dataStartRow = Integer.parseInt(dataStartPoint[1]) + startPoint.y;
			int dataStartCol = Integer.parseInt(dataStartPoint[0]) + startPoint.x;
			// A positive row offset is reduced by the number of column partition dims, and a
			// positive column offset by the number of row partition dims. A zero offset keeps the
			// data start unchanged.
			int delRowSize = areaManager.getColpartitionDims().size();
			int delColSize = areaManager.getRowpartitionDims().size();

			if (CollectionUtils.isNotEmpty(areaSetting.getFloatInfos())) {
				for (MultiAreaSetting.FloatInfo floatInfo : areaSetting.getFloatInfos()) {
					
					int floatRowOffset = floatInfo.getRow_offset();
					int floatRowEnd = floatInfo.getRowEnd_offset();
					int floatColOffset = floatInfo.getCol_offset();
					
					// 数据区域从相对坐标变为绝对坐标
					int realRowStart = dataStartRow + (floatRowOffset > 0 ? floatRowOffset - delRowSize : 0);
					// The end row keeps the float's height. Example: data row 7, row_offset 4,
					// rowEnd_offset 6 and two column partition dims give start row 9 and end row
					// 11.
					int realRowEnd = realRowStart + (floatRowEnd - floatRowOffset);
					int realColStart = dataStartCol + (floatColOffset > 0 ? floatColOffset - delColSize : 0);

					// Every float range extends to the last column of its area.
					int realColEnd = endPoint.x;

					// 起始坐标与结束坐标
					String floatStartPos = ExcelUtils.xy2Pos(realColStart, realRowStart);
					String floatEndPos = ExcelUtils.xy2Pos(realColEnd, realRowEnd);

					// Entries are keyed by row offset. If two float infos share an offset, the
					// later range replaces the earlier one, but the index list holds the offset
					// twice, so the sorted result repeats the later range.
					floatMap.put(floatRowOffset, floatStartPos + ":" + floatEndPos);
					floatIndexList.add(floatRowOffset);

				}
			}

			// This empty list is immutable, so callers must not add to it.
			List<String> floatRangeList = Collections.emptyList();
            if (floatIndexList.size() > 0) {
                // 根据行偏移排序
                floatRangeList = sortAreaRangeList(floatIndexList, floatMap);
            }
			
			areaMap.put(areaRange, floatRangeList);
		}

		return areaMap;
    }

    /**
     * 根据区域起始行偏移进行排序
     */
    private static List<String> sortAreaRangeList(List<Integer> areaRangeList, Map<Integer, String> floatMap) {
        // The caller's index list is sorted in place. Each offset is then replaced by its range
        // string, which gives ranges in ascending row order.
        Collections.sort(areaRangeList);
        List<String> newList = new LinkedList<>();
        for (Integer integer : areaRangeList) {
            newList.add(floatMap.get(integer));
        }
        return newList;
    }


    /**
     * getOrderData returns either an empty map or a map with exactly "data" and "floatIndexMap".
     * hasMapping is therefore true only when the spread has area managers and the cache is
     * non-empty. Otherwise "{}" is saved.
     */
    public static void saveMappingCell(JSONObject dataCacheMap, Long sheetId, Long rpaIntegrationId,
                                       IEbSpreadManager spreadManager, Map<String, List<String>> areaMap) {

        Map<String, Object> mappingData = getOrderData(dataCacheMap, spreadManager, areaMap);
        boolean hasMapping = false;
        if (MapUtils.isNotEmpty(mappingData)) {
            hasMapping = true;
        }
        RpaIntegrationCellDao.getInstance().save(rpaIntegrationId, sheetId,
                JSONObject.toJSONString(mappingData), hasMapping);
    }


    /**
     * Scans each area row by row and looks up the cache key "row#col", skipping cells that are
     * absent. Ordinary cells go under "g_"+areaIndex and float cells under
     * "f_"+areaIndex+"_"+floatIndex. Each group keeps the cells in row-major order.
     */
    private static Map<String, Object> getOrderData(JSONObject dataCacheMap, IEbSpreadManager spreadManager,
                                                                                    Map<String, List<String>> areaMap) {
    	List<MultiAreaManager> areaManagers = spreadManager.getMultiAreaManager();

		if (CollectionUtils.isEmpty(areaManagers)) {
			return Collections.emptyMap();
		}

		if (MapUtils.isEmpty(dataCacheMap)) {
			return Collections.emptyMap();
		}

        // areaIndex runs across all areas, but inFloatFlag is reset to false for each area. A
        // float run at the very start bumps the index to 1, while leading ordinary cells stay at
        // g_0.
        int areaIndex = 0; //第几个区域
        // Keeps floatIndexMap indexes global. Example: if the first area has two float ranges,
        // float 0 of the second area is recorded with index 2.
        int totalFloatArea = 0; //总的浮动数量

		Map<String, List<CellMapping>> dataMap = new LinkedHashMap<>(16);
		Map<String, JSONObject> floatIndexMap = new LinkedHashMap<>(16);

		for (MultiAreaManager areaManager : areaManagers) {
			String areaRange = areaManager.getAreaRange().toString();

			List<String> floatArea = areaMap.get(areaRange);
			// areaMap is expected to hold an entry for every manager's range string, as built by
			// getFloatArea.
			List<Integer[]> floatAreaInt = getAreaInt(floatArea);

			String[] areaArr = areaRange.split(":");
			Point startPoint = ExcelUtils.pos2Point(areaArr[0]);
			Point endPoint = ExcelUtils.pos2Point(areaArr[1]);

            //是否在浮动区域内
            boolean inFloatFlag = false;
            for (int row = startPoint.y; row <= endPoint.y; row++) {
				for (int col = startPoint.x; col <= endPoint.x; col++) {
					String ebCell = row + "#" + col;
					CellMapping cellMapping = dataCacheMap.getObject(ebCell, CellMapping.class);

					if (cellMapping == null) {
						continue;
					}

					// 判断是否为浮动区域
					Pair<Boolean, Integer> floatResult = inFloatArea(row, col, floatAreaInt);

					boolean inFloat = floatResult.getLeft();
					//浮动状态发生切换时，areaIndex + 1
					if (inFloatFlag ^ inFloat) {
				    	areaIndex++;
				    }
					inFloatFlag = inFloat;
					String dataKey;

					if (!inFloat) {
					    // 不是浮动区域
						dataKey = RpaConstants.G_PRE + areaIndex;
					} else {
					    // 浮动区域
						Integer floatIndex = floatResult.getRight();
						dataKey = RpaConstants.F_PRE + areaIndex + "_" + floatIndex;

						// Only the first cell of each float key records its global index and its
						// range string.
						if (!floatIndexMap.containsKey(dataKey)) {
							JSONObject floatInfo = new JSONObject();
							floatInfo.fluentPut("index", totalFloatArea + floatIndex).fluentPut("area", floatArea.get(floatIndex));
							floatIndexMap.put(dataKey, floatInfo);
						}
					}

					setOrderValue(dataMap, dataKey, cellMapping);
				}
			}

			// 当前区域浮动区域数量
			totalFloatArea += floatArea.size();
		}

		List<CellAreaMapping> caList = new ArrayList<>(dataMap.size());

		// dataMap is a LinkedHashMap, so the groups keep the order in which their keys were first
		// seen.
		dataMap.forEach((k, v) -> caList.add(new CellAreaMapping(k, v)));

		Map<String, Object> mappingData = new HashMap<>(2);
		mappingData.put("data", caList);
		mappingData.put("floatIndexMap", floatIndexMap);

        return mappingData;
    }

    private static void setOrderValue(Map<String, List<CellMapping>> dataMap, String dataKey, CellMapping cellMapping) {
        List<CellMapping> dataList = dataMap.computeIfAbsent(dataKey, k -> new ArrayList<>(256));
        dataList.add(cellMapping);
    }

    /**
     * Returns the index of the first float range containing the cell, or (false, 0) when there is
     * none. Null entries are skipped, but they keep their position, so the indexes still match the
     * range list.
     */
    private static Pair<Boolean, Integer> inFloatArea(int row, int col, List<Integer[]> floatAreaInt) {
        for (int i = 0; i < floatAreaInt.size(); i++) {
            Integer[] area = floatAreaInt.get(i);
            if (area == null) {
                continue;
            }
            if (area[0] <= row && area[2] >= row) {
                if (area[1] <= col && area[3] >= col) {
                    return Pair.of(true, i);
                }
            }
        }
        return Pair.of(false, 0);
    }


    /**
     * Each range string must contain ':'. For example, "B3:D9" becomes {3-row, 2-col, 9-row,
     * 4-col} in whatever coordinates pos2Point produces, stored as row, column, row, column.
     */
    public static List<Integer[]> getAreaInt(List<String> areas) {
        return areas.stream().map(area -> {
            String[] areaArr = area.split(":");
            Point startPoint = ExcelUtils.pos2Point(areaArr[0]);
            Point endPoint = ExcelUtils.pos2Point(areaArr[1]);
            return new Integer[]{startPoint.y, startPoint.x, endPoint.y, endPoint.x};
        }).collect(Collectors.toList());
    }


    /**
     * The extension is taken from the last '.' with the dot included and is compared
     * case-insensitively. Any other extension throws KDBizException, and a URL with no '.' makes
     * substring(-1) throw StringIndexOutOfBoundsException.
     */
    public static RpaConstants.FileType getWorkbookType(String url) {

        String fileType = url.substring(url.lastIndexOf("."));
        if (".xls".equalsIgnoreCase(fileType)) {
            return RpaConstants.FileType.XLS;
        } else if (".xlsx".equalsIgnoreCase(fileType)) {
            return RpaConstants.FileType.XLSX;
        }
        throw new KDBizException(ResManager.loadKDString("附件读取错误", "SheetMappingPlugin_9", "fi-bcm-formplugin", new Object[0]));
    }



    /**
     * An IOException while parsing and an unrecognised type both end up as the same
     * KDBizException.
     */
    public static Workbook getWorkbook(String url, RpaConstants.FileType type) {
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        InputStream ins = fileService.getInputStream(url);

        Object workbook = null;
        try {
            if (type == RpaConstants.FileType.XLS) {
                workbook = new HSSFWorkbook(ins);
            } else if (type == RpaConstants.FileType.XLSX) {
                workbook = new XSSFWorkbook(ins);
            }
        } catch (IOException e) {
            throw new KDBizException(
                    ResManager.loadKDString("附件读取错误", "SheetMappingPlugin_9", "fi-bcm-formplugin", new Object[0]));
        }

        if (workbook == null) {
            throw new KDBizException(
                    ResManager.loadKDString("附件读取错误", "SheetMappingPlugin_9", "fi-bcm-formplugin", new Object[0]));
        }
        return (Workbook) workbook;
    }

}

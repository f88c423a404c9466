package kd.epm.eb.spread.utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.control.ISpreadContainer;

/**
 * The attachments and remarks of report cells: a cell is known by the key of its members (member numbers joined
 * by ",", in the order of the dataset's dimensions); the cells that have some get a tag and a comment in the
 * spread.
 */
public class AttachmentHelper {

    /** The tag type of a cell with attachments or a remark. */
    public static final int TAG_ATTACHMENT = 1;

    private AttachmentHelper() {
    }

    /**
     * The members by dimension in the order of the dataset's dimensions (others after them, as they came).
     */
    public static Map<String, String> sortDimByDataSet(Map<String, String> allDimMap, List<String> orderDims) {
        // Dimensions in orderDims come first, in that order; those missing from allDimMap are
        // skipped.
        Map<String, String> result = new LinkedHashMap<>(allDimMap.size() * 2);
        for (String dim : orderDims) {
            if (allDimMap.containsKey(dim)) {
                result.put(dim, allDimMap.get(dim));
            }
        }
        // putIfAbsent appends the dimensions orderDims does not name, in allDimMap's own order,
        // without overwriting those already placed.
        allDimMap.forEach(result::putIfAbsent);
        return result;
    }

    /**
     * The dimension positions in the order of the positions.
     */
    public static Map<String, Integer> sortDimNumByPos(Map<String, Integer> dimindexs) {
        Map<String, Integer> result = new LinkedHashMap<>(dimindexs.size() * 2);
        // Positions ascend, and entries without a position (null) come last.
        dimindexs.entrySet().stream().sorted(Map.Entry.comparingByValue(Comparator.nullsLast(Comparator.naturalOrder())))
                .forEach(entry -> result.put(entry.getKey(), entry.getValue()));
        return result;
    }

    /**
     * The members key of a key text (member numbers joined by ",", one for each of the dimensions).
     */
    public static MembersKey getMembersKeyByStr(String memberskeyStr, List<String> allDimNums) {
        // Null or empty key text gives an empty key, not one of nulls.
        if (memberskeyStr == null || memberskeyStr.isEmpty()) {
            return new MembersKey();
        }
        // The -1 limit keeps trailing empty fields, so "A,B," gives three numbers, the last one
        // "".
        String[] numbers = memberskeyStr.split(",", -1);
        // The key is as long as the longer of the two. With "A,B" and three dimensions it is {"A",
        // "B", null}. Extra numbers beyond the dimensions are kept.
        Object[] keys = new Object[Math.max(numbers.length, allDimNums.size())];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = i < numbers.length ? numbers[i].trim() : null;
        }
        return new MembersKey(keys);
    }

    public static Map<String, Object> getComment(int row, int col, String remark, boolean show) {
        Map<String, Object> comment = new LinkedHashMap<>(4);
        comment.put("r", row);
        comment.put("c", col);
        comment.put("comment", remark);
        comment.put("show", show);
        return comment;
    }

    public static Map<String, Object> getCellTag(int row, int col, boolean show, int type) {
        Map<String, Object> tag = new LinkedHashMap<>(4);
        tag.put("r", row);
        tag.put("c", col);
        tag.put("show", show);
        tag.put("type", type);
        return tag;
    }

    /**
     * Tags (or untags) the cells at the positions ("B3").
     */
    public static void setTaskCellTagsByRange(List<String> positions, Boolean isShow, ISpreadContainer spreadContainer) {
        List<Map<String, Object>> tags = new ArrayList<>(positions.size());
        for (String position : positions) {
            CellArea cell = new CellArea(position);
            // A null isShow counts as false.
            tags.add(getCellTag(cell.getR(), cell.getC(), Boolean.TRUE.equals(isShow), TAG_ATTACHMENT));
        }
        setTaskCellTagsByRange(tags, spreadContainer);
    }

    public static void setTaskCellTagsByRange(List<Map<String, Object>> tags, ISpreadContainer spreadContainer) {
        // Nothing is sent without a container or with no tags.
        if (spreadContainer != null && !tags.isEmpty()) {
            spreadContainer.setCellTags(tags);
        }
    }

    /**
     * Shows (or hides) the remark of each position ("B3") as the comment of its cell.
     */
    public static void setCellCommonByRange(Map<String, String> positionRemarks, Boolean isShow, ISpreadContainer spreadContainer) {
        List<Map<String, Object>> comments = new ArrayList<>(positionRemarks.size());
        for (Map.Entry<String, String> entry : positionRemarks.entrySet()) {
            CellArea cell = new CellArea(entry.getKey());
            comments.add(getComment(cell.getR(), cell.getC(), entry.getValue(), Boolean.TRUE.equals(isShow)));
        }
        setCellCommonByRange(comments, spreadContainer);
    }

    public static void setCellCommonByRange(List<Map<String, Object>> comments, ISpreadContainer spreadContainer) {
        if (spreadContainer != null && !comments.isEmpty()) {
            spreadContainer.setCellComments(comments);
        }
    }

    /**
     * Keeps the attachments (name, url, size, type as the attachment panel gives them) as attachments of the
     * bill of the entity.
     */
    public static void saveAttachmentData(List<Map<String, Object>> attachments, Long pkId, String entity) {
        List<DynamicObject> records = new ArrayList<>(attachments.size());
        for (Map<String, Object> attachment : attachments) {
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
            record.set("fbilltype", entity);
            record.set("finterid", String.valueOf(pkId));
            // The default panel key applies only when the map has no "attachKey" entry; a present
            // null value is stored as null.
            record.set("fattachmentpanel", attachment.getOrDefault("attachKey", "attachmentpanel"));
            record.set("ffileid", attachment.get("url"));
            record.set("fattachmentname", attachment.get("name"));
            record.set("fattachmentsize", attachment.get("size"));
            record.set("fextname", attachment.get("type"));
            // An attachment without a uid gets a new random one.
            record.set("fuid", attachment.get("uid") == null ? UUID.randomUUID().toString() : attachment.get("uid"));
            record.set("fcreatetime", new Date());
            records.add(record);
        }
        // An empty list makes no save call.
        if (!records.isEmpty()) {
            SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        }
    }
}

package kd.epm.eb.formplugin.sonmodel;

import java.util.Date;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.utils.StringUtils;

/**
 * The main/sub system (主子体系) control of the budget management models. A sub model (epm_model
 * level not 0) names its main model by "parentnumber" (the main model's shownumber). Data the main
 * model hands down to its sub models is marked in the sub model's rows: "syncmainnumber" (the main
 * system it came from), "syncstatus" (BgmdMainSubControlConstant.SYNC_STATUS_*) and "syncdate".
 * A sub model may not change or delete data it got from its main model, and a number may be used
 * once across the main model and its sub models.
 */
public class BgmdMainSubControlHelper {

    private static final String MODEL = "epm_model";

    private static final BgmdMainSubControlHelper INSTANCE = new BgmdMainSubControlHelper();

    private BgmdMainSubControlHelper() {
    }

    public static BgmdMainSubControlHelper getInstance() {
        return INSTANCE;
    }

    /**
     * MODEL_TYPE_SUB for a sub model (level not 0), else MODEL_TYPE_MAIN.
     */
    public int checkModelType(Long modelId) {
        DynamicObject model = queryModel(modelId, "level");
        // A missing model, or a null or 0 id, counts as a main model.
        return model != null && model.getInt("level") != 0 ? BgmdMainSubControlConstant.MODEL_TYPE_SUB : BgmdMainSubControlConstant.MODEL_TYPE_MAIN;
    }

    /**
     * Whether the operation may go on: in a sub model, no update, delete, paste/cut or add-child
     * touches data that came from the main model.
     */
    public Boolean canDoOperation(ControlParam controlParam) {
        // Only operations in a sub model on a known entity are checked; a missing model type lets
        // the operation through.
        if (controlParam.getControlModelType() == null || controlParam.getControlModelType() != BgmdMainSubControlConstant.MODEL_TYPE_SUB
                || StringUtils.isEmpty(controlParam.getDataMete())) {
            return true;
        }
        String type = controlParam.getControlName();
        QFilter filter;
        if (BgmdMainSubControlConstant.OPERATION_DELETE.equals(type) || BgmdMainSubControlConstant.OPERATION_PASTEANDCUT.equals(type)
                || BgmdMainSubControlConstant.OPERATION_ADD_SUB.equals(type)) {
            // Delete, paste/cut and add-child are checked by row id; with no ids there is nothing
            // to check.
            if (controlParam.getDeleteIds() == null || controlParam.getDeleteIds().isEmpty()) {
                return true;
            }
            filter = new QFilter("id", "in", controlParam.getDeleteIds());
        } else if (BgmdMainSubControlConstant.OPERATION_UPDATE.equals(type)) {
            if (controlParam.getNumbers() == null || controlParam.getNumbers().isEmpty()) {
                return true;
            }
            // Update is checked by number within the model; the model field is "model" unless a
            // model tag is given.
            filter = new QFilter(controlParam.getModelTag() == null ? "model" : controlParam.getModelTag(), "=", controlParam.getModelId());
            filter.and("number", "in", controlParam.getNumbers());
            if (controlParam.getCustomQFilter() != null) {
                filter.and(controlParam.getCustomQFilter());
            }
        } else {
            // Operation types not listed are not controlled.
            return true;
        }
        // One row carrying a main system number is enough to refuse the whole operation.
        for (DynamicObject row : QueryServiceHelper.query(controlParam.getDataMete(), "id," + BgmdMainSubControlConstant.SUB_SYNC_MAIN_NUMBER, filter.toArray())) {
            if (StringUtils.isNotEmpty(row.getString(BgmdMainSubControlConstant.SUB_SYNC_MAIN_NUMBER))) {
                return false;
            }
        }
        return true;
    }

    public boolean checkAllMainSubNumber(Long modelId, String dataMete, Set<String> numbers) {
        return checkAllMainSubNumber(null, modelId, dataMete, numbers);
    }

    /**
     * Whether none of the numbers is used (under the extra filter) in the other models of the main/sub
     * system the model belongs to: its main model and the main model's sub models.
     */
    public boolean checkAllMainSubNumber(QFilter qFilter, Long modelId, String dataMete, Set<String> numbers) {
        if (numbers == null || numbers.isEmpty() || StringUtils.isEmpty(dataMete)) {
            return true;
        }
        // The system is the main model and its sub models, without the model itself: for a sub
        // model, its main model and siblings; for a main model, its sub models.
        Set<Long> family = new HashSet<>(getAllSubIds(getMainModelId(modelId)));
        family.add(getMainModelId(modelId));
        family.remove(modelId);
        // A main model with no sub models has no other model to clash with.
        if (family.isEmpty()) {
            return true;
        }
        QFilter filter = new QFilter("model", "in", family);
        filter.and("number", "in", numbers);
        if (qFilter != null) {
            filter.and(qFilter);
        }
        // True means no other model of the system uses any of the numbers.
        return !QueryServiceHelper.exists(dataMete, filter.toArray());
    }

    /**
     * The ids of the sub models of the model (the models whose parentnumber is its shownumber).
     */
    public Set<Long> getAllSubIds(Long modelId) {
        Set<Long> ids = new HashSet<>(16);
        DynamicObject model = queryModel(modelId, "shownumber");
        // Without a shownumber no sub model can name this model.
        if (model == null || StringUtils.isEmpty(model.getString("shownumber"))) {
            return ids;
        }
        for (DynamicObject sub : QueryServiceHelper.query(MODEL, "id", new QFilter[]{new QFilter("parentnumber", "=", model.getString("shownumber"))})) {
            ids.add(sub.getLong("id"));
        }
        // A model whose parentnumber equals its own shownumber is not its own sub model.
        ids.remove(modelId);
        return ids;
    }

    /**
     * The rows of the sub models that stand for the given rows (the same numbers).
     */
    public Set<Long> getDataIdsByIds(String dataMete, Set<Long> ids, Set<Long> subIds) {
        if (ids == null || ids.isEmpty()) {
            return new HashSet<>(0);
        }
        Set<String> numbers = new HashSet<>(ids.size());
        for (DynamicObject row : QueryServiceHelper.query(dataMete, "number", new QFilter[]{new QFilter("id", "in", ids)})) {
            numbers.add(row.getString("number"));
        }
        // The numbers come from the given rows and are looked up only in the given sub models.
        return getDataIdsByNumber(dataMete, numbers, subIds, null);
    }

    /**
     * The rows of the sub models with these numbers, under the extra filter when one is given.
     */
    public Set<Long> getDataIdsByNumber(String dataMete, Set<String> numbers, Set<Long> subIds, QFilter qFilter) {
        Set<Long> result = new HashSet<>(16);
        if (numbers == null || numbers.isEmpty() || subIds == null || subIds.isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter("model", "in", subIds);
        filter.and("number", "in", numbers);
        if (qFilter != null) {
            filter.and(qFilter);
        }
        for (DynamicObject row : QueryServiceHelper.query(dataMete, "id", filter.toArray())) {
            result.add(row.getLong("id"));
        }
        return result;
    }

    /**
     * The rows of the sub models with these numbers.
     */
    public Set<Long> getDataIdsFromSub(String dataMete, Set<String> numbers, Set<Long> subIds) {
        return getDataIdsByNumber(dataMete, numbers, subIds, null);
    }

    /**
     * The entity holding the data of a controlled form: the entity of the main/sub model page of that
     * form, else the form's own entity.
     */
    public String getDateMete(String baseName) {
        if (StringUtils.isEmpty(baseName)) {
            return null;
        }
        for (MainSubModelEnum value : MainSubModelEnum.values()) {
            // The form name is matched to the member tree model without regard to case; an enum
            // value with an empty entity is passed over.
            if (baseName.equalsIgnoreCase(value.getMemberTreemodel()) && StringUtils.isNotEmpty(value.getEntity())) {
                return value.getEntity();
            }
        }
        // A form not in the enum holds its own data.
        return baseName;
    }

    /**
     * Records on the sub models' rows the main system they were handed down from.
     */
    public void updateSubMainNumber(String dataMete, Set<Long> ids, String number) {
        updateRows(dataMete, ids, BgmdMainSubControlConstant.SUB_SYNC_MAIN_NUMBER, number);
    }

    /**
     * Marks the sub models' rows with the sync status (e.g. updated or deleted in the main model) and
     * the time; no status, no change.
     */
    public void updateSubSign(String dataMete, String sign, Set<Long> ids) {
        // An empty sign leaves the rows and their sync date unchanged.
        if (StringUtils.isEmpty(sign)) {
            return;
        }
        updateRows(dataMete, ids, BgmdMainSubControlConstant.SUB_SYNC_SIGN, sign);
    }

    /**
     * Whether an imported value may go into a row: a row handed down from the main model keeps the
     * main model's value of the field.
     */
    public Boolean validateDataWhenImport(String field, String value, DynamicObject mainSubData) {
        if (mainSubData == null || !mainSubData.containsProperty(BgmdMainSubControlConstant.SUB_SYNC_MAIN_NUMBER)
                || StringUtils.isEmpty(mainSubData.getString(BgmdMainSubControlConstant.SUB_SYNC_MAIN_NUMBER))) {
            return true;
        }
        Object current = mainSubData.get(field);
        // Empty and null count as the same value: an empty import into an empty field passes,
        // while "A" into a field holding "B" is refused.
        return Objects.equals(StringUtils.isEmpty(value) ? null : value, current == null || "".equals(current.toString()) ? null : current.toString());
    }

    /**
     * Stops the opening of a sub model's row that the main model has deleted.
     */
    public void checkIsDeleteBySyncStatus(DynamicObject data) {
        // Rows without the sync status field always pass.
        if (data != null && data.containsProperty(BgmdMainSubControlConstant.SUB_SYNC_SIGN)
                && BgmdMainSubControlConstant.SYNC_STATUS_DELETE.equals(data.getString(BgmdMainSubControlConstant.SUB_SYNC_SIGN))) {
            throw new KDBizException(ResManager.loadKDString("该数据已在主体系中删除，不能查看。", "BgmdMainSubControlHelper_4", "epm-eb-formplugin"));
        }
    }

    private void updateRows(String dataMete, Set<Long> ids, String field, String value) {
        if (StringUtils.isEmpty(dataMete) || ids == null || ids.isEmpty()) {
            return;
        }
        // Only id, the field and the sync date are loaded, and every row gets the same sync time.
        DynamicObject[] rows = BusinessDataServiceHelper.load(dataMete, "id," + field + "," + BgmdMainSubControlConstant.SUB_SYNC_DATE,
                new QFilter[]{new QFilter("id", "in", ids)});
        Date now = new Date();
        for (DynamicObject row : rows) {
            row.set(field, value);
            row.set(BgmdMainSubControlConstant.SUB_SYNC_DATE, now);
        }
        SaveServiceHelper.save(rows);
    }

    private Long getMainModelId(Long modelId) {
        DynamicObject model = queryModel(modelId, "level,parentnumber");
        // A main model, a missing model or one with no parentnumber is its own main model.
        if (model == null || model.getInt("level") == 0 || StringUtils.isEmpty(model.getString("parentnumber"))) {
            return modelId;
        }
        DynamicObject main = QueryServiceHelper.queryOne(MODEL, "id", new QFilter[]{new QFilter("shownumber", "=", model.getString("parentnumber"))});
        // If no model has the parent's shownumber, the model stands as its own main model.
        return main == null ? modelId : main.getLong("id");
    }

    private DynamicObject queryModel(Long modelId, String fields) {
        // A null or 0 id is not queried.
        if (modelId == null || modelId == 0L) {
            return null;
        }
        DynamicObjectCollection models = QueryServiceHelper.query(MODEL, fields, new QFilter[]{new QFilter("id", "=", modelId)});
        return models.isEmpty() ? null : models.get(0);
    }
}

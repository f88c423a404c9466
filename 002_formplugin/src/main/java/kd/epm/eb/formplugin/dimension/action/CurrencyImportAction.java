/*
 * Imports system currencies chosen in a list dialog as members under the "Currency" root of a
 * model's currency tree. doAction reads the selected rows from the first action parameter. It
 * drops rows whose number breaks the coding rules or already exists in the model, and builds one
 * member for each remaining row with consecutive sequence numbers. All members are saved together
 * in a new transaction. Afterwards it refreshes the dimension cache and, when the model needs it
 * and something was saved, adds the new members to the OLAP datasets of the currency dimension.
 */
package kd.epm.eb.formplugin.dimension.action;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;

import org.jetbrains.annotations.NotNull;

public class CurrencyImportAction extends MemberPermAction {

    public CurrencyImportAction(@NotNull IFormView view, @NotNull IFormPlugin plugin,
                                   @NotNull IDataModel dataModel,
                                   @NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }



    @Override
    public void doAction() {
        super.doAction();

        Object[] actionParams = getActionParams();
        // Missing or empty parameters, or a null first entry, end the action with only a stats
        // note. Both exits require that setStats was called beforehand.
        if (actionParams == null || actionParams.length == 0) {
            getStats().addInfo("action params data is null.");
            return;
        }

        Object selectedData = actionParams[0];
        if (selectedData == null) {
            getStats().addInfo("return data is null.");
            return;
        }

        long modelId = getDimInfo().getModel().getId();
        long dimensionId = getDimInfo().getDimension().getId();

        //获取所有货币编码
        ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) selectedData;
        List<String> existedNumbers = new ArrayList<>(16);
        // Existing numbers are loaded once per model so that the filter below can reject
        // currencies already present.
        DynamicObjectCollection existingCurrencies = QueryServiceHelper.query("epm_currencymembertree", "number",
                new QFilter("model", "=", modelId).toArray());
        for (DynamicObject existingCurrency : existingCurrencies) {
            existedNumbers.add(existingCurrency.getString("number"));
        }

        List<ListSelectedRow> collect = selectedRows.stream().filter(row -> checkCurrencyNumbers(row.getNumber(), existedNumbers)).collect(Collectors.toList());


        //获取货币根成员
        Long parentId = DimensionServiceHelper.queryMemberIdByNumber("epm_currencymembertree", modelId, "Currency").getLong("id");
        // Starting sequence for the new children of the root. Each created member takes the next
        // value, for example 12, 13 and 14 for three rows.
        int dseq = DimensionServiceHelper.getDSeq(parentId, "epm_currencymembertree");


        //构造数据
        List<DynamicObject> objects = new ArrayList<>(collect.size());
        for (ListSelectedRow select : collect) {
            DynamicObject currency = DimensionServiceHelper.createCurrencyMember(modelId, dimensionId,
                    select.getNumber(), select.getName(), parentId, MemberSourceEnum.SYSTEM_IMPORT, dseq);
            objects.add(currency);

            dseq++;
        }

        //保存
        Object[] save;

        // requiresNew runs the save in its own transaction. On any error the transaction is marked
        // for rollback, and the error is logged and rethrown as a business exception; finally
        // always closes the transaction.
        TXHandle tx = TX.requiresNew("currencyImport");
        try {
            save = SaveServiceHelper.save(objects.toArray(new DynamicObject[0]));
        } catch (Throwable ex) {
            log.error("importSysCurrency-error:", ex);
            tx.markRollback();
            throw new KDBizException(ex.getMessage());
        } finally {
            tx.close();
        }

        // Rows can be dropped by either the rule check or the existing-number check, and the tip
        // shows whenever any row was dropped.
        if (collect.size() < selectedRows.size()) {
            getView().showTipNotification(ResManager.loadKDString("已经过滤不符合预算编码规则的引入成员", "DimensionManagerList_37", "epm-eb-formplugin"));
        }


        //刷新缓存
        CubeUtils.get().checkDimension(modelId, dimensionId);

        DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache(modelId, "epm_model");

        // Members are added to the OLAP cube only when the save returned objects and needDMLOlap
        // approves for this model. The saved objects are wrapped as members of the Currency
        // dimension.
        if (save != null && save.length > 0 && ShrekOlapServiceHelper.needDMLOlap(model)) {
            List<Dataset> datasets = DatasetServiceHelper.getDatasets(model, "Currency");
            ShrekOlapServiceHelper.addCubeMembers(Model.of(model), datasets, SysDimensionEnum.Currency.getNumber(), Member.of(Arrays.asList((DynamicObject[])save), false), ShrekConfigServiceHelper.getDefaultConfig(model));
        }


    }


    /**
     * Returns true only for a number that is not blank, uses only letters, digits, underscores and
     * dots, does not start with an underscore or a dot, and has no "..". It must also not be
     * other, all, none or null in any case, and must not already be in the list. Examples: "USD"
     * passes; "_USD", ".USD", "A..B", "All" and "US D" all fail.
     */
    private boolean checkCurrencyNumbers(String number, List<String> numbers) {
        if (number == null || StringUtils.isEmpty(number.trim())) {
            return false;
        }

        String regEx = "^(?!_)[a-zA-Z0-9_.]+$";
        Pattern pattern = Pattern.compile(regEx);
        Matcher matcher = pattern.matcher(number);
        if (!matcher.matches()) {
            return false;
        }

        if (number.contains("..") || number.startsWith(".")) {
            return false;
        }

        if (number.equalsIgnoreCase("other") || number.equalsIgnoreCase("all")
                || number.equalsIgnoreCase("none") || number.equalsIgnoreCase("null")) {
            return false;
        }

        // List.contains is case-sensitive, so "usd" is not treated as a duplicate of an existing
        // "USD".
        if (numbers.contains(number) ) {
            return false;
        }

        return true;
    }



}

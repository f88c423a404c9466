/*
 * Checks which member numbers hold data in each dataset's cube but do not fit the dimension. For
 * each dataset, one query reads the dimension's numbers that have a non-null money value. Each
 * number is then looked up in the model cache, and the misfits are gathered under the dataset's
 * number.
 */
package kd.epm.eb.common.shrek.service.impl;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.shrek.controller.ShrekOlapReader;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.common.shrek.service.interfaces.IShrekMember;

public class ShrekMember implements IShrekMember {

    @Override
    public Map<String, Set<String>> verifyMemberFactors(IModelCacheHelper modelCache, List<Dataset> datasets, String dimNumber,
                                                        Collection<String> memberNumbers, boolean checkParent, ShrekConfig config) {
        Map<String, Set<String>> errors = new LinkedHashMap<>(datasets == null ? 0 : datasets.size());
        // With no datasets, or with no model or dimension in the cache, the result is empty and no
        // query runs.
        if (datasets == null || modelCache.getModelobj() == null || modelCache.getDimension(dimNumber) == null) {
            return errors;
        }
        // With the EB config, a null config or checkParent set, any non-leaf member holding data
        // counts as wrong. With the BGMD config and checkParent false, only numbers unknown to the
        // dimension do.
        boolean parentCalculated = config == null || config.isParentDynamicCalc() || checkParent;
        for (Dataset dataset : datasets) {
            SelectCommandInfo info = new SelectCommandInfo();
            info.addDims(dimNumber);
            info.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
            if (memberNumbers != null) {
                // An empty collection leaves nothing to check, so the dataset is skipped without a
                // query. A null collection leaves the query unfiltered, covering every member.
                if (memberNumbers.isEmpty()) {
                    continue;
                }
                info.addFilter(dimNumber, new java.util.ArrayList<>(memberNumbers));
            }
            info.setExcludeNull(true);
            Set<String> wrong = new LinkedHashSet<>(16);
            try (ShrekOlapReader reader = ShrekOlapServiceHelper.queryReader(modelCache.getModelobj(), dataset, info, null)) {
                while (reader.hasNext()) {
                    Object[] row = reader.next();
                    // The member number is read from the second column. Rows with a null in either
                    // of the first two columns are skipped.
                    if (row[0] == null || row[1] == null) {
                        continue;
                    }
                    String number = row[1].toString();
                    Member member = modelCache.getMember(dimNumber, number);
                    if (member == null || parentCalculated && !member.isLeaf()) {
                        wrong.add(number);
                    }
                }
            }
            if (!wrong.isEmpty()) {
                errors.put(dataset.getNumber(), wrong);
            }
        }
        return errors;
    }
}

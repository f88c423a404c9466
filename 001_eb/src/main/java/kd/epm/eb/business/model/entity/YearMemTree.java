/*
 * Adds one child node per preset fiscal year under the tree's "AllYear" node. The first year comes
 * from the model's start sequence and the count from its preset year setting. Each year node is
 * built through getTreeModel, so it shares this node's model and dimension. Names are localized
 * only for Chinese locales, and other locales get the bare year digits.
 */
package kd.epm.eb.business.model.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.lang.Lang;

public class YearMemTree extends AbstractDimensionMemTree {

    private static final long serialVersionUID = 1L;

    public YearMemTree() {

    }

    public YearMemTree(DynamicObject model, Object dimension) {
        super(model, dimension);
    }

    @Override
    public void initSpecialTrees() {
        String startYearSeq = model.getString("startfy");
        int firstYear = 1997;
        // The start sequence counts from 1997, so "1" gives 1997 and "20" gives 2016; a
        // non-numeric value makes parseInt throw.
        int startYear = Integer.parseInt(startYearSeq) + firstYear - 1;
        int presetyear = model.getInt("presetyear");

        AbstractDimensionMemTree fyparent = this.searchTree(this, "AllYear");
        // Runs presetyear times, so zero or a negative count adds no years; for example start 2016
        // with presetyear 3 adds FY2016 to FY2018.
        for (int actualYear = startYear; actualYear < startYear + presetyear; actualYear++) {
            YearMemTree fy = getTreeModel();
            fy.setLevel(fyparent.getLevel() + 1);
            // Sequences follow the existing child count, so years already under the parent push
            // new ones further down.
            fy.setDseq(fyparent.getChildren().size() + 1);
            fy.setIsleaf(true);
            fy.setParent(fyparent.getId());
            fy.setAggoprt("1");
            fy.setNumber("FY" + actualYear);
            fy.setStoragetype("2");

            // 非中文语言下名称只用年份数字
            boolean language = !Lang.get().equals(Lang.zh_CN) && !Lang.get().equals(Lang.zh_TW);
            fy.setName(language ? actualYear + "" : ResManager.loadResFormat("%s年","YearMemTree_0","epm-eb-cube",actualYear));
            // The long number appends the "FY" number to the parent's with "!".
            fy.setLongnumber(fyparent.getLongnumber() + "!" + "FY" + actualYear);
            fyparent.getChildren().add(fy);
            fyparent.setIsleaf(false);
        }
    }

    /**
     * New year nodes copy this node's dimension and model, which the base class needs for its own
     * lookups.
     */
    private YearMemTree getTreeModel() {
        YearMemTree ye = new YearMemTree();
        ye.setDimension(this.getDimension());
        ye.setModel(this.getModel());
        return ye;
    }
}

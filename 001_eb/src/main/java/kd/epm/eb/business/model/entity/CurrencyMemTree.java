/*
 * Adds currency members to the currency dimension tree, one per id in the model's comma-separated
 * currency field, looking up each number and name in bd_currency.
 */
package kd.epm.eb.business.model.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 币种成员树
 *
 */
public class CurrencyMemTree extends AbstractDimensionMemTree{

	private final static long serialVersionUID = 1L;
	
	public CurrencyMemTree(){

	}

	public CurrencyMemTree(DynamicObject model,Object dimension){
        super(model, dimension);
	}

    @Override
    public void initSpecialTrees() {
        DynamicObject modelobj = getModel();
        // If the currency field is null or blank, no members are added.
        if(modelobj.getString("currency")==null || StringUtils.isEmpty(modelobj.getString("currency").trim())){
            return;
        }

		String[] ids = model.getString("currency").split(",");
		// Every member is attached to the node that searchTree finds for "Currency".
		AbstractDimensionMemTree parentobj = this.searchTree(this,"Currency");
		for(String string : ids) {
			// Each entry must parse as a long; an entry such as " 2" with a space throws
			// NumberFormatException.
			long curid = Long.parseLong(string);
			QFilter qf = new QFilter("id", "=", curid);
			DynamicObject curr = QueryServiceHelper.queryOne("bd_currency","number,name", new QFilter[] { qf });
			// Ids with no matching bd_currency row are skipped.
			if(curr!=null){
				CurrencyMemTree cmt = new CurrencyMemTree(modelobj, this.getDimension());
				cmt.setName(curr.getString("name"));
				cmt.setNumber(curr.getString("number"));
				cmt.setAggoprt("5");
				cmt.setIsleaf(true);
				cmt.setLevel(parentobj.getLevel()+1);
				// dseq is the 1-based position among the parent's children, so the third currency
				// added to an empty parent gets 3.
				cmt.setDseq(parentobj.getChildren().size()+1);
				cmt.setParent(parentobj.getId());
				cmt.setLongnumber(parentobj.getLongnumber()+"!"+cmt.getNumber());
				parentobj.getChildren().add(cmt);
				parentobj.setIsleaf(false);
			}
		}
    }
}

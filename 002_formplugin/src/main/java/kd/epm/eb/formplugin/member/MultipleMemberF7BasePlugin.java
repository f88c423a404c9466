/*
 * Supplies the member-range choices for a multi-member selector by overriding bindRange of the
 * same-named base class in the parent package. Nine RangeEnum options are loaded into the
 * memrangdecombo combo, each stored under its enum index as a string.
 */
package kd.epm.eb.formplugin.member;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.epm.eb.common.enums.RangeEnum;

public class MultipleMemberF7BasePlugin extends kd.epm.eb.formplugin.MultipleMemberF7BasePlugin {

    @Override
    protected void bindRange() {
        // Items show in the order added, and each combo value is String.valueOf(getIndex()), so
        // the default set below must use the same string form to match an item.
        ComboEdit rangeEdit = (ComboEdit)this.getControl("memrangdecombo");
        List<ComboItem> items = new ArrayList(16);
        items.add(new ComboItem(new LocaleString(RangeEnum.ONLY.getName()), String.valueOf(RangeEnum.ONLY.getIndex())));
        items.add(new ComboItem(new LocaleString(RangeEnum.DIRECTSUB_EXCLUDE.getName()), String.valueOf(RangeEnum.DIRECTSUB_EXCLUDE.getIndex())));
        items.add(new ComboItem(new LocaleString(RangeEnum.DIRECTSUB.getName()), String.valueOf(RangeEnum.DIRECTSUB.getIndex())));
        items.add(new ComboItem(new LocaleString(RangeEnum.ALL_EXCLUDE.getName()), String.valueOf(RangeEnum.ALL_EXCLUDE.getIndex())));
        items.add(new ComboItem(new LocaleString(RangeEnum.ALL.getName()), String.valueOf(RangeEnum.ALL.getIndex())));
        items.add(new ComboItem(new LocaleString(RangeEnum.PEERS_EXCLUDE.getName()), String.valueOf(RangeEnum.PEERS_EXCLUDE.getIndex())));
        items.add(new ComboItem(new LocaleString(RangeEnum.PEERS.getName()), String.valueOf(RangeEnum.PEERS.getIndex())));
        items.add(new ComboItem(new LocaleString(RangeEnum.ALL_DETAIL.getName()), String.valueOf(RangeEnum.ALL_DETAIL.getIndex())));
        items.add(new ComboItem(new LocaleString(RangeEnum.ALL_NOTDETAIL.getName()), String.valueOf(RangeEnum.ALL_NOTDETAIL.getIndex())));
        rangeEdit.setComboItems(items);
        // default range: the member only
        this.getModel().setValue("memrangdecombo", String.valueOf(RangeEnum.ONLY.getIndex()));

    }
}

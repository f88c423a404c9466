/*
 * Groups page elements under one entry sign. addElement stores each element and points it back at
 * this entry, so elements such as TextEditElement add their field metadata to this entry's
 * EntryAp. bindCtrlMapping and addToFront forward to every element in the order they were added.
 */
package kd.epm.eb.business.page.model.entry;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.metadata.form.control.EntryAp;
import kd.epm.eb.business.page.model.Element;
import kd.epm.eb.business.page.model.PageBasicInfo;

public class DynamicEntry extends PageBasicInfo {

    private List<Element> elementListList = new ArrayList<>();
    private transient EntryAp entryAp;

    public DynamicEntry(String sign) {
        this.setSign(sign);
    }

    public void addElement(Element element) {
        elementListList.add(element);
        element.setEntry(this);
    }

    public List<Element> getElementListList() {
        return elementListList;
    }

    @Override
    public void bindCtrlMapping(IFormView view) {
        elementListList.forEach(e -> e.bindCtrlMapping(view));
    }

    @Override
    public void addToFront() {
        elementListList.forEach(e -> e.addToFront());
    }

    public EntryAp getEntryAp() {
        // Created lazily with the entry's sign as key; being transient, it is rebuilt empty after
        // deserialization.
        if (entryAp == null) {
            entryAp = new EntryAp();
            entryAp.setKey(this.getSign());
        }
        return entryAp;
    }


}

package kd.epm.eb.common.applybill;

import java.io.Serializable;

public class BillFieldStatus implements Serializable {

    private static final long serialVersionUID = 1L;


    // TODO-MEMBERS: method addShowKeys(String) | method addHideKeys(String) | method addColumnDisableKeys(String[]) | method addShowKeys(String[]) | method addHideKeys(String[]) | method addDisableKeys(String[]) | method addDisableKeys(String)
}

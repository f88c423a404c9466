package kd.epm.eb.common.applyTemplate.helper;

import java.io.Serializable;

public class TableHelper implements Serializable {

    private static final long serialVersionUID = 1L;


    // TODO-MEMBERS: S method dropTable(String) | S method createTable(List<TableColumn>)
}

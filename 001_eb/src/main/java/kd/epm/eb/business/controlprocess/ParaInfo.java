/*
 * Holds one budget-control registration row: its name, number, registration id and field type, as
 * built by ControlProcessParasUtil.getAllRegBills. The fields are set only by the constructor and
 * have no setters, so an instance keeps its values after creation.
 */
package kd.epm.eb.business.controlprocess;

import java.io.Serializable;

/**
 * 预算管控参数表结构
 */
public class ParaInfo implements Serializable {

	 private static final long serialVersionUID = -2662275206905201672L;
	 
    /**
     * 名称
     */
    private String name;

    /**
     * 编码
     */
    private String number;

    /**
     * 单据字段id
     */
    private Long fid;
    
    /**
     * 字段类型，见BillFieldTypeEmum
     */
    private String type;
    

	public String getName() {
		return name;
	}

	public String getNumber() {
		return number;
	}

	public Long getFid() {
		return fid;
	}
	
	public String getType(){
		return type;
	}

    public ParaInfo(String name, String number, Long fid,String type) {
        this.name = name;
        this.fid = fid;
        this.number = number;
        this.type = type;
    }

}

/*
 * Two fixed outcomes, success and fail, each with an upper-case number, a lower-case alias and an
 * index of 1 or 2, exposed through getters.
 */
package kd.epm.eb.formplugin.api;

public enum ReturnAndCloseEnum {
    SUCCESS("SUCCESS","success",1),
    FAIL("FAIL","fail",2);


    private String number = null;

    private String alis = null;

    private int index = 0;


    ReturnAndCloseEnum(String number,String alis,int index){
        this.number = number;
        this.alis = alis;
        this.index = index;
    }


    public String getNumber() {
        return number;
    }

    public String getAlis() {
        return alis;
    }

    public int getIndex() {
        return index;
    }
}

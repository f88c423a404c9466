/*
 * Holds one offset entry's company pair, nine self-defined dimension values, group key, sequence,
 * entry name, account and dataset id as plain mutable fields. Besides the accessors, it gives two
 * derived views that cover only myCompany, iCompany and selfdim1 to selfdim6: a list of those six
 * dimensions and a '!'-joined tag. Entries that differ only in selfdim7 to selfdim9 or in the
 * other fields therefore produce the same tag.
 */
package kd.epm.eb.formplugin.combinoffset;

import java.util.Arrays;
import java.util.List;

public class OffsetEntryEntity {

    private String myCompany;

    private String iCompany;

    private String selfdim1;

    private String selfdim2;

    private String selfdim3;

    private String selfdim4;

    private String selfdim5;

    private String selfdim6;

    private String selfdim7;

    private String selfdim8;

    private String selfdim9;

    private String groupby;

    /**
     * Defaults to 0 when never set.
     */
    private int seq;

    private String entryName;

    private String account;

    private Long dataSetId;

    /**
     * Returns a fixed-size list of selfdim1 through selfdim6 in that order; null values stay in
     * the list as elements, and selfdim7 to selfdim9 are not included.
     */
    public List<String> getSelfDims() {
        return Arrays.asList(selfdim1, selfdim2, selfdim3, selfdim4, selfdim5, selfdim6);
    }

    public String getEntryName() {
        return entryName;
    }

    public void setEntryName(String entryName) {
        this.entryName = entryName;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getGroupby() {
        return groupby;
    }

    public void setGroupby(String groupby) {
        this.groupby = groupby;
    }

    public String getMyCompany() {
        return myCompany;
    }

    public void setMyCompany(String myCompany) {
        this.myCompany = myCompany;
    }

    public String getiCompany() {
        return iCompany;
    }

    public void setiCompany(String iCompany) {
        this.iCompany = iCompany;
    }

    public String getSelfdim1() {
        return selfdim1;
    }

    public void setSelfdim1(String selfdim1) {
        this.selfdim1 = selfdim1;
    }

    public String getSelfdim2() {
        return selfdim2;
    }

    public void setSelfdim2(String selfdim2) {
        this.selfdim2 = selfdim2;
    }

    public String getSelfdim3() {
        return selfdim3;
    }

    public void setSelfdim3(String selfdim3) {
        this.selfdim3 = selfdim3;
    }

    public String getSelfdim4() {
        return selfdim4;
    }

    public void setSelfdim4(String selfdim4) {
        this.selfdim4 = selfdim4;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getSelfdim5() {
        return selfdim5;
    }

    public void setSelfdim5(String selfdim5) {
        this.selfdim5 = selfdim5;
    }

    public String getSelfdim6() {
        return selfdim6;
    }

    public void setSelfdim6(String selfdim6) {
        this.selfdim6 = selfdim6;
    }

    public String getSelfdim7() {
        return selfdim7;
    }

    public void setSelfdim7(String selfdim7) {
        this.selfdim7 = selfdim7;
    }

    public String getSelfdim8() {
        return selfdim8;
    }

    public void setSelfdim8(String selfdim8) {
        this.selfdim8 = selfdim8;
    }

    public String getSelfdim9() {
        return selfdim9;
    }

    public void setSelfdim9(String selfdim9) {
        this.selfdim9 = selfdim9;
    }

    public Long getDataSetId() {
        return dataSetId;
    }

    public void setDataSetId(Long dataSetId) {
        this.dataSetId = dataSetId;
    }

    /**
     * Joins the two companies and selfdim1 to selfdim6 with '!' in a fixed order, and a null field
     * appears as the text null; for example myCompany A, iCompany B, selfdim1 x and the rest null
     * give A!B!x!null!null!null!null!null.
     */
    public String getGropyTag() {
        return myCompany + "!" + iCompany + "!" + selfdim1 + "!" + selfdim2 + "!" + selfdim3 + "!" + selfdim4 + "!" + selfdim5 + "!" + selfdim6;
    }

    @Override
    public String toString() {
        return "OffsetEntryEntity{" +
                "myCompany='" + myCompany + '\'' +
                ", iCompany='" + iCompany + '\'' +
                ", selfdim1='" + selfdim1 + '\'' +
                ", selfdim2='" + selfdim2 + '\'' +
                ", selfdim3='" + selfdim3 + '\'' +
                ", selfdim4='" + selfdim4 + '\'' +
                ", selfdim5='" + selfdim5 + '\'' +
                ", selfdim6='" + selfdim6 + '\'' +
                '}';
    }
}

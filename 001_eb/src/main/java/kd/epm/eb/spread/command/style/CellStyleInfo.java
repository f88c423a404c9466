package kd.epm.eb.spread.command.style;

import java.io.Serializable;
import java.util.List;

/**
 * The style the spread control gives cells: back colour (bkc), fore colour (frc), border colours and line styles
 * (blc, bls), locked (l), font (f), number format (fm) and vertical alignment (va). Unset parts stay null and
 * are not sent.
 */
public class CellStyleInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String bkc;
    private String frc;
    private List<String> blc;
    private List<String> bls;
    /**
     * This is boxed so that an unset lock (null) stays distinct from false.
     */
    private Boolean l;
    private String f;
    private String fm;
    private String va;

    public String getBkc() {
        return bkc;
    }

    public void setBkc(String bkc) {
        this.bkc = bkc;
    }

    public String getFrc() {
        return frc;
    }

    public void setFrc(String frc) {
        this.frc = frc;
    }

    public List<String> getBlc() {
        return blc;
    }

    public void setBlc(List<String> blc) {
        this.blc = blc;
    }

    public List<String> getBls() {
        return bls;
    }

    public void setBls(List<String> bls) {
        this.bls = bls;
    }

    public Boolean getL() {
        return l;
    }

    public void setL(Boolean l) {
        this.l = l;
    }

    public String getF() {
        return f;
    }

    public void setF(String f) {
        this.f = f;
    }

    public String getFm() {
        return fm;
    }

    public void setFm(String fm) {
        this.fm = fm;
    }

    public String getVa() {
        return va;
    }

    public void setVa(String va) {
        this.va = va;
    }

    /** Sets the vertical alignment by its number in the spread control. */
    public void setVa(VerticalAlignEnum va) {
        // The enum's numeric value is stored as text, so 1 becomes "1"; null clears the alignment.
        // A bare setVa(null) does not compile because both overloads take a reference, so the null
        // must be cast.
        this.va = va == null ? null : String.valueOf(va.getValue());
    }
}

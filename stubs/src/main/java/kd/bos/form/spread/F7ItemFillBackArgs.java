// Stand-in for the host platform: an item picked in a spread cell's F7: the cell and the item's name.
package kd.bos.form.spread;

public class F7ItemFillBackArgs {
    private Long id;
    private String number;
    private int r;
    private int c;
    private String name;

    public int getR() {
        return r;
    }

    public void setR(int r) {
        this.r = r;
    }

    public int getC() {
        return c;
    }

    public void setC(int c) {
        this.c = c;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The item's id. */
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}

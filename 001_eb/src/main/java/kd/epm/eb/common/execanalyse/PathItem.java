/*
 * Serializable holder for one path step: a dimension key, a list of member strings, and a key and
 * a name. All four start out null. The member list is stored by reference, so changes the caller
 * makes to it afterwards show through getMemberList.
 */
package kd.epm.eb.common.execanalyse;

import java.io.Serializable;
import java.util.List;

public class PathItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String dimKey;
    private List<String> memberList;
    private String key;
    private String name;

    public String getDimKey() {
        return dimKey;
    }

    public List<String> getMemberList() {
        return memberList;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public void setDimKey(String dimKey) {
        this.dimKey = dimKey;
    }

    public void setMemberList(List<String> memberList) {
        this.memberList = memberList;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(String name) {
        this.name = name;
    }
}

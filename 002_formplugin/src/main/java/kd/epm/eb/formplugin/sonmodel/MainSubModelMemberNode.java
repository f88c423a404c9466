/*
 * Holds one member with its id, number and "!"-separated long number, plus a list of detail
 * members. The list is kept so that no two entries of different depth lie on the same path.
 * addDetailMember merges a deeper path into a shallower entry that it extends, and ignores a
 * shallower path that an existing entry already extends.
 */
package kd.epm.eb.formplugin.sonmodel;

import java.util.ArrayList;
import java.util.List;

public class MainSubModelMemberNode {

    private Long id = 0L;

    private String number;

    private String longNumber;

    private final List<MainSubModelMemberNode> detailMembers = new ArrayList<>(16);

    MainSubModelMemberNode(Long id, String number, String longNumber) {
        this.id = id;
        this.number = number;
        this.longNumber = longNumber;
    }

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

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public List<MainSubModelMemberNode> getDetailMembers() {
        return detailMembers;
    }

    /**
     *  考虑到 国家地区维度、币种维度等可选择父节点，
     *  因此会存在“中国！广东”和”中国“同时存在，因此某些情况下后添加合并、更新掉先添加的
     * @param memberNode
     */
    public void addDetailMember(MainSubModelMemberNode memberNode){

        // Both long numbers must be non-null. Paths of equal depth are never merged, so "CN!GD"
        // and "CN!SH" both stay, and an exact duplicate is appended again.
        String longNumber = memberNode.getLongNumber();
        for (MainSubModelMemberNode detailMember : detailMembers) {
            String memberLongNumber = detailMember.getLongNumber();
            String[] split = longNumber.split("!");
            String[] split1 = memberLongNumber.split("!");
            if (split.length == split1.length){
                continue;
            }

            // Trace: with "CN" stored, adding "CN!GD" rewrites that entry to the new number and
            // path instead of appending. The trailing "!" keeps "CN" from matching "CNX".
            if (longNumber.startsWith(memberLongNumber + "!")){
                detailMember.setNumber(memberNode.getNumber());
                detailMember.setLongNumber(longNumber);
                return;
            }

            // With "CN!GD" stored, adding "CN" returns without any change.
            if (memberLongNumber.startsWith(longNumber + "!")){
                return;
            }
        }

        // The node is added only when no entry of another depth lies on its path.
        detailMembers.add(memberNode);

    }
}

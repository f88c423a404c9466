/*
 * Collects member numbers of a single dimension and renders them as an OLAP filter. Members are
 * kept in insertion order without duplicates. toOlap emits a single dimension@member reference for
 * one member and a dimension.In(...) list for several.
 */
package kd.epm.eb.business.expr.expr;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 成员集合
 *
 */
public class MemberSetExpr extends AbstractExpr {

    private String dimNumber;
    public void setDimNumber(String dimNumber){
        this.dimNumber = dimNumber;
    }

    public String getDimNumber(){
        return this.dimNumber;
    }
    /**
     * 成员集合
     */
    private Set<String> members;

    /**
     * Read-only view; changes go through addMember, remove and clear.
     */
    public Set<String> getMembers(){
        return Collections.unmodifiableSet(members);
    }


    public MemberSetExpr(){
        members = new LinkedHashSet<>();
    }

    public MemberSetExpr(String dimNumber){
         this();
         this.dimNumber = dimNumber;
    }

    public void addMember(MemberExpr member){
        // Members without a number are ignored, and so are members of another dimension, compared
        // without regard to case; the dimension must be set before adding.
        if(member == null || StringUtils.isEmpty(member.getNumber())){
            return;
        }
        if(!this.getDimNumber().equalsIgnoreCase(member.getDimNumber())){
            return;
        }
        this.members.add(member.getNumber());
    }

    public boolean remove(String memberNumber){

        return this.members.remove(memberNumber);
    }

    public void clear(){
        this.members.clear();
    }

    @Override
    public String toString() {
        return super.toString();
    }

    @Override
    public String toOlap() {
        // Fails when no members were added or no dimension was set.
        if(this.members.size()==0||this.dimNumber == null){
            throw new KDBizException(ResManager.loadKDString("维度和维度成员都不能为空。", "MemberSetExpr_0", "epm-eb-business", new Object[0]));
        }
		Iterator<String> memberiterator = this.members.iterator();

        // Example: one member E1 of Entity gives Entity@E1 through MemberExpr, while E1 and E2
        // give Entity.In(E1,E2).
        if(this.members.size()==1){
            MemberExpr memberExpr = new MemberExpr();
            memberExpr.setDimNumber(this.dimNumber);
            memberExpr.setNumber(memberiterator.next());
            return memberExpr.toOlap();
        }else{
            StringBuilder str = new StringBuilder();
            str.append(this.dimNumber).append(".In").append('(');
            while(memberiterator.hasNext()){
                str.append(memberiterator.next());
                if(memberiterator.hasNext()){
                    str.append(",");
                }
            }

            str.append(')');
            return str.toString();

        }
    }
}

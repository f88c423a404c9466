/*
 * Maps a combination of members to one long by treating each member's seq as a digit whose base is
 * its dimension's member count. Dimension order in the constructor list must match the order of
 * the member array given to getCoord.
 */
package kd.epm.eb.business.expr;

import java.util.List;

public class Coordy {

    private int[] cards;

    /**
     * Product of all member counts; the constructor recomputes it from 1.
     */
    private long cart = 1L;

    public Coordy(List<Dimension> dimensions) {
        this.cards = new int[dimensions.size()];
        this.cart = 1L;
        for(int i =0;i<this.cards.length;i++){
            this.cards[i] = dimensions.get(i).getMemberCount();
            this.cart *= cards[i];
        }
    }

    public long getCoord(Member[] currentMembers) {
        long coord = currentMembers[0].getSeq();
        for(int i = 1;i<currentMembers.length;i++){
            // Mixed-radix step, e.g. counts {3,4} and seqs (2,1) give 2*4+1 = 9. A negative
            // intermediate stops the loop with -1.
            coord = coord*cards[i] + currentMembers[i].getSeq();
            if(coord<0L){
                return -1L;
            }
        }
        return coord;
    }
}

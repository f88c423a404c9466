package kd.epm.eb.common.cache.impl;

import java.io.Serializable;

/**
 * What every cached object of a model (model, dimension, view, dataset, member) has: id, number,
 * name and its order (dseq) among its peers.
 */
public abstract class BaseCache implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    /**
     * Trees order peers by this value. It is 0 when never set, and ties keep load order.
     */
    private int seq;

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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    @Override
    public String toString() {
        // Only the id and number are shown, so members with the same number can still be told
        // apart.
        return getClass().getSimpleName() + "[" + id + "," + number + "]";
    }
}

/*
 * Holds a pid string and a date kept as Integer, which, unlike int, reads null until set.
 */
package com.calbedor.game.modle;

public class Messager {

    private String pid;
    private Integer date;

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public Integer getDate() {
        return date;
    }

    public void setDate(Integer date) {
        this.date = date;
    }
}

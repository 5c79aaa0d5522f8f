/*
 * Tracks a running position against a window set by offset and limit. Each moveOn call classifies
 * the current item as before, inside or after the window, then advances the counter.
 */
package cn.talnezo.driver.opcda.controller;

public class Paging {

    private int count = 0;

    private Integer offset = 0;

    private Integer limit = 1000;

    public Integer getOffset() {
        return offset;
    }

    public void setOffset(Integer offset) {
        this.offset = offset;
    }

    public Integer getLimit() {
        return limit;
    }

    public void setLimit(Integer limit) {
        this.limit = limit;
    }

    /**
     * Returns -1 before the window, 0 inside it and 1 after it; for example, offset 2 and limit 3
     * give -1,-1,0,0,0,1 over six calls. A null offset or limit throws on unboxing.
     */
    public int moveOn() {
        int flag = 0;

        if (count < offset) {
            flag = -1;
        } else if (count >= offset + limit) {
            flag = 1;
        }

        count++;
        return flag;
    }

    @Override
    public String toString() {
        return "Paging [limit=" + limit + ", offset=" + offset + "]";
    }
}

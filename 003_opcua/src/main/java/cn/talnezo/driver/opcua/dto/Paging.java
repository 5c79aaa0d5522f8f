/*
 * Tracks a running count to place each item before, inside or after an offset-and-limit window,
 * which defaults to 0 and 1000.
 */
package cn.talnezo.driver.opcua.dto;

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

    // 计数前移一位: 未到offset返回-1, 已超出offset+limit返回1, 在分页范围内返回0
    public int moveOn() {
        // Example with offset 2 and limit 3: the first two calls return -1, the next three return
        // 0, and every later call returns 1, since count is never reset.
        int flag = 0;
        if (count < offset) {
            flag = -1;
        } else if (count >= (offset + limit)) {
            flag = 1;
        }
        count += 1;
        return flag;
    }

    @Override
    public String toString() {
        return "Paging [limit=" + limit + ", offset=" + offset + "]";
    }

}

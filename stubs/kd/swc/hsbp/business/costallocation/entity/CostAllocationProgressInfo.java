/*
 * Stand-in for the salary shared module's progress of a cost generation: how many of how many
 * are done, and the status (1 running, 2 ended).
 */
package kd.swc.hsbp.business.costallocation.entity;

public class CostAllocationProgressInfo {
    private int total;
    private int finish;
    private int status;

    public CostAllocationProgressInfo() {
    }

    public CostAllocationProgressInfo(int total, int finish, int status) {
        this.total = total;
        this.finish = finish;
        this.status = status;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getFinish() {
        return finish;
    }

    public void setFinish(int finish) {
        this.finish = finish;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}

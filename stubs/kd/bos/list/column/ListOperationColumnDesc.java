/*
 * Stand-in for the platform's operation column of a list: its key.
 */
package kd.bos.list.column;

public class ListOperationColumnDesc {
    private final String key;

    public ListOperationColumnDesc(String key) {
        this.key = key;
    }
}

/*
 * Stand-in for the platform's common filter column (the filter panel's top row).
 */
package kd.bos.filter;

public class CommonFilterColumn extends FilterColumn {

    public CommonFilterColumn(String fieldName) {
        super(fieldName);
    }
}

/*
 * Stand-in for the platform's date range editor: the two date fields of the model it edits, as its
 * metadata names them.
 */
package kd.bos.form.field;

import kd.bos.form.IFormView;

public class DateRangeEdit extends FieldEdit {
    private final String startDateFieldKey;
    private final String endDateFieldKey;

    public DateRangeEdit(String key, IFormView view, String[] fieldKeys) {
        super(key, view);
        this.startDateFieldKey = fieldKeys[0];
        this.endDateFieldKey = fieldKeys[1];
    }

    public String getStartDateFieldKey() {
        return startDateFieldKey;
    }

    public String getEndDateFieldKey() {
        return endDateFieldKey;
    }
}

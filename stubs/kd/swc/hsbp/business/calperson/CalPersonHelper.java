/*
 * Stand-in for the salary shared module's calculation-record helper: the payroll module's
 * calculation records (hsas_calperson) of a task, each of one salary file.
 */
package kd.swc.hsbp.business.calperson;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;

public class CalPersonHelper {

    /** The salary files of the task's calculation records. */
    public static List<Long> getFileIdsByTask(long calTaskId) {
        return DataStore.query("hsas_calperson", List.of(new QFilter("caltask.id", "=", calTaskId)), null).stream()
                .map(calPerson -> calPerson.getLong("salaryfile.id")).distinct().collect(Collectors.toList());
    }
}

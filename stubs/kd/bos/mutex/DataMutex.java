/*
 * Stand-in for the platform's data lock handle, on the host's lock table (kd.bos.host.Locks).
 */
package kd.bos.mutex;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.host.Locks;

public class DataMutex implements AutoCloseable {

    public static DataMutex create() {
        return new DataMutex();
    }

    /** The lock of the record in the lock group: its holder under "userid", or empty when it is free. */
    public Map<String, String> getLockInfo(String dataId, String groupId, String entityNumber) {
        Map<String, String> lockInfo = new HashMap<>(2);
        String holder = Locks.holder(groupId + "/" + dataId);
        if (holder != null) {
            lockInfo.put("userid", holder);
        }
        return lockInfo;
    }

    @Override
    public void close() throws IOException {
        // Nothing to free.
    }
}

// Stand-in for the host platform: the global id generator (one counter per JVM, shared with the entity store).
package kd.bos.id;

import kd.bos.stub.EntityStore;

public class ID {
    public static long genLongId() {
        return EntityStore.newId();
    }

    public static long[] genLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genLongId();
        }
        return ids;
    }

    public static String genStringId() {
        return String.valueOf(genLongId());
    }
}

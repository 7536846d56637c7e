package kd.bos.servicehelper;

import kd.bos.id.ID;

/**
 * Stand-in for the platform's database service: new ids for an entity.
 */
public class DBServiceHelper {

    public static String[] genStringIds(String entity, int count) {
        String[] ids = new String[count];
        for (int i = 0; i < count; i++) {
            ids[i] = ID.genStringId();
        }
        return ids;
    }

}

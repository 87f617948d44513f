// Stand-in for the host platform's ORM: new ids above every id in host.Store.
package kd.bos.orm;

import host.Store;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entityName) {
        return Store.genId();
    }
}

/*
 * Storage operations on event rows, implemented by SiloDao_Impl and used by Silo for paged
 * uploads.
 */
package io.teldano.hq_core;

import java.util.List;

interface SiloDao {

    long put(SWEvent item);

    List<Long> put(List<SWEvent> items);

    int remove(List<SWEvent> eventList);

    void removeAll();

    List<SWEvent> getAll(int limit);

    List<SWEvent> getAll(int offset, int limit);

    int count();

    List<String> getUniqueKeys();

}

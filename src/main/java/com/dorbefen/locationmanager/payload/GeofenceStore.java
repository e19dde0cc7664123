/*
 * Declares a store of task payloads: inserting JSON tasks, releasing or deleting payloads singly
 * or in lists, reading all of them or a limited batch, counting, taking the next payload, and
 * closing.
 */
package com.dorbefen.locationmanager.payload;

import java.util.List;

import org.json.JSONObject;

public interface GeofenceStore {
    boolean insert(JSONObject task, int existingTaskId);

    boolean release(TaskPayload payload);

    boolean releaseAll(List<TaskPayload> items);

    void deleteAll(List<TaskPayload> items);

    boolean delete(TaskPayload payload);

    void removeAt(int index);

    List getAll();

    List getBatch(Integer limit);

    boolean clear();

    int count();

    boolean isEmpty();

    TaskPayload next();

    void close();
}

package com.dorbefen.locationmanager.payload;

import java.util.List;

import org.json.JSONObject;

public interface GeofenceStore {
    boolean addFromJson(JSONObject params, int radius);

    boolean add(TaskPayload payload);

    boolean addAll(List<TaskPayload> items);

    void replaceAll(List<TaskPayload> items);

    boolean remove(TaskPayload payload);

    void removeAt(int index);

    List getAll();

    List getPage(Integer limit);

    boolean isOpen();

    int size();

    boolean isEmpty();

    TaskPayload getLastError();

    void clear();
}

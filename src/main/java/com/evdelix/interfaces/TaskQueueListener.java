/*
 * Buffers callbacks until a JSON result arrives. Tasks added earlier are queued and all run when
 * result is called; tasks added afterwards run at once with the stored object.
 */
package com.evdelix.interfaces;

import com.evdelix.CommonListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class TaskQueueListener {
    private List<CommonListener<JSONObject>> taskQueue = new ArrayList<>();
    private JSONObject jsonObject = null;

    public void addTask(CommonListener<JSONObject> task) {
        if (jsonObject != null) {
            task.result(jsonObject);
        } else {
            taskQueue.add(task);
        }
    }

    public void result(JSONObject jsonObject) {
        // Null results are ignored, so waiting tasks stay queued.
        if (jsonObject == null) {
            return;
        }
        this.jsonObject = jsonObject;
        for (CommonListener<JSONObject> listener : taskQueue) {
            listener.result(jsonObject);
        }
        taskQueue.clear();
    }
}

/*
 * Builds one content from JSON, with its optional transform and media file and its list of
 * actions. It also answers what the AR screen asks about it: whether it has info text or actions,
 * and whether it is audio or video. The audio test looks at the media file's url, while the video
 * test looks only at overlay_type, so a content can pass both.
 */
package com.telvato.marko.classes;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A content placed on a target by its transform, with its actions and media file.
 * Field names are the JSON keys, for Gson and for the JSONObject constructor alike.
 */
public class Contents {

    private String id;
    private String name;
    private String description;
    private String object;
    private String size;
    private String overlay_type;
    private Transform transform;
    private MediaFile mediaFile;
    private ArrayList<Actions> actions;

    public Contents(JSONObject json) {
        id = json.optString("id", null);
        name = json.optString("name", null);
        description = json.optString("description", null);
        object = json.optString("object", null);
        size = json.optString("size", null);
        overlay_type = json.optString("overlay_type", null);
        transform = json.optJSONObject("transform") != null ? new Transform(json.optJSONObject("transform")) : null;
        mediaFile = json.optJSONObject("mediaFile") != null ? new MediaFile(json.optJSONObject("mediaFile")) : null;
        // Always created here, so a content built from JSON without an actions key holds an empty
        // list.
        actions = new ArrayList<Actions>();
        JSONArray actionsArray = json.optJSONArray("actions");
        for (int i = 0; actionsArray != null && i < actionsArray.length(); i++) {
            actions.add(new Actions(actionsArray.optJSONObject(i)));
        }
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getObject() {
        return object;
    }

    public String getSize() {
        return size;
    }

    public String getOverlay_type() {
        return overlay_type;
    }

    public Transform getTransform() {
        return transform;
    }

    public MediaFile getMediaFile() {
        return mediaFile;
    }

    public ArrayList<Actions> getActions() {
        return actions;
    }

    /** A description to show in the info panel. */
    public boolean hasInfos() {
        return description != null && !description.isEmpty();
    }

    public boolean hasActions() {
        // The null check covers an object whose list was never filled, such as one not built by
        // this constructor.
        return actions != null && !actions.isEmpty();
    }

    /** An audio content plays its mp3 media file. */
    public boolean isAudio() {
        // For example, a urlPreview of "clip.MP3" counts as audio after lowercasing, while
        // "clip.mp4" does not; a missing media file or url gives false.
        return mediaFile != null && mediaFile.getUrlPreview() != null
                && mediaFile.getUrlPreview().toLowerCase().endsWith(".mp3");
    }

    /** Overlay type "2" is a video, drawn with its preview and a play sign. */
    public boolean isVideo() {
        // Putting the literal first makes a null overlay_type return false instead of failing.
        return "2".equals(overlay_type);
    }
}

/*
 * Groups the optional scale, translation and rotation of a content. Each part is built only when
 * its key holds a JSON object and is null otherwise, so callers must check each part before
 * reading its coordinates.
 */
package com.telvato.marko.classes;

import org.json.JSONObject;

/**
 * Where a content lies on its target.
 * Field names are the JSON keys, for Gson and for the JSONObject constructor alike.
 */
public class Transform {

    private Scale scale;
    private Translation translation;
    private Rotation rotation;

    public Transform(JSONObject json) {
        scale = json.optJSONObject("scale") != null ? new Scale(json.optJSONObject("scale")) : null;
        translation = json.optJSONObject("translation") != null ? new Translation(json.optJSONObject("translation")) : null;
        rotation = json.optJSONObject("rotation") != null ? new Rotation(json.optJSONObject("rotation")) : null;
    }

    public Scale getScale() {
        return scale;
    }

    public Translation getTranslation() {
        return translation;
    }

    public Rotation getRotation() {
        return rotation;
    }
}

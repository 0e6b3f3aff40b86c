/*
 * Turns JSON text with a top-level "Face" array into one FaceData per array element, copying an
 * optional name and optional x and y integer arrays.
 */
package com.km.morph.facejson;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FaceJsonParser {

    public static ArrayList<FaceData> parseFaces(String jsonString) {
        ArrayList<FaceData> faces = new ArrayList<>();
        try {
            JSONObject jsonObj = new JSONObject(jsonString);
            // If the "Face" key is missing, or the text is not valid JSON, the result is an empty
            // list.
            if (jsonObj.has("Face")) {
                JSONArray faceArray = jsonObj.getJSONArray("Face");
                for (int i = 0; i < faceArray.length(); i++) {
                    JSONObject faceObj = faceArray.getJSONObject(i);
                    FaceData faceData = new FaceData();
                    // Each field is optional, and a missing one leaves that property unset; an
                    // entry with no fields is still added.
                    if (faceObj.has("name")) {
                        faceData.setName(faceObj.getString("name"));
                    }
                    if (faceObj.has("x")) {
                        JSONArray xArray = faceObj.getJSONArray("x");
                        ArrayList<Integer> xList = new ArrayList<>();
                        for (int j = 0; j < xArray.length(); j++) {
                            xList.add(xArray.getInt(j));
                        }
                        faceData.setXs(xList);
                    }
                    if (faceObj.has("y")) {
                        JSONArray yArray = faceObj.getJSONArray("y");
                        ArrayList<Integer> yList = new ArrayList<>();
                        for (int j = 0; j < yArray.length(); j++) {
                            yList.add(yArray.getInt(j));
                        }
                        faceData.setYs(yList);
                    }
                    faces.add(faceData);
                }
            }
        } catch (Exception ex) {
            // A parse error stops the loop but keeps the faces already added: if the third entry
            // is malformed, the first two are returned.
            ex.printStackTrace();
        }
        return faces;
    }
}

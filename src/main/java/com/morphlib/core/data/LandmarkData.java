/*
 * Holds two parallel lists, with the i-th landmark at (pointsX[i], pointsY[i]); both start empty,
 * so a key missing from the JSON leaves an empty list rather than null.
 */
package com.morphlib.core.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The face landmarks of a video template's end frame, read with Gson from the template's
 * landmarks JSON: {"pointsX": [...], "pointsY": [...]}. No face: empty lists.
 */
public class LandmarkData {

    public List<Integer> pointsX = new ArrayList<>();
    public List<Integer> pointsY = new ArrayList<>();
}

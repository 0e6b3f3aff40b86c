/*
 * Holds one face's name and its x and y landmark coordinates. The setters fill it, and the getters
 * return the coordinates as plain int arrays.
 */
package com.km.morph.facejson;

import java.util.ArrayList;
import java.util.List;

public class FaceData {
    private String name;
    private ArrayList<Integer> xs;
    private ArrayList<Integer> ys;

    public FaceData() {
    }

    public String getName() {
        return name;
    }

    /**
     * Builds a new array on each call, so editing the result leaves the stored list unchanged;
     * setXs must have run first.
     */
    public int[] getXs() {
        return toIntArray(xs);
    }

    public int[] getYs() {
        return toIntArray(ys);
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show up in getYs.
     */
    public void setYs(ArrayList<Integer> ys) {
        this.ys = ys;
    }

    public void setXs(ArrayList<Integer> xs) {
        this.xs = xs;
    }

    private int[] toIntArray(List<Integer> list) {
        int[] ret = new int[list.size()];
        for (int i = 0; i < ret.length; i++)
            ret[i] = list.get(i);
        return ret;
    }
}

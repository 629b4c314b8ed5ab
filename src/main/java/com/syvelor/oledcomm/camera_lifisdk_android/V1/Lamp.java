package com.syvelor.oledcomm.camera_lifisdk_android.V1;

import Jama.LUDecomposition;

import java.util.ArrayList;
import java.util.List;

/**
 * A connected blob. label is its own id, and root is the lower label it was merged into, equal to
 * label while it is a root. Each pixel is stored as [k, l, weight].
 */
class Lamp {
    private int root;
    private int label;
    private int length;
    private int area;
    private int cx;
    private int cy;
    private int distance;
    private List<List<Integer>> pixels = new ArrayList<>();

    public Lamp(int label) {
        this.label = label;
        this.root = label;
    }

    public Lamp(int number, int k, int l, int value) {
        this.label = number;
        this.root = this.label;
        addPixel(k, l, value);
    }

    //method to add pixels to current lamp
    public void addPixel(int k, int l, int value) {
        List<Integer> singleElement = new ArrayList<>(3);
        singleElement.add(k);
        singleElement.add(l);
        singleElement.add(value);
        this.pixels.add(singleElement);
        // length caches pixels.size() and bounds the loop in getLampCentroid, so every change to
        // pixels must refresh it.
        this.length = this.pixels.size();
    }

    //method to find and set the centroid of current lamp
    public void getLampCentroid() {
        int totalWidth = 0;
        int totalHeight = 0;
        this.area = 0;

        for (int m = 0; m < length; m++) {
            this.area += this.pixels.get(m).get(2);
            totalWidth += this.pixels.get(m).get(2) * this.pixels.get(m).get(0);
            totalHeight += this.pixels.get(m).get(2) * this.pixels.get(m).get(1);
        }

        // Weighted mean truncated to int: pixels at k=2 and k=5 with weight 1 give cx 3. With no
        // pixels the division is 0.0/0, NaN, which casts to 0.
        this.cx = (int) ((double) totalWidth / this.area);
        this.cy = (int) ((double) totalHeight / this.area);
    }

    //method to add a list containing pixels of current lamp
    public void addArrayOfPixels(List<List<Integer>> image) {
        // The pixel entries are shared with the other lamp's list, not copied.
        this.pixels.addAll(image);
        this.length = this.pixels.size();
    }

    //set label
    public void setLabel(int label) {
        this.label = label;
    }

    //set root
    public void setRoot(int root) {
        this.root = root;
    }

    //set distance
    public void setDistance(int distance) {
        this.distance = distance;
    }

    //set centroid horizontal axis
    public void setCx(int cx) {
        this.cx = cx;
    }

    //set centroid vertical axis
    public void setCy(int cy) {
        this.cy = cy;
    }

    //return current lamp label
    public int getLabel() {
        return this.label;
    }

    //return current lamp root
    public int getRoot() {
        return this.root;
    }

    //return number of lamp pixels
    public int getNumberOfPixels() {
        return this.length;
    }

    //return number of lamp area
    public int getArea() {
        return this.area;
    }

    //return centroid horizontal axis
    public int getCx() {
        return this.cx;
    }

    //return centroid vertical axis
    public int getCy() {
        return this.cy;
    }

    //return current lamp distance
    public int getDistance() {
        return this.distance;
    }

    //return current lamp pixels
    public List<List<Integer>> getPixels() {
        return this.pixels;
    }

    //Method to return lamp id
    public String getTag(int[][] frame, int width, int height, LUDecomposition lu){
        // Crops a 400x400 window around the centroid, so the frame must be at least 400 on each
        // axis. The centroid is in the opened image's coordinates, 4 less than the frame's.
        int[][] subframe = Imfunctions.subFrame(frame, width, height, 400, this.cx + 4, this.cy + 4);

        return new VlcDecoder().decodeFrame(subframe, 400, 400, lu);
    }
}

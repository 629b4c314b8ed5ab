/*
 * Holds a private copy of one frame's first height*width bytes and, once lampsInit runs, the lamps
 * that Imfunctions.getLampsCoordinates returns for it.
 */
package com.syvelor.oledcomm.camera_lifisdk_android.V1;

import java.util.ArrayList;

class LifiFrame {

    private byte[] frame;
    private int height;
    private int width;
    private int[][] grayFrame;
    /**
     * Null until lampsInit runs; getLamps, getLampByID and lampsLength rely on it.
     */
    private ArrayList<Lamp> lamps;

    public LifiFrame(byte[] frame, int height, int width)
    {
        init(frame,height,width);
    }

    public LifiFrame(byte[] frame, int height, int width, boolean lampInit)
    {
        init(frame,height,width);

        if(lampInit) lampsInit();

    }

    private void init(byte[] frame, int height, int width) {
        // The source must hold at least height*width bytes and any later bytes are not copied,
        // e.g. a 640x480 frame keeps its first 307200 bytes.
        this.frame = new byte[height*width];
        // All zeros until lampsInit passes it to Imfunctions along with the copied bytes.
        this.grayFrame = new int[height][width];
        System.arraycopy(frame,0,this.frame,0, height*width);
        this.height = height;
        this.width = width;
    }

    public void lampsInit()
    {
        lamps = Imfunctions.getLampsCoordinates(frame, grayFrame, height, width);
    }

    public ArrayList<Lamp> getLamps()
    {
        return lamps;
    }

    public int[][] getGrayFrame()
    {
        return grayFrame;
    }

    public int getHeight()
    {
        return height;
    }

    public int getWidth()
    {
        return width;
    }

    public Lamp getLampByID(int lampID)
    {
        // lampID is a list index from 0 to lampsLength()-1.
        return lamps.get(lampID);
    }

    public int lampsLength()
    {
        return lamps.size();
    }
}

package com.syvelor.oledcomm.camera_lifisdk_android.V1;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/*---------------------------------------------------------------------------
 *  Functions computing and operating on images
 *---------------------------------------------------------------------------*/

class Imfunctions {

    /**
     * Finds bright blobs with two-pass connected-component labelling and returns them sorted
     * nearest the centre first. With no blob it returns one lamp at the full-frame centre, so the
     * list is never empty. As a side effect, rawByteFrame is filled with the unsigned grey values.
     */
    public static ArrayList<Lamp> getLampsCoordinates(byte[] rawframe, int rawByteFrame[][], int width, int height) {

        int binaryFrame[][];

        //calculation of the binary image
        binaryFrame = threshold(rawframe, rawByteFrame, 191, width, height);

        //noise removal
        binaryFrame = imOpenClose(binaryFrame, width, height);

        // Each of the four 3x3 erode/dilate steps trims two pixels, so the opened image is 8
        // smaller on each axis. For example, 640x480 becomes 632x472, and its coordinates are
        // offset by 4 from the raw frame.
        width -= 8;
        height -= 8;

        //a list containing all the blobs found in frame
        ArrayList<Lamp> lampList = new ArrayList<>();

        // First pass: Label the data and build up label equivalencies
        int number = 0;

        // Clearing index 0 on both axes lets the scan below read the k-1 and l-1 neighbours
        // without a bounds check.
        for (int j = 0; j < height; j++) {
            binaryFrame[0][j] = 0;
        }

        for (int k = 1; k < width; k++) {
            binaryFrame[k][0] = 0;

            for (int l = 1; l < height; l++) {

                //test if white pixel (data) is found
                if (binaryFrame[k][l] == 255)
                    if ((binaryFrame[k][l - 1] != 0) && (binaryFrame[k - 1][l] != 0)) {

                        // Both neighbours are labelled: keep the smaller label and join the two
                        // lamps' roots. Labels start at 1, and lamp n sits at list index n-1 until
                        // the reduction step.
                        if (binaryFrame[k][l - 1] < binaryFrame[k - 1][l]) {
                            binaryFrame[k][l] = binaryFrame[k][l - 1];
                            lampList.get(binaryFrame[k][l] - 1).addPixel(k, l, 1);
                            joinRoots(lampList, binaryFrame[k - 1][l], binaryFrame[k][l - 1]);
                        } else {
                            binaryFrame[k][l] = binaryFrame[k - 1][l];
                            lampList.get(binaryFrame[k][l] - 1).addPixel(k, l, 1);
                            joinRoots(lampList, binaryFrame[k][l - 1], binaryFrame[k - 1][l]);
                        }
                    } else if ((binaryFrame[k][l - 1] == 0) && (binaryFrame[k - 1][l] == 0)) {
                        // New blob: labels are handed out in increasing order, which keeps label n
                        // at index n-1.
                        number += 1;
                        binaryFrame[k][l] = number;
                        lampList.add(new Lamp(number, k, l, 1));
                    } else if (binaryFrame[k - 1][l] == 0) {
                        binaryFrame[k][l] = binaryFrame[k][l - 1];
                        lampList.get(binaryFrame[k][l] - 1).addPixel(k, l, 1);
                    } else {
                        binaryFrame[k][l] = binaryFrame[k - 1][l];
                        lampList.get(binaryFrame[k][l] - 1).addPixel(k, l, 1);
                    }
            }

        }

        //if blob exists in frame
        if (lampList.size() > 0) {
            // Reduction of label equivalence
            for (int m = lampList.size() - 1; m >= 0; m--) {
                // Walking backwards is required. A root is never higher than the label pointing to
                // it, since the smaller label always wins above, so removing index m never shifts
                // the index of the lamp receiving the pixels.
                if (lampList.get(m).getRoot() != lampList.get(m).getLabel()) {
                    lampList.get(lampList.get(m).getRoot() - 1).addArrayOfPixels(lampList.get(m).getPixels());
                    lampList.remove(m);
                }
            }

            //get centroid and distance from the center of all lamps
            for (int m = 0; m < lampList.size(); m++) {
                lampList.get(m).getLampCentroid();
                // Distance is measured to the centre of the opened image, in the same coordinates
                // as the centroid, and truncated to int for sorting.
                lampList.get(m).setDistance((int) distanceEuc(lampList.get(m).getCx(), lampList.get(m).getCy(), width / 2, height / 2));
            }


            //sort list according to the distance from the center
            Collections.sort(lampList, new Comparator<Lamp>() {
                @Override
                public int compare(final Lamp object1, final Lamp object2) {
                    return Integer.valueOf(object1.getDistance()).compareTo(object2.getDistance());
                }
            });

            //return the list
            return lampList;
        } else {
            //no blob found: use the center of the full frame
            Lamp lamp = new Lamp(1);
            lampList.add(lamp);
            // The opened image's centre, in its coordinates like a blob's centroid; 640x480 gives
            // (316, 236), which is the full frame's (320, 240).
            lampList.get(0).setCx(width / 2);
            lampList.get(0).setCy(height / 2);
            lampList.get(0).setDistance(0);
            return lampList;
        }
    }

    /*---------------------------------------------------------------------------
     *  Join the lamps of two touching labels: the higher of their roots points at the lower
     *---------------------------------------------------------------------------*/
    private static void joinRoots(ArrayList<Lamp> lampList, int label, int otherLabel) {
        // Both labels are followed to their roots first, so a merge made earlier is kept.
        while (lampList.get(label - 1).getRoot() != label) label = lampList.get(label - 1).getRoot();
        while (lampList.get(otherLabel - 1).getRoot() != otherLabel) otherLabel = lampList.get(otherLabel - 1).getRoot();
        lampList.get(Math.max(label, otherLabel) - 1).setRoot(Math.min(label, otherLabel));
    }

    /*---------------------------------------------------------------------------
     *  Convert raw camera image to grayscale binary image using a specified threshold.
     *---------------------------------------------------------------------------*/
    public static int[][] threshold(byte[] frame, int[][] rawframe, int threshold, int width, int height) {
        // Bytes are read with the height index varying fastest, so frame must hold at least
        // width*height values laid out as frame[k*height + j]. 0xff maps Java's signed byte to
        // 0..255, and values at or above threshold become 255, all others 0.
        int[][] binaryFrame;
        binaryFrame = new int[width][height];
        int i = 0, j, k;

        for (k = 0; k < width; k++) {
            for (j = 0; j < height; j++) {
                if ((frame[i] & 0xff) < threshold) {
                    binaryFrame[k][j] = 0;
                } else {
                    binaryFrame[k][j] = 255;
                }
                rawframe[k][j] = 0xff & frame[i];
                i++;
            }
        }

        return binaryFrame;
    }

    /*---------------------------------------------------------------------------
     *  Erode the binary image
     *---------------------------------------------------------------------------*/
    public static int[][] imErode(int[][] image, int width, int height) {
        // Output is 2 smaller on each axis. result[a][b] is the minimum of the 3x3 window whose
        // top-left is image[a][b], i.e. centred on image[a+1][b+1]. 256 exceeds any 8-bit value,
        // so the first read always replaces it.
        int result[][] = new int[width - 2][height - 2];

        for (int a = 0, k = 0; k < width - 2; k++, a++) {
            for (int b = 0, l = 0; l < height - 2; l++, b++) {
                int getMin = 256;
                for (int m = 0; m < 3; m++) {
                    for (int n = 0; n < 3; n++) {
                        if (image[k + m][l + n] < getMin) {
                            getMin = image[k + m][l + n];
                        }
                    }
                }
                result[a][b] = getMin;
            }
        }

        return result;
    }

    /*---------------------------------------------------------------------------
     *  Dilate the binary image
     *---------------------------------------------------------------------------*/
    public static int[][] imDilate(int[][] image, int width, int height) {
        // Same window as imErode, taking the maximum instead; an all-black window yields 0.
        int result[][] = new int[width - 2][height - 2];

        for (int a = 0, k = 0; k < width - 2; k++, a++) {
            for (int b = 0, l = 0; l < height - 2; l++, b++) {
                int getMax = 0;
                for (int m = 0; m < 3; m++) {
                    for (int n = 0; n < 3; n++) {
                        if (image[k + m][l + n] > getMax) {
                            getMax = image[k + m][l + n];
                        }
                    }
                }
                result[a][b] = getMax;
            }
        }

        return result;
    }

    /*---------------------------------------------------------------------------
     *  Execute the morphological open and close operation
     *---------------------------------------------------------------------------*/
    public static int[][] imOpenClose(int[][] image, int width, int height) {
        // Erode then dilate (opening) removes white specks smaller than the window; dilate then
        // erode (closing) fills small dark gaps. The size passed shrinks by 2 after each step, so
        // width and height must exceed 8.
        int result[][];
        result = imErode(image, width, height);
        result = imDilate(result, width - 2, height - 2);
        result = imDilate(result, width - 4, height - 4);
        result = imErode(result, width - 6, height - 6);
        return result;
    }

    /*---------------------------------------------------------------------------
     *  Crop a sub-frame from the original frame
     *---------------------------------------------------------------------------*/
    public static int[][] subFrame(int[][]image, int originalWidth, int originalHeight, int size, int centerX, int centerY) {
        // Takes a size x size block centred on (centerX, centerY), shifted back inside the image
        // where it would cross an edge. With size 400 and centerX 100, columns 0..399 are used.
        // The image must be at least size on each axis.
        int result[][] = new int[size][size];
        int tempXb = size / 2;
        int tempYb = size / 2;
        int tempXe = size / 2;
        int tempYe = size / 2;

        //get frame position according to centroid
        int xb = centerX - tempXb;
        int xe = centerX + tempXe;
        int yb = centerY - tempYb;
        int ye = centerY + tempYe;

        if (xb < 0) {
            xb = 0;
            xe = size;
        }

        if (xe > originalWidth) {
            xe = originalWidth;
            xb = originalWidth - size;
        }

        if (yb < 0) {
            yb = 0;
            ye = size;
        }

        // Only yb matters here, because every copy below takes size values starting at yb.
        if (ye > originalHeight) {
            yb = originalHeight - size;
        }

        for (int a = 0, k = xb; k < xe; k++, a++) {
            System.arraycopy(image[k], yb, result[a], 0, size);
        }

        return result;
    }

    /*---------------------------------------------------------------------------
     *  Calculate the euclidean distance between two coordinates
     *---------------------------------------------------------------------------*/
    private static double distanceEuc(double xm, double ym, double xpr, double ypr) {
        double dist = Math.pow(xm - xpr, 2) + Math.pow(ym - ypr, 2);
        dist = Math.sqrt(dist);
        return dist;
    }

    /*---------------------------------------------------------------------------
     *  Convert 2D image to 1D vector
     *---------------------------------------------------------------------------*/
    public static double[] image2Vector(int[][] image, int width, int height) {

        // One mean per width position, averaged over the height index.
        double[] result = new double[width];
        double meanValue;

        for (int a = 0; a < width; a++) {
            int sumRow = 0;
            for (int b = 0; b < height; b++) {
                sumRow += image[a][b];
            }
            meanValue = sumRow;
            meanValue /= height;
            result[a] = meanValue;
        }

        return result;
    }
}

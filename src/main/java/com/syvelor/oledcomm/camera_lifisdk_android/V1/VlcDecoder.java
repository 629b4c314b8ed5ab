/*
 * Decodes one camera frame into an 8-bit tag string. The frame becomes a sample vector and is
 * high-pass filtered with the shared LU factorization, and its positive and negative runs are
 * measured. Around each of the four longest positive runs, the run lengths are sorted into symbols
 * by thresholds taken from that window, interleaved, expanded to bits and searched for the start
 * marker and a checksummed Manchester word. Lists and result arrays live in fields that
 * decodeFrame resets and overwrites, so one decoder handles one frame at a time.
 */
package com.syvelor.oledcomm.camera_lifisdk_android.V1;

import Jama.LUDecomposition;

import android.util.Log;

import java.util.ArrayList;

class VlcDecoder {
    ArrayList<Integer> oneSq = new ArrayList<>();
    ArrayList<Integer> zerosSq = new ArrayList<>();
    ArrayList<Integer> onesLengthList;
    ArrayList<Integer> zerosLengthList;
    ArrayList<Integer> finalSq;
    ArrayList<Integer> bitSq;
    ArrayList<Integer> sbPos;
    double[] s;
    double[] s1;
    int[] onesLength;
    int[] zerosLength;
    /**
     * code receives the decoded data bits, checksum the three checksum bits and sBit the seven
     * marker bits, all written by decodeManchesterWithChecksum.
     */
    int[] code = new int[8];
    int[] checksum = new int[3];
    int[] sBit = new int[7];
    int[] posInd = new int[4];
    String tagCode;
    boolean isDecoded = false;

    public VlcDecoder()
    {
    }

    /**
     * Returns the eight data bits as a string of 0/1 digits such as 01000000, or null when no
     * candidate window passes. A must come from hpfilterInit for the length that image2Vector
     * yields.
     */
    public String decodeFrame(int[][] frame, int fw, int fh, LUDecomposition A)
    {
        // A reused decoder starts afresh, with no result or symbols left from an earlier frame.
        isDecoded = false;
        oneSq.clear();
        zerosSq.clear();
        s = Imfunctions.image2Vector(frame, fw, fh);
        s = Signals.hpfilter(A, s);
        s1 = Signals.inv(s);

        // Squared lengths of the positive runs, and, through the negated signal, of the negative
        // runs; zero samples act as separators in both.
        onesLengthList = Signals.zeroCrossing(s);
        zerosLengthList = Signals.zeroCrossing(s1);

        int lastElement= onesLengthList.get(onesLengthList.size() - 1);
        // A final entry of 0 or 1 (the input ends inside a negative run, or the last run has one
        // sample) is dropped from both lists together.
        if (lastElement <= 1){
            onesLengthList.remove(onesLengthList.size() - 1);
            zerosLengthList.remove(zerosLengthList.size() - 1);
        }

        onesLength = Signals.toArray(onesLengthList);
        zerosLength = Signals.toArray(zerosLengthList);

        boolean isInvert = Signals.isBitOneFirst(s[0]);

        // Candidate windows start at the four longest positive runs and are tried in index order
        // until one decodes.
        posInd = Signals.getMaxIndices(onesLength);

        // Segment length carries over between candidate positions once shortened
        int dataLen = 13;
        for (int i = 0; i < posInd.length && !isDecoded; i++){       //segID   = posInd(idx)
            if ((posInd[i] + dataLen) > onesLength.length){
                dataLen = onesLength.length - posInd[i];
                if (dataLen < 7){
                    break;
                }
            }

            int[] ones = new int[posInd[i] + dataLen - posInd[i]];
            System.arraycopy(onesLength, posInd[i], ones, 0, ones.length);

            int[] tempOnes = ones.clone();
            int[] tempOnesSorted = Signals.minMax(tempOnes, 1);
            // Splits one-runs into three widths. With squared lengths from 1 to 9, (9 − 1)/3 has a
            // root that rounds to 2, so the threshold is 4 and itThre is 5: 1 becomes symbol 1, 4
            // symbol 2 and 9 symbol 3.
            int onesSqThreshold = (int) (Math.pow(Math.round(Math.sqrt((tempOnesSorted[1] - tempOnesSorted[0]) / 3d)), 2));
            double itThre = tempOnesSorted[1] - onesSqThreshold;

            for (int j = 0; j < ones.length; j++){
                if (ones[j] < (onesSqThreshold)){
                    oneSq.add(1);
                }
                else if ((ones[j] >= (onesSqThreshold)) && (ones[j] <= Math.floor(itThre))){
                    oneSq.add(2);
                }
                else{
                    oneSq.add(3);
                }
            }

            // Check 0s
            if ((posInd[i] + dataLen) > zerosLength.length){
                dataLen = zerosLength.length - posInd[i];
                if (dataLen < 7){
                    break;
                }
            }

            int[] zeroCopy = new int[posInd[i] + dataLen - posInd[i]];
            System.arraycopy(zerosLength, posInd[i], zeroCopy, 0, zeroCopy.length);

            tempOnes = zeroCopy.clone();
            tempOnesSorted = Signals.minMax(tempOnes, 1);
            double zerosLradius = (tempOnesSorted[1] - tempOnesSorted[0]) / 2d;

            double mean = Signals.mean(zeroCopy);
            // When half the spread exceeds the mean, the largest value counts as an outlier and
            // the spread is taken again up to the second largest.
            if (zerosLradius > mean){
                tempOnes = zeroCopy.clone();
                tempOnesSorted = Signals.minMax(tempOnes, 2);
                zerosLradius = (tempOnesSorted[1] - tempOnesSorted[0]) / 2d;
            }

            // Example: zero runs with squared lengths 1 and 4 give a radius of 1.5 and a threshold
            // of 1, so one-sample gaps become symbol 4 (one 0) and two-sample gaps symbol 5.
            double zerosSqThreshold = Math.pow(Math.round(Math.sqrt(zerosLradius)), 2);
            for (int j = 0; j < zeroCopy.length; j++){
                if (zeroCopy[j] <= zerosSqThreshold){
                    zerosSq.add(4);
                }
                else {
                    zerosSq.add(5);
                }
            }

            // When the frame starts on a positive sample, each symbol pair begins with the zero
            // symbol; otherwise it begins with the one symbol.
            if (!isInvert){
                finalSq = Signals.getSq(zerosSq, oneSq);
            }
            else {
                finalSq = Signals.getSq(oneSq, zerosSq);
            }

            bitSq = Signals.getBits(finalSq);

            sbPos = Signals.findStartBit(bitSq);

            if (!sbPos.isEmpty()) {
                for (int j1 = 0; j1 < sbPos.size() && !isDecoded; j1++) {
                    // Decoding starts seven bits past the marker position, just after 1110010.
                    isDecoded = Signals.decodeManchesterWithChecksum(bitSq, sbPos.get(j1) + 7, code, checksum, sBit);
                }
            }

            // Symbols are appended per window, so they must be emptied before the next candidate.
            oneSq.clear();
            zerosSq.clear();
            finalSq.clear();
            bitSq.clear();
            sbPos.clear();
        }

        if (isDecoded){
            tagCode = "";
            for (int aCode : code) {
                tagCode += String.valueOf(aCode);
            }
            Log.i("VlcDecoder", "Decoding Success...");
            return tagCode;
        }
        else {
            Log.i("VlcDecoder", "Decoding fails...");
            return null;
        }
    }
}

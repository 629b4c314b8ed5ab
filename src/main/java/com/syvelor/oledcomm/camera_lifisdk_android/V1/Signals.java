/*
 * Turns a filtered light signal into decoded bits. hpfilterInit builds a second-difference
 * smoothing system (the Hodrick–Prescott form, with a weight that varies by position) and
 * LU-factors it once; hpfilter reuses that factorization to subtract the trend from each sample
 * vector. zeroCrossing and inv measure the positive and negative runs. getSq and getBits expand
 * the run symbols into a bit stream, findStartBit locates the 1110010 marker, and
 * decodeManchesterWithChecksum checks and extracts the data bits that follow it. Every method is
 * static and the class holds no state.
 */
package com.syvelor.oledcomm.camera_lifisdk_android.V1;

import Jama.LUDecomposition;
import Jama.Matrix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

class Signals {

    /**
     * Filters vctdx in place with the FIR coefficients b, using a transposed direct-form delay
     * line vctdw that starts at zero; b needs at least two entries. Example b = {0.5, 0.5}, x =
     * {2, 4}: y0 = 1 + 0 = 1, leaving w0 = 1, then y1 = 2 + 1 = 3.
     */
    public static void filter(double[] b, double[] vctdx)
    {
        int n = vctdx.length;
        int bl = b.length;
        int z = bl - 1;
        double[] vctdw = new double[z];
        double lctdx = 0;

        for (int i = 0; i < n; i++) {
            lctdx = vctdx[i];
            vctdx[i] = b[0] * lctdx + vctdw[0];
            // Shifts the delay line: each slot takes its coefficient times the current input plus
            // the next slot's old value.
            for (int k = 1; k <= bl - 2; k++){
                vctdw[k - 1] = b[k] * lctdx + vctdw[k];
            }
            vctdw[bl - 2] = b[z] * lctdx;
        }
    }

    /**
     * Builds I + diag(h)·K, where K is the n×n second-difference penalty matrix and h is a per-row
     * smoothing weight. It returns the LU factorization so that hpfilter can solve many signals of
     * length n without refactoring. With n below 4 the boundary entries fall out of range.
     */
    public static LUDecomposition hpfilterInit(int n, int smoothParam)
    {
        // Prepare for filtering
        Matrix A = new Matrix(n, n);
        Matrix I = Matrix.identity(n, n);

        Matrix h = new Matrix(n, 1);
        // Interior rows hold the stencil 1, −4, 6, −4, 1 centred on the diagonal, so row i starts
        // at column i−2.
        for (int i = 2, k = 0; i < n - 2; i++, k++) {
            A.set(i, k, 1);
            A.set(i, k + 1, -4);
            A.set(i, k + 2, 6);
            A.set(i, k + 3, -4);
            A.set(i, k + 4, 1);
        }

        // The two rows at each end use the truncated stencils 1, −2, 1 and −2, 5, −4, 1, so every
        // row of K still sums to zero.
        A.set(0, 0, 1);
        A.set(0, 1, -2);
        A.set(0, 2, 1);
        A.set(1, 0, -2);
        A.set(1, 1, 5);
        A.set(1, 2, -4);
        A.set(1, 3, 1);
        A.set(n - 1, n - 1, 1);
        A.set(n - 1, n - 2, -2);
        A.set(n - 1, n - 3, 1);
        A.set(n - 2, n - 1, -2);
        A.set(n - 2, n - 2, 5);
        A.set(n - 2, n - 3, -4);
        A.set(n - 2, n - 4, 1);

        // Filter
        h.setMatrix(0, (int)(Math.round(n / 8.0)) - 1, new int[]{0}, new Matrix((int) (Math.round(n / 8.0)), 1, 800));
        h.setMatrix((int)(Math.round(n / 8.0)), (int)(Math.round(n / 4.0)) - 1, new int[]{0}, new Matrix((int)(Math.round(n / 4.0)) - (int)(Math.round(n / 8.0)), 1, 1600));
        h.setMatrix((int)(Math.round(n / 4.0)), (int)(Math.round(n / (5.0 / 3.0))) - 1, new int[]{0}, new Matrix((int)(Math.round(n / (5.0 / 3.0))) - (int)(Math.round(n / 4.0)), 1, smoothParam));
        h.setMatrix((int)(Math.round(n / (5.0 / 3.0))), (int)(Math.round(n / (4.0 / 3.0))) - 1, new  int[]{0}, new Matrix((int)(Math.round(n / (4.0 / 3.0))) - (int)(Math.round(n / (5.0 / 3.0))), 1, 1600));
        h.setMatrix((int)(Math.round(n / (4.0 / 3.0))), (int)(Math.round(n / (20.0 / 17.0))) - 1, new int[]{0}, new Matrix((int)(Math.round(n / (20.0 / 17.0))) - (int)(Math.round(n / (4.0 / 3.0))), 1, 1100));
        h.setMatrix((int)(Math.round(n / (20.0 / 17.0))), n - 1, new int[]{0}, new Matrix(n - (int)(Math.round(n / (20.0 / 17.0))), 1, 500));

        for (int i = 0; i < n; i++) {
            // arrayTimesEquals multiplies column i by h element by element, so after the loop row
            // r of K is scaled by h[r].
            A.setMatrix(0, n - 1, new int[]{i}, A.getMatrix(0, n - 1, new int[]{i}).arrayTimesEquals(h));
        }

        A = A.plusEquals(I);
        return A.lu();
    }

    /**
     * Solves for the smooth trend with the stored factorization and returns signal minus trend as
     * a new array; the signal length must equal the n given to hpfilterInit.
     */
    public static double[] hpfilter(LUDecomposition solver, double[] vctdv)
    {
        Matrix z = new Matrix(vctdv, vctdv.length);
        z = z.minus(solver.solve(z));
        vctdv = z.getColumnPackedCopy();
        return vctdv;
    }

    /**
     * Fits a polynomial of the given degree to x sampled at positions 0..n−1, after getMu centres
     * and scales those positions into t, which is written back for the caller. Coefficients go
     * into coef highest power first, matching polyval; Jama's solve gives the exact solution for a
     * square system and a least-squares one otherwise.
     */
    public static void polyfit(double[] x, int degree, double[] coef, double[] t) {
        int i, dataSize = x.length;
        int j;

        double[][] V = new double[dataSize][degree+1];
        double[] mu = new double[2];

        getMu(mu, dataSize);

        // vandermode matrix
        for (i=0; i<dataSize; i++) {
            t[i] = (i-mu[0])/mu[1];
            V[i][degree] = 1;
        }
        // Column degree is all ones and each column to its left is t times the next, so V[i][j] =
        // t[i]^(degree−j).
        for (j=degree-1; j>=0; j--) {
            for (i=0; i<dataSize; i++) {
                V[i][j] = t[i]*V[i][j+1];
            }
        }


        Matrix A = new Matrix(V);

        Matrix b = new Matrix(x, x.length);
        Matrix c;
        c = A.solve(b);
        double [] cc = c.getColumnPackedCopy();
        for (i=0; i<cc.length; i++){
            coef[i] = cc[i];
        }
        return;
    }

    /**
     * Horner's rule with coef highest power first: coef = {2, 3}, x = 4 gives 2·4 + 3 = 11.
     */
    public static double[] polyval(double[] coef, double[] x) {
        int i;
        int dataSize = x.length;
        int coef_size = coef.length;

        double[] y = new double[dataSize];
        for (i=0; i<dataSize; i++)              y[i] = coef[0];
        for (i=1; i<coef_size; i++) {
            for (int j=0; j<dataSize; j++)      y[j] = (y[j]*x[j]) + coef[i];
        }
        return y;
    }

    /**
     * Stores the mean of 0..n−1 and the value std returns for them. For n = 5 that is 2 and 10/4 =
     * 2.5, so polyfit maps position i to (i − 2)/2.5.
     */
    public static void getMu(double[] vctdmu, int n){
        double[] y = new double[n];
        for (int i = 0; i < n; i++)                     y[i] = i;
        vctdmu[0] = mean(y);
        vctdmu[1] = std(y, vctdmu[0]);
    }

    public static double mean(double[] vector) {
        double sum = 0.0;
        int n = vector.length;
        for (int i = 0; i < n; i++)       sum += vector[i];
        // An empty vector gives 0/0, which is NaN.
        return (sum / n);
    }

    public static double mean(int[] vector) {
        double sum = 0.0;
        int n = vector.length;
        for (int i = 0; i < n; i++)       sum += vector[i];
        return (sum / n);
    }

    /**
     * Returns the summed squared deviations divided by n − 1; n = 1 divides by zero.
     */
    public static double std(double[] vector, double mean) {
        double standard_dev = 0.0;
        int n = vector.length;
        for (int i = 0; i < n; i++) {
            standard_dev += (vector[i] - mean) * (vector[i] - mean);
        }
        return standard_dev / (n-1);
    }

    /**
     * Interleaves the two symbol lists pairwise, with the first list leading each pair, and drops
     * what is left of the longer one: [1,2,3] with [4,5] gives [1,4,2,5].
     */
    public static ArrayList<Integer> getSq(ArrayList<Integer> oneSq, ArrayList<Integer> zerosSq){
        ArrayList<Integer> finalSq = new ArrayList<>();

        int firstLength = oneSq.size();
        int secondLength = zerosSq.size();
        int min = firstLength < secondLength ? firstLength : secondLength;

        for (int i = 0; i < min; i++){
            finalSq.add(oneSq.get(i)); finalSq.add(zerosSq.get(i));
        }

        return finalSq;
    }

    /**
     * Expands run symbols into bits: 1, 2 and 3 become that many 1s, 4 becomes one 0 and 5 two 0s,
     * and any other value adds nothing. [2,5,1] gives 1,1,0,0,1.
     */
    public static ArrayList<Integer> getBits(ArrayList<Integer> finalSq){
        ArrayList<Integer> bitSq = new ArrayList<>();
        for (int i = 0; i < finalSq.size(); i++) {
            switch (finalSq.get(i)) {
                case 1:
                    bitSq.add(1);
                    break;
                case 2:
                    bitSq.add(1);
                    bitSq.add(1);
                    break;
                case 3:
                    bitSq.add(1);
                    bitSq.add(1);
                    bitSq.add(1);
                    break;
                case 4:
                    bitSq.add(0);
                    break;
                case 5:
                    bitSq.add(0);
                    bitSq.add(0);
                    break;
            }
        }
        return bitSq;
    }

    /**
     * Returns every index where the next seven bits equal 1110010 exactly, that is, where the sum
     * of absolute differences is 0; fewer than seven bits give an empty list.
     */
    public static ArrayList<Integer> findStartBit(ArrayList<Integer> bitSq){
        ArrayList<Integer> sbPos = new ArrayList<>();
        int[] predefinedBitVec = {1, 1, 1, 0, 0, 1, 0};

        int lenVec = bitSq.size();
        int minDist;
        int segBegIdx;
        int predefIdx;
        for (int idx = 0; idx < lenVec - (predefinedBitVec.length - 1); idx++) {
            minDist = 0;
            segBegIdx = idx;
            predefIdx = 0;
            while (segBegIdx < idx + predefinedBitVec.length) {
                minDist += Math.abs(bitSq.get(segBegIdx)
                        - predefinedBitVec[predefIdx]);
                segBegIdx++; predefIdx++;
            }

            if (minDist == 0){
                sbPos.add(idx);
            }
        }
        return sbPos;
    }

    /**
     * Reads the 22 bits at startIdx as 11 Manchester pairs: 10 decodes to 1, 01 to 0, and equal
     * halves reject. The first eight bits form four 2-bit values and the last three a checksum,
     * and the word is accepted when their sum is 7 or 15. Example: 01 00 00 00 with checksum 110
     * gives 1 + 0 + 0 + 0 + 6 = 7. The seven bits before startIdx always go to firstBit, so
     * startIdx must be at least 7, and checksum is written even when the sum test fails.
     */
    public static boolean decodeManchesterWithChecksum(ArrayList<Integer> vctRawBits, int startIdx, int[] decodedVector,
                                                         int[] checksum, int[] firstBit){
        int[] manchesterCodeword = new int[22];
        int[] possibleTwoBitRegions = {0, 2, 4, 6, 8, 10, 12, 14, 16, 18, 20};
        int twoBitRegionIdx = 0;
        int[] vctDecodedBits = new int[possibleTwoBitRegions.length];

        // Copy predicted first bit
        for(int i = startIdx - 1, k = 6; i >= startIdx - 7; i--, k--) {
            firstBit[k] = vctRawBits.get(i);
        }
        // Indices startIdx through startIdx+21, the whole 22-bit codeword, must exist.
        if (startIdx + possibleTwoBitRegions[possibleTwoBitRegions.length - 1] + 1 < vctRawBits.size()) {
            // Copy a segment of the signal vector which could fit the 1-bit manchester encoded data of interest
            for (int i = 0; i < manchesterCodeword.length; i++){
                manchesterCodeword[i] = vctRawBits.get(startIdx);
                startIdx++;
            }
            // Do an initial test on the 1-bit Manchester detection
            for (twoBitRegionIdx = 0; twoBitRegionIdx < possibleTwoBitRegions.length; twoBitRegionIdx++){
                if (manchesterCodeword[possibleTwoBitRegions[twoBitRegionIdx]] > manchesterCodeword[possibleTwoBitRegions[twoBitRegionIdx] + 1])
                    vctDecodedBits[twoBitRegionIdx] = 1;
                else if (manchesterCodeword[possibleTwoBitRegions[twoBitRegionIdx]] < manchesterCodeword[possibleTwoBitRegions[twoBitRegionIdx] + 1])
                    vctDecodedBits[twoBitRegionIdx] = 0;
                else
                    return false;
            }

            // Extract decoded data
            System.arraycopy(vctDecodedBits, 8, checksum, 0, 3);
            // Find decoded data bin2Int
            int derivedChecksum = bin2Int(new int[]{vctDecodedBits[0], vctDecodedBits[1]}) + bin2Int(new int[]{vctDecodedBits[2], vctDecodedBits[3]})
                    + bin2Int(new int[]{vctDecodedBits[4], vctDecodedBits[5]}) + bin2Int(new int[]{vctDecodedBits[6], vctDecodedBits[7]}) + bin2Int(checksum);
            // Controlling bin2Int and embedded data bin2Int
            if (derivedChecksum == 7 || derivedChecksum == 15) {
                // Copies only as many leading decoded bits as decodedVector holds.
                System.arraycopy(vctDecodedBits, 0, decodedVector, 0, decodedVector.length);
                return true;
            }
            else return false;
        }
        else return false;
    }


    // Converts an array of binary digits (most significant first) to an integer
    private static int bin2Int(int[] binaryData){
        int decoded = 0;
        int lenData = binaryData.length;
        for (int i = 0; i < binaryData.length; i++){
            // The double from Math.pow is narrowed back to int by +=; {1, 0, 1} gives 4 + 0 + 1 =
            // 5.
            decoded += binaryData[i] * Math.pow(2, --lenData);
        }
        return decoded;
    }



    public static  double[] inv(double[] signal){                             // To make the vector invert
        double[] invertedSignal = new double[signal.length];
        for(int i = 0; i<signal.length; i++){
            invertedSignal[i] = -1 * signal[i];
        }
        return invertedSignal;
    }

    /**
     * Records the squared length of each positive run that follows a negative run, where a zero
     * counts as negative. A leading positive run is skipped, and a 0 is appended if the input ends
     * inside a negative run.
     * Example: + + - - + + + - + gives [9, 1].
     */
    public static ArrayList<Integer> zeroCrossing(double[] input){
        ArrayList<Integer> zeroCrossings = new ArrayList<>();
        int i = 0; int segmentLen;
        // Each pass consumes at least one sample, so the loop ends; an empty input gives an empty
        // list.
        while (i < input.length){
            if (input[i] > 0)
                while ((i < input.length) && (input[i] > 0)) i++;
            while ((i < input.length) && (input[i] <= 0)) i++;
            segmentLen = 0;
            while ((i < input.length) && (input[i] > 0)) {
                segmentLen++; i++;
            }
            zeroCrossings.add(segmentLen * segmentLen);
        }
        return zeroCrossings;
    }

    /**
     * Returns the indices of the four largest values, sorted by index; arr needs at least four
     * entries. Arrays.sort on objects is stable, so equal values keep the lower index first: {5,
     * 9, 1, 9, 3, 7} ranks 1, 3, 5, 0 and returns {0, 1, 3, 5}.
     */
    public static int[] getMaxIndices(int[] arr) {
        Integer[] indices = new Integer[arr.length];
        int[] result = new int[4];

        for (int i = 0; i < arr.length; i++)
            indices[i] = i;

        Arrays.sort(indices, new Comparator<Integer>() {
            @Override
            public int compare(final Integer o1, final Integer o2) {
                return Integer.valueOf(arr[o2]).compareTo(arr[o1]);
            }});

        result[0] = indices[0];
        result[1] = indices[1];
        result[2] = indices[2];
        result[3] = indices[3];

        Arrays.sort(result);
        return result;
    }

    /**
     * Sorts arr in place, then returns its minimum and its k-th largest value: {4, 1, 9, 6} with k
     * = 2 gives {1, 6}.
     */
    public static int[] minMax(int[] arr, int k){
        int[] minMax = new int[2];
        Arrays.sort(arr);
        minMax[0] = arr[0]; minMax[1] = arr[arr.length - k];
        return minMax;
    }

    public static int[] toArray(ArrayList<Integer> arrayList){
        int [] vector = new int[arrayList.size()];
        for (int i = 0; i < vector.length; i++){
            vector[i] = arrayList.get(i);
        }
        return vector;
    }

    /**
     * True when number is zero, negative or NaN.
     */
    public static boolean isBitOneFirst(double number){
        return !(number > 0);
    }
}

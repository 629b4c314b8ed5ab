package com.syvelor.oledcomm.camera_lifisdk_android.V1;

import java.util.Arrays;

/**
 * Test frames: a lamp's rolling-shutter bands along the frame's rows, made by the decoder's rules
 * (start bits 1110010, then 8 data and 3 checksum bits Manchester-coded, 10 for 1 and 01 for 0,
 * the four 2-bit data values plus the checksum summing to 7 or 15), each bit UNIT rows high.
 */
public class LampFrames {

    static final int UNIT = 6;

    static final int WIDTH = 640;
    static final int HEIGHT = 480;

    /** An NV21 640x480 frame of a lamp sending tag with its checksum. */
    public static byte[] frame(String tag) {
        int sum = 0;
        for (int i = 0; i < 8; i += 2) {
            sum += Integer.parseInt(tag.substring(i, i + 2), 2);
        }
        return bands(tag + String.format("%3s", Integer.toBinaryString((sum <= 7 ? 7 : 15) - sum)).replace(' ', '0'));
    }

    /** Luminance rows of a lamp sending the 11 bits, bright 230 and dark 30, then the NV21 chroma. */
    static byte[] bands(String data) {
        StringBuilder bits = new StringBuilder("1110010");
        for (char bit : data.toCharArray()) {
            bits.append(bit == '1' ? "10" : "01");
        }
        byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
        for (int row = 0; row < HEIGHT; row++) {
            byte value = (byte) (bits.charAt(row / UNIT % bits.length()) == '1' ? 230 : 30);
            Arrays.fill(frame, row * WIDTH, (row + 1) * WIDTH, value);
        }
        return frame;
    }

    /** A frame of one grey level, with no bands: no lamp when dark, an unreadable one when bright. */
    static byte[] plain(int value) {
        byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
        Arrays.fill(frame, 0, WIDTH * HEIGHT, (byte) value);
        return frame;
    }
}

package net.mirivex.sassvault;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the letter-icon library's colour generator (outside code that no registry serves):
 * the same key always gets the same colour of a fixed palette.
 */
class ColorGenerator {
    static final ColorGenerator MATERIAL = new ColorGenerator(Arrays.asList(
            0xffe57373, 0xfff06292, 0xffba68c8, 0xff9575cd, 0xff7986cb, 0xff64b5f6,
            0xff4fc3f7, 0xff4dd0e1, 0xff4db6ac, 0xff81c784, 0xffaed581, 0xffff8a65));

    private final List<Integer> mColors;

    private ColorGenerator(List<Integer> colors) {
        mColors = colors;
    }

    int getColor(Object key) {
        return mColors.get(Math.abs(key.hashCode() % mColors.size()));
    }
}

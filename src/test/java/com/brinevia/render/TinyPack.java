/*
 * Writes a tiny resource pack into a folder for the render tests: JSON files (single quotes stand
 * for double quotes) and PNGs painted by a function of x and y.
 */
package com.brinevia.render;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.IntBinaryOperator;

import javax.imageio.ImageIO;

final class TinyPack {

    final Path root;

    TinyPack(Path root) { this.root = root; }

    TinyPack json(String path, String json) throws IOException {
        Path f = root.resolve(path);
        Files.createDirectories(f.getParent());
        Files.writeString(f, json.replace('\'', '"'));
        return this;
    }

    TinyPack png(String path, int w, int h, IntBinaryOperator argb) throws IOException {
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) im.setRGB(x, y, argb.applyAsInt(x, y));
        Path f = root.resolve(path);
        Files.createDirectories(f.getParent());
        ImageIO.write(im, "png", f.toFile());
        return this;
    }

    /** A cube model from 0 to 16 with every face on texture #all, plus extra top-level JSON. */
    static String cube(String textures, String extra) {
        StringBuilder faces = new StringBuilder();
        for (String f : new String[]{"down", "up", "north", "south", "west", "east"})
            faces.append(faces.isEmpty() ? "" : ",").append("'").append(f).append("':{'texture':'#all'}");
        return "{'textures':" + textures + ",'elements':[{'from':[0,0,0],'to':[16,16,16],'faces':{"
                + faces + "}}]" + (extra.isEmpty() ? "" : "," + extra) + "}";
    }
}

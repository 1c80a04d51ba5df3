// Stand-in for Sharp's SVG loader (not served): hands the parsing and drawing on to AndroidSVG.
// A missing or unreadable file throws.
package com.pixplicity.sharp;

import com.caverock.androidsvg.SVG;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class Sharp {
    private final File file;

    private Sharp(File file) {
        this.file = file;
    }

    public static Sharp loadFile(File file) {
        return new Sharp(file);
    }

    public SharpPicture getSharpPicture() {
        try (InputStream in = new FileInputStream(file)) {
            return new SharpPicture(SVG.getFromInputStream(in).renderToPicture());
        } catch (Exception e) {
            throw new IllegalArgumentException("unable to read SVG " + file, e);
        }
    }
}

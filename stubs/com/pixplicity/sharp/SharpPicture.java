// Stand-in for Sharp's SharpPicture (see Sharp): the drawn SVG.
package com.pixplicity.sharp;

import android.graphics.Picture;

public class SharpPicture {
    private final Picture picture;

    SharpPicture(Picture picture) {
        this.picture = picture;
    }

    public Picture getPicture() {
        return picture;
    }
}

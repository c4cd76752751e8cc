/*
 * Returns a new, empty PictureInPictureParams.Builder, so callers set options and build the params
 * themselves.
 */
package com.pelviren.shipping;

import android.app.PictureInPictureParams;

// Creates a PictureInPictureParams.Builder (API 26+).
public abstract class PipParamsFactory {

    public static PictureInPictureParams.Builder createBuilder() {
        return new PictureInPictureParams.Builder();
    }
}

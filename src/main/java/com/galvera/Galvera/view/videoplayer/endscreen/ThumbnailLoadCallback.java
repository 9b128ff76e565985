/*
 * Receives a suggested video's thumbnail from ImageLoader on the main thread and sets it on that
 * tile's image view; each tile has its own callback, so every load lands in its own tile.
 */
package com.galvera.Galvera.view.videoplayer.endscreen;

import android.graphics.Bitmap;

import com.galvera.Galvera.image.ImageLoader;
import com.galvera.Galvera.view.GalveraImageView;

/**
 * Shows a suggested video's loaded thumbnail; on failure the placeholder stays.
 */
final class ThumbnailLoadCallback implements ImageLoader.Callback {
    private final GalveraImageView thumbImage;

    ThumbnailLoadCallback(EndscreenView endscreen, GalveraImageView thumbImage) {
        this.thumbImage = thumbImage;
    }

    @Override
    public void onImageLoaded(Bitmap bitmap) {
        thumbImage.setImageBitmap(bitmap);
    }
}

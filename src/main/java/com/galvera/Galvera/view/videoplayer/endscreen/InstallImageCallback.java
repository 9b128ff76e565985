/*
 * Receives the game icon from ImageLoader on the main thread, so it can set the image view
 * directly; a failed load passes null through to setImageBitmap.
 */
package com.galvera.Galvera.view.videoplayer.endscreen;

import android.graphics.Bitmap;

import com.galvera.Galvera.image.ImageLoader;
import com.galvera.Galvera.view.GalveraImageView;

/**
 * Shows the game's icon on the install button.
 */
final class InstallImageCallback implements ImageLoader.Callback {
    private final GalveraImageView installImage;

    InstallImageCallback(EndscreenView endscreen, GalveraImageView installImage) {
        this.installImage = installImage;
    }

    @Override
    public void onImageLoaded(Bitmap bitmap) {
        installImage.setImageBitmap(bitmap);
    }
}

package com.galvera.Galvera.view;

import android.content.Intent;
import android.net.Uri;

import com.galvera.Galvera.Galvera;
import com.galvera.Galvera.data.GameData;

/**
 * Opens the game's page in the app store.
 */
public final class OpenStoreTask implements Runnable {
    private final GameData game;

    public OpenStoreTask(GameData game) {
        this.game = game;
    }

    @Override
    public void run() {
        // NEW_TASK lets this start from Galvera.context even when that context is not an Activity,
        // which Android would otherwise reject.
        Galvera.context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + game.packageName))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}

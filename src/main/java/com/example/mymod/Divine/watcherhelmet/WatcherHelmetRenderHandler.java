package com.example.mymod.Divine.watcherhelmet;

import java.util.List;

/**
 * Client state for the Watcher helmet's spectators: the last snapshot the server sent. Drawing
 * the spectators needs art the project does not have, so nothing is drawn from it yet.
 */
public final class WatcherHelmetRenderHandler {

    private static List<?> spectators = List.of();

    private WatcherHelmetRenderHandler() {}

    public static void updateSpectatorSnapshots(List<?> snapshots) {
        spectators = snapshots == null ? List.of() : List.copyOf(snapshots);
    }
}

/*
 * Test helpers that act on the player screen as a user would: lay out the track list, read text
 * and visibility, feed in a playlist through the playlist manager service, and select context menu
 * items. row lays the RecyclerView out at a fixed phone size before asking for a view holder, and
 * the context menu helpers rely on it to reach a row's view. Every action is followed by
 * Host.settle or Host.runUntil, so the activity's queued work has run before a test reads the
 * result.
 */
package com.dorsaro.asmaul.husna.lengkap;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * What a person sees and touches on the player screen.
 */
final class Screen {

    private Screen() {
    }

    /** The list's row at the position, laid out as on a phone. */
    static View row(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Measuring and laying out in a 480 by 800 box makes the list bind view holders. Without
        // it findViewHolderForAdapterPosition returns null and itemView throws; a position outside
        // the laid-out rows gives null in the same way.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Throws ClassCastException if the view is not a TextView, and NullPointerException if the id
     * is not on screen.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Hands the screen a playlist the way the playlist manager does: saved to a file, loaded back
     * and broadcast.
     */
    static void showPlaylist(Activity activity, AudioItem... tracks) {
        // Built like the manager's own playlist: the same id, the given tracks in order, and the
        // current time as timestamp, so LOAD does not turn the file down as old.
        Playlist.Builder builder = new Playlist.Builder(activity);
        builder.id = "Audio122676/playlist_580498_574534_122676";
        builder.items = new ArrayList<>(Arrays.asList(tracks));
        builder.timestamp = System.currentTimeMillis();
        // The built playlist becomes the manager's current one, which SAVE then writes to
        // given.json.
        Audio122676_PlaylistManager.setCurrentPlaylist(builder.build());
        String manager = "com.dorsaro.asmaul.husna.lengkap.Audio122676.PlaylistManager.action.";
        // SAVE is started before LOAD because LOAD reads the file SAVE writes.
        for (String action : new String[]{"SAVE", "LOAD"}) {
            activity.startService(new Intent(manager + action, null, activity, Audio122676_PlaylistManager.class)
                    .putExtra("com.dorsaro.asmaul.husna.lengkap.PlaylistManager.extra.FILENAME", "given.json"));
        }
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Waits until the adapter holds exactly these tracks and its first item equals the first
        // given track, so a bundled list of the same size does not pass.
        Host.runUntil(() -> list.getAdapter().getItemCount() == tracks.length
                && ((TrackListAdapter) list.getAdapter()).playlist.getItem(0).equals(tracks[0]));
    }

    static AudioItem track(AudioItem.Type type, String title, String uri) {
        AudioItem.Builder track = new AudioItem.Builder();
        track.type = type;
        track.title = title;
        track.uri = uri;
        // Every test track gets a description made from its title, for example "About Radio".
        track.description = "About " + title;
        return track.build();
    }

    /** Selects a track's context item of the group, as a menu holding it would. */
    static void selectItem(Activity activity, int groupId, int position) {
        // The menu item's group is groupId and its id is position. Unlike selectContextItem, this
        // does not go through the row's own menu.
        activity.onContextItemSelected(new ContextMenuBuilder(activity).add(groupId, position, 0, ""));
        Host.settle();
    }

    /** Long-presses the row and selects the context menu item of the group, if it is offered. */
    static boolean selectContextItem(Activity activity, int position, int groupId) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // The row builds its own context menu, so only items the screen actually offers for that
        // row are seen.
        row(activity, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // The first item of the group is selected. When the row offers none, nothing is
            // selected and the method returns false.
            if (item.getGroupId() == groupId) {
                activity.onContextItemSelected(item);
                Host.settle();
                return true;
            }
        }
        return false;
    }
}

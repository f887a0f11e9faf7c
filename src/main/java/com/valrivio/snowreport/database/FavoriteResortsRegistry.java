/*
 * Keeps one process-wide, in-memory list of favourite resorts. The list is filled from the
 * database on the first read and then changed by the add, remove and setter methods. Each change
 * that finds its resort sends a local broadcast with ACTION_FAVORITE_RESORT_REGISTRY_CHANGED, so
 * listeners can reload. Every public method is static synchronized, so the list and the loaded
 * flag share the class lock. The setters and the remove method do not load the list first. Before
 * the first read the list is empty, so they change nothing and send no broadcast.
 */
package com.valrivio.snowreport.database;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.valrivio.snowreport.R;
import com.valrivio.snowreport.ReiSnowReportApplication;
import com.valrivio.snowreport.model.Resort;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class FavoriteResortsRegistry {

    /**
     * Action of the local broadcast sent after a change. The intent carries no extras, so
     * receivers must read the registry again to see what changed.
     */
    public static String ACTION_FAVORITE_RESORT_REGISTRY_CHANGED = "com.valrivio.snowreport.database.FAVORITE_RESORTS_REGISTRY_CHANGED";

    /**
     * Upper bound on the list size. Only addFavoriteResortToList checks it.
     */
    private static final int MAX_RESORTS_ALLOWED = 15;

    /**
     * Set once the database rows have been copied into the list. This class never resets it, so
     * later database changes are not reread.
     */
    private static boolean sLoadedFromDb = false;

    private static List<Resort> sFavoriteResortsList = new ArrayList<>();

    public synchronized static boolean hasFavoriteResorts(Context context) {
        List<Resort> favoriteResorts = getFavoriteResortsInternal(context);
        return favoriteResorts != null && !favoriteResorts.isEmpty();
    }

    public synchronized static List<Resort> getFavoriteResorts(Context context) {
        List<Resort> favoriteResorts = getFavoriteResortsInternal(context);
        return Collections.unmodifiableList(favoriteResorts);
    }

    /**
     * Loads lazily and returns the live mutable list. Public callers get a read-only view of it
     * through getFavoriteResorts.
     */
    private synchronized static List<Resort> getFavoriteResortsInternal(Context context) {
        if(!sLoadedFromDb) {
            DatabaseHelper db = DatabaseHelper.getSingleton(context);
            // addAll appends to whatever is already in the list. The flag makes this run only once
            // per process; a second run would add every favourite twice.
            sFavoriteResortsList.addAll(db.fetchFavoriteResorts());
            sLoadedFromDb = true;
            db.close();
        }
        return sFavoriteResortsList;
    }

    public synchronized static void setNotificationEnabled(int resortId, boolean wantsSnowNotificationsForConditions) {
        boolean modified = false;

        // The loop does not stop at the first match, so every entry with this id is updated. Only
        // one broadcast follows, however many entries matched.
        for(Resort resort : sFavoriteResortsList) {
            if(resort.getId() == resortId) {
                resort.setUserWantsToBeNotifiedOfConditions(wantsSnowNotificationsForConditions);
                modified = true;
            }
        }

        if(modified) {
            FavoriteResortsRegistry.broadcastChange();
        }
    }

    public synchronized static void setNotifyConditionSnowDepth(int resortId, int snowDepth) {
        boolean modified = false;

        for(Resort resort : sFavoriteResortsList) {
            if(resort.getId() == resortId) {
                resort.setNotifyConditionSnowDepth(snowDepth);
                modified = true;
            }
        }

        if(modified) {
            FavoriteResortsRegistry.broadcastChange();
        }
    }

    public synchronized static void setNotificationServerId(int resortId, int serverId) {
        boolean modified = false;
        for(Resort resort : sFavoriteResortsList) {
            if(resort.getId() == resortId) {
                resort.setNotifyConditionsServerId(serverId);
                modified = true;
            }
        }

        if(modified) {
            FavoriteResortsRegistry.broadcastChange();
        }
    }

    public synchronized static boolean addFavoriteResortToList(Context context, int resortId) {
        // Rejects the add with a long toast once the list holds MAX_RESORTS_ALLOWED entries. This
        // is the only case that returns false. The list is loaded first, so the database's
        // favourites count and are not added again by a later first read.
        if (getFavoriteResortsInternal(context).size() >= MAX_RESORTS_ALLOWED) {
            Toast.makeText(context, context.getString(R.string.max_resorts_reached, MAX_RESORTS_ALLOWED), Toast.LENGTH_LONG).show();
            return false;
        } else {
            DatabaseHelper db = DatabaseHelper.getSingleton(context);
            Resort resort = db.fetchResort(resortId);
            // An unknown id leaves the list unchanged and sends no broadcast, but the method still
            // returns true.
            if(resort != null) {
                // The flag is set on the freshly fetched Resort. When the id is already listed,
                // this object is dropped and the listed one is kept, yet a broadcast is still
                // sent.
                resort.setFavorite(true);
                if(!isInFavoritesList(resortId)) {
                    sFavoriteResortsList.add(resort);
                }
                broadcastChange();
            }

            return true;
        }
    }

    public synchronized static void removeFavoriteResortFromList(int resortId) {
        // Uses an explicit iterator so the entry can be removed during the walk without a
        // ConcurrentModificationException. It stops after the first match.
        Iterator<Resort> iter = sFavoriteResortsList.iterator();

        while (iter.hasNext()) {
            Resort resort = iter.next();
            if (resort.getId() == resortId) {
                iter.remove();
                broadcastChange();
                break;
            }
        }
    }

    private static boolean isInFavoritesList(int resortId) {
        return findResort(resortId) != null;
    }

    private static Resort findResort(int resortId) {
        // Defensive check only: the field is initialised to an empty list and never reassigned in
        // this class.
        if(sFavoriteResortsList != null) {
            for(Resort resort : sFavoriteResortsList) {
                if(resort.getId() == resortId) {
                    return resort;
                }
            }
        }
        return null;
    }

    private static void broadcastChange() {
        Intent i = new Intent(ACTION_FAVORITE_RESORT_REGISTRY_CHANGED);
        // Uses the application context, so callers need not pass a Context to send the change
        // broadcast.
        LocalBroadcastManager.getInstance(ReiSnowReportApplication.getAppContext()).sendBroadcast(i);
    }
}

/*
 * Collects the stored favourites of type 1 off the UI thread, puts them into the connector as a
 * map, sets its result to 1 and returns it.
 */
package de.norlalin.htd.android.lib.task;

import android.content.Context;
import android.os.AsyncTask;

import de.norlalin.htd.android.lib.config.ExternalConnector;
import de.norlalin.htd.android.lib.database.DatabaseHelper;
import de.norlalin.htd.android.lib.dbobj.KvpRecord2;

import java.util.HashMap;

/**
 * Start function 60: hands the ticket favourites (id -> title) to the calling app, which can open
 * one of them with start function 30.
 */
public class FavoritesSyncTask extends AsyncTask<Void, Void, ExternalConnector> {

    private final Context context;
    private final ExternalConnector connector;

    public FavoritesSyncTask(Context context, ExternalConnector connector) {
        this.context = context;
        this.connector = connector;
    }

    @Override
    protected ExternalConnector doInBackground(Void... params) {
        HashMap<Integer, String> favorites = new HashMap<Integer, String>();
        for (KvpRecord2 favorite : DatabaseHelper.getInstance(context).getAllFavorites()) {
            if (favorite.getType() == 1) {
                // The title keeps only the display name's part before the first '#', so "Home#2"
                // becomes "Home" and a name without '#' stays whole. A later favourite with the
                // same record id replaces an earlier one.
                favorites.put(favorite.getRecordId(), favorite.getDisplayName().split("#")[0]);
            }
        }
        connector.setFavoriten(favorites);
        connector.setResult(1);
        return connector;
    }
}

/*
 * Mirrors the server's wood quality list into the local provider for the active account, on a
 * background thread. doInBackground fetches /wood_qualities and keeps the entries with an id above
 * 5. It queues an insert for each kept entry, and a hidden=1 update for every visible local row
 * above 5 that the server no longer lists, then applies them all in one applyBatch call. It
 * returns the kept items, or null when the request fails or gets a non-200 status. Parse and batch
 * failures are only printed, and any list built by then is returned.
 */
package app.measurement2;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.RemoteException;

import ee.almemex.db.MyContentProvider;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;

import app.measure.AppLog;
import app.timber.model.CounterItem;
import app.tools.AppComponent;

public class WoodQualitySyncTask extends AsyncTask<Void, Void, ArrayList<CounterItem>> {

    private Context context;

    public WoodQualitySyncTask(Context context) {
        this.context = context;
    }

    @Override
    protected ArrayList<CounterItem> doInBackground(Void... params) {
        String baseUrl = AppComponent.getInstance().getBaseUrl();
        HttpResponse response = new HttpClient().request(context, baseUrl, "/wood_qualities", HttpClient.HttpMethod.GET,
                HttpClient.RequestMode.SYNC, null, true);

        ArrayList<CounterItem> woodQualities = null;

        if (response.isSuccessful() && response.getStatusCode() == 200) {
            try {
                String jsonString = response.getBody();
                JSONArray jArray = new JSONArray(jsonString);

                woodQualities = new ArrayList<>();
                for (int i = 0; i < jArray.length(); i++) {
                    int itemId = jArray.getJSONObject(i).getInt("id");
                    if (itemId > 5) { // ids 1..5 are not stored
                        String name = jArray.getJSONObject(i).getString("name");
                        woodQualities.add(new CounterItem(itemId, name));
                    }
                }

                ArrayList<Integer> localIds = new ArrayList<>();
                // Rows already hidden, and rows with id 5 or less, are never queued for hiding
                // again.
                String selection = "_id > 5" + " AND account_id=" + AppComponent.getInstance().getAccountStore().getActiveAccountId(context) + " AND (hidden IS NULL OR hidden = 0)";
                // Sorting by _id ASC is what lets Collections.binarySearch below work on localIds.
                Cursor cursor = context.getContentResolver().query(MyContentProvider.woodQualityUri, new String[] {"_id"}, selection, null, "_id ASC");
                while (cursor.moveToNext()) {
                    localIds.add(cursor.getInt(0));
                }
                cursor.close();

                ArrayList<ContentProviderOperation> actions = new ArrayList<>();

                for (CounterItem woodQuality : woodQualities) {
                    // Each id the server still lists is removed from localIds, so only rows the
                    // server dropped are left.
                    int index = Collections.binarySearch(localIds, woodQuality.getId());
                    if (index >= 0) {
                        // remove(int) removes by position, so the index from binarySearch is used.
                        // Example: localIds [6, 7, 9] and server ids 7 and 12. binarySearch(7) is
                        // 1, and removing it leaves [6, 9]. 12 gives a negative index and is
                        // skipped.
                        localIds.remove(index);
                    }

                    ContentValues values = new ContentValues();
                    values.put("_id", woodQuality.getId());
                    // Each row is tagged with the active account id, which matches the filter of
                    // the local query.
                    values.put("account_id", AppComponent.getInstance().getAccountStore().getActiveAccountId(context));
                    values.put("name", woodQuality.getName());
                    values.put("hidden", 0);

                    actions.add(ContentProviderOperation.newInsert(MyContentProvider.woodQualityUri)
                            .withValues(values)
                            .build());
                }

                // Ids left here were visible locally but are absent from the server list. In the
                // example, 6 and 9 get hidden=1 rather than being deleted.
                for (int id : localIds) {
                    ContentValues values = new ContentValues();
                    values.put("hidden", 1);
                    actions.add(ContentProviderOperation.newUpdate(MyContentProvider.woodQualityUri)
                            .withValues(values)
                            .withSelection("_id = " + id, null)
                            .build());
                }

                // All inserts and updates go to the provider in one batch; an
                // OperationApplicationException from it is only printed.
                context.getContentResolver().applyBatch("ee.almemex.counter.AlmeMex", actions);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (OperationApplicationException e) {
                e.printStackTrace();
            }
        }

        if (woodQualities != null) {
            // Logged only after a 200 response; the count excludes ids 5 and under.
            AppLog.logDebug("Received " + woodQualities.size() + " timber qualities");
        }

        return woodQualities;
    }
}

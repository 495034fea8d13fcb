/*
 * Refreshes the local wood type list for the active account from the server, on a background
 * thread. doInBackground GETs /wood_types, keeps the entries whose id exceeds 10, and collects the
 * visible local ids above 10 in ascending order. It then builds one batch that inserts every kept
 * entry and sets hidden=1 on each local id the server omitted. The kept entries are returned, or
 * null when the response failed or was not 200. JSON, remote and batch exceptions are only
 * printed, and any partly built list becomes the result.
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
import app.timber.model.CounterEntry;
import app.tools.AppComponent;

public class WoodTypeSyncTask extends AsyncTask<Void, Void, ArrayList<CounterEntry>> {

    private Context context;

    public WoodTypeSyncTask(Context context) {
        this.context = context;
    }

    @Override
    protected ArrayList<CounterEntry> doInBackground(Void... params) {
        String baseUrl = AppComponent.getInstance().getBaseUrl();
        HttpResponse response = new HttpClient().request(context, baseUrl, "/wood_types", HttpClient.HttpMethod.GET,
                HttpClient.RequestMode.SYNC, null, true);

        ArrayList<CounterEntry> timberTypes = null;
        try {
            if (response.isSuccessful() && response.getStatusCode() == 200) {
                String jsonString = response.getBody();
                JSONArray jArray = new JSONArray(jsonString);

                timberTypes = new ArrayList<>();
                for (int i = 0; i < jArray.length(); i++) {
                    int itemId = jArray.getJSONObject(i).getInt("id");
                    if (itemId > 10) { // ids 1..10 are not stored
                        String name = jArray.getJSONObject(i).getString("name");
                        timberTypes.add(new CounterEntry(itemId, name));
                    }
                }

                ArrayList<Integer> localIds = new ArrayList<>();
                // Hidden rows and ids of 10 and below are excluded, so they are never matched or
                // hidden again.
                String selection = "_id > 10" + " AND account_id=" + AppComponent.getInstance().getAccountStore().getActiveAccountId(context) + " AND (hidden IS NULL OR hidden = 0)";
                // The binary search over localIds in the loop below needs this ascending order.
                Cursor cursor = context.getContentResolver().query(MyContentProvider.woodTypeUri, new String[] {"_id"}, selection, null, "_id ASC");
                while (cursor.moveToNext()) {
                    localIds.add(cursor.getInt(0));
                }
                cursor.close();

                ArrayList<ContentProviderOperation> actions = new ArrayList<>();

                for (CounterEntry timberType : timberTypes) {
                    // Each id the server still lists is removed from localIds, so only rows the
                    // server dropped are left.
                    int index = Collections.binarySearch(localIds, timberType.getId());
                    if (index >= 0) {
                        // The search yields a position, and the int overload of remove drops that
                        // position. With localIds [11, 14, 20] and server ids 14 and 30, 14 is
                        // found at 1 and removed, leaving [11, 20]. 30 is not found.
                        localIds.remove(index);
                    }

                    ContentValues values = new ContentValues();
                    values.put("_id", timberType.getId());
                    // Tagging each row with the active account id matches the account filter of
                    // the local query.
                    values.put("account_id", AppComponent.getInstance().getAccountStore().getActiveAccountId(context));
                    values.put("name", timberType.getName());
                    values.put("hidden", 0);

                    actions.add(ContentProviderOperation.newInsert(MyContentProvider.woodTypeUri)
                            .withValues(values)
                            .build());
                }

                // What remains are visible local types the server no longer returns. They are
                // hidden, not deleted, so in the example 11 and 20 become hidden=1.
                for (int id : localIds) {
                    ContentValues values = new ContentValues();
                    values.put("hidden", 1);
                    actions.add(ContentProviderOperation.newUpdate(MyContentProvider.woodTypeUri)
                            .withValues(values)
                            .withSelection("_id = " + id, null)
                            .build());
                }

                // One applyBatch call sends the inserts and then the updates, in the order they
                // were added.
                context.getContentResolver().applyBatch("ee.almemex.counter.AlmeMex", actions);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }

        if (timberTypes != null) {
            // Logged only after a 200 response; the count leaves out ids of 10 and under.
            AppLog.logDebug("Received " + timberTypes.size() + " timberTypes");
        }

        return timberTypes;
    }

    @Override
    protected void onPostExecute(ArrayList<CounterEntry> result) {

    }
}

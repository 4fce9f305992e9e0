/*
 * Stores a list of advertisements as JSON under "campaigns" through LocalStore. Each call reads
 * the whole list, changes it and writes it back. PlaceStore adds one entry for each identified
 * entry that comes with an advertisement.
 */
package sdk.core.engine.ads.campaign;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.loplat.placeengine.PlengiResponse;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import sdk.core.engine.storage.LocalStore;

/** Keeps the campaigns of the advertisements that came with entered places. */
public class CampaignTracker {
    /**
     * Public so that tests can reset it to null; the next getInstance then builds a new one.
     */
    public static CampaignTracker instance;

    private final Context context;

    public static synchronized CampaignTracker getInstance(Context context) {
        if (instance == null) {
            // Holds the application context, so any context can be passed in without being kept.
            instance = new CampaignTracker(context.getApplicationContext());
        }
        return instance;
    }

    private CampaignTracker(Context context) {
        this.context = context;
    }

    public List<PlengiResponse.Advertisement> getCampaigns() {
        List<PlengiResponse.Advertisement> campaigns = LocalStore.getInstance(context)
                .read("campaigns", new TypeToken<List<PlengiResponse.Advertisement>>() {}.getType());
        // A missing list reads as null and is replaced by an empty list, so callers never get
        // null.
        return campaigns == null ? new ArrayList<PlengiResponse.Advertisement>() : campaigns;
    }

    public void addCampaign(PlengiResponse.Advertisement advertisement) {
        List<PlengiResponse.Advertisement> campaigns = getCampaigns();
        // There is no duplicate check: adding the same campaign twice keeps two entries.
        campaigns.add(advertisement);
        LocalStore.getInstance(context).write("campaigns", campaigns);
    }

    public void cancelCampaign(int campaignId) {
        List<PlengiResponse.Advertisement> campaigns = getCampaigns();
        // Removes every entry with this id, not just the first one.
        for (Iterator<PlengiResponse.Advertisement> it = campaigns.iterator(); it.hasNext(); ) {
            if (it.next().campaign_id == campaignId) {
                it.remove();
            }
        }
        LocalStore.getInstance(context).write("campaigns", campaigns);
    }
}

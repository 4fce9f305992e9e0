/*
 * Plain data that goes to the app's listener and is also parsed from the place server's answer. A
 * response has a type (place event or tracking), an event kind, a result code, and optionally a
 * place and an advertisement. The place's enter flag and advertisement come from the server's
 * JSON, and PlaceStore uses them to decide whether an entry is reported.
 */
package com.loplat.placeengine;

import android.content.Context;

/**
 * What the engine hands to the app. Field names are kept as they are, so Gson reads and writes the
 * place server's JSON with them.
 */
public class PlengiResponse {
    public static final int TYPE_PLACE_EVENT = 1;
    public static final int TYPE_PLACE_TRACKING = 2;

    /**
     * TYPE_PLACE_EVENT or TYPE_PLACE_TRACKING, chosen from the stored response mode by
     * ScanPolicy.toResponseType.
     */
    public int type;
    /** 1: entered, 2: left. */
    public int placeEvent;
    /**
     * EngineTest expects 7 here after scans made while no server address is set.
     */
    public int result;
    public Place place;
    public Advertisement advertisement;

    public PlengiResponse(Context context) {
    }

    public static class Place {
        /**
         * Positive for a place the server knows; 0 for an unidentified stay, which PlaceStore
         * creates with the name "unknown".
         */
        public long loplatid;
        public String name;
        public String category_code;
        /** The stay's start (elapsedRealtime) while it lasts, its length in seconds once it ends. */
        public long duration_time;
        /**
         * Set from the server's answer; PlaceStore reports an entry only for a positive loplatid
         * with this flag true.
         */
        public boolean enter;
        public Advertisement advertisement;

        public boolean isEnter() {
            return enter;
        }

        public long getDuration_time() {
            return duration_time;
        }

        public void setDuration_time(long duration_time) {
            this.duration_time = duration_time;
        }

        public void setLoplatid(long loplatid) {
            this.loplatid = loplatid;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setCategory_code(String category_code) {
            this.category_code = category_code;
        }
    }

    public static class Advertisement {
        public int campaign_id;
        public int delay;
        /** "enter" or "leave". */
        public String delay_type;

        public int getCampaign_id() {
            return campaign_id;
        }

        public int getDelay() {
            return delay;
        }

        public String getDelay_type() {
            return delay_type;
        }
    }
}

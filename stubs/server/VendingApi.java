/*
 * Stand-in backend for tests (not the real service): offers, related offers and each profile's
 * purchases. Billing answers unpaid: purchase.json never changes anything and answers 402; only a
 * test's call to Backend.markPaid makes an offer purchased. cancel.json stops the renewal of an
 * active purchase (it stays CANCELED, and watchable, until its paid period ends).
 * Start: Backend.start() from a test, or java -cp <classes>:<gson> server.Backend
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class VendingApi {

    private static final long PERIOD_MS = 30 * Store.DAY * 1000;

    private final Store mStore;
    private final AuthApi mAuth;
    /** Per profile: offer_id, status (ACTIVE, CANCELED, SCHEDULED, EXPIRED), created_time, paid_until, has_trial (ms). */
    private final Map<String, List<JsonObject>> mPurchases = new HashMap<String, List<JsonObject>>();
    private final Map<String, JsonObject> mPrepaid = new HashMap<String, JsonObject>();
    private long mNextId = 9001;

    VendingApi(Store store, AuthApi auth) {
        mStore = store;
        mAuth = auth;
        long start = store.mStartSeconds * 1000;
        for (JsonElement element : store.mUsers.getAsJsonArray("users")) {
            JsonObject user = element.getAsJsonObject();
            String profileId = Store.str(user.getAsJsonObject("profile"), "profile_id");
            List<JsonObject> purchases = new ArrayList<JsonObject>();
            if (user.has("purchases")) {
                for (JsonElement p : user.getAsJsonArray("purchases")) {
                    JsonObject data = p.getAsJsonObject();
                    long created = start - Store.num(data, "created_days_ago", 0) * Store.DAY * 1000;
                    boolean active = "ACTIVE".equals(Store.str(data, "status")) || "CANCELED".equals(Store.str(data, "status"));
                    purchases.add(record(Store.str(data, "offer_id"), Store.str(data, "status"), created,
                            active ? created + PERIOD_MS * (1 + (start - created) / PERIOD_MS) : created,
                            data.has("has_trial") && data.get("has_trial").getAsBoolean()));
                }
            }
            mPurchases.put(profileId, purchases);
            if (user.has("prepaid_billing")) {
                mPrepaid.put(profileId, user.getAsJsonObject("prepaid_billing"));
            }
        }
    }

    /** Test hook: the profile holds a paid, active purchase (or free trial) of the offer, made the given days ago. */
    void markPaid(String profileId, String offerId, int daysAgo, boolean trial) {
        if (!mPurchases.containsKey(profileId) || !mStore.mOffers.containsKey(offerId)) {
            throw new IllegalArgumentException("Unknown profile " + profileId + " or offer " + offerId);
        }
        removeOffer(mPurchases.get(profileId), offerId);
        long created = System.currentTimeMillis() - daysAgo * Store.DAY * 1000;
        mPurchases.get(profileId).add(record(offerId, "ACTIVE", created, created + PERIOD_MS, trial));
    }

    Reply handle(String route, Request r) {
        if ("offers".equals(route)) {
            return offers(r);
        } else if ("relatedOffers".equals(route)) {
            return relatedOffers(r);
        }
        Reply denied = mAuth.check(r, "VND");
        if (denied != null) {
            return denied;
        }
        String profileId = r.param("profile_id");
        if ("purchases".equals(route)) {
            return purchases(r, profileId);
        } else if ("purchase".equals(route) || "cancel".equals(route)) {
            String offerId = Store.str(r.json(), "offer_id");
            if (offerId.isEmpty()) {
                return Reply.badRequest("offer_id is required");
            }
            if (!mStore.mOffers.containsKey(offerId)) {
                return Reply.notFound("No offer " + offerId);
            }
            JsonObject current = activePurchase(profileId, offerId);
            if ("purchase".equals(route) && current != null) {
                return Reply.error(409, "VND4090", "Already purchased", "The profile already holds offer " + offerId);
            }
            if ("cancel".equals(route) && current == null) {
                return Reply.error(404, "VND4041", "Not purchased", "The profile holds no active purchase of " + offerId);
            }
            if ("cancel".equals(route)) {
                current.addProperty("status", "CANCELED");
                JsonObject cancelled = new JsonObject();
                cancelled.addProperty("id", String.valueOf(Store.num(current, "id", 0)));
                cancelled.addProperty("type", "cancel");
                cancelled.addProperty("created_time", System.currentTimeMillis());
                return Reply.ok(cancelled);
            }
            return Reply.error(402, "VND4020", "Payment could not be completed", "Billing is not available: nothing was bought");
        } else if ("prepaid".equals(route)) {
            JsonObject prepaid = mPrepaid.get(profileId);
            if (prepaid == null) {
                return Reply.notFound("Profile " + profileId + " has no prepaid plan");
            }
            JsonObject result = new JsonObject();
            for (String key : new String[] {"interrupted_flag", "is_future_plan_change", "is_paid_advance_payment"}) {
                result.addProperty(key, prepaid.has(key) && prepaid.get(key).getAsBoolean());
            }
            result.addProperty("next_mrc_date", (mStore.mStartSeconds + Store.num(prepaid, "next_mrc_days", 30) * Store.DAY) * 1000);
            result.addProperty("subscriber_status", Store.str(prepaid, "subscriber_status"));
            return Reply.ok(result);
        } else if ("advancePayment".equals(route)) {
            return Reply.error(402, "VND4020", "Payment could not be completed", "Billing is not available");
        }
        return Reply.notFound(r.path);
    }

    private Reply offers(Request r) {
        List<String> ids = r.qList("offer_ids");
        if (ids.isEmpty()) {
            return Reply.badRequest("offer_ids is required");
        }
        JsonArray offers = new JsonArray();
        for (String id : ids) {
            if (mStore.mOffers.containsKey(id)) {
                offers.add(mStore.mOffers.get(id));
            }
        }
        if (offers.size() == 0) {
            return Reply.notFound("No offer " + ids);
        }
        JsonObject response = new JsonObject();
        response.add("offers", offers);
        return Reply.ok(response).header("Cache-Control", "max-age=300");
    }

    /** The asked offers and every offer related to them, each with its related offers. */
    private Reply relatedOffers(Request r) {
        List<String> ids = r.qList("offer_ids");
        if (ids.isEmpty()) {
            return Reply.badRequest("offer_ids is required");
        }
        Set<String> listed = new LinkedHashSet<String>();
        for (String id : ids) {
            if (mStore.mOffers.containsKey(id)) {
                listed.add(id);
                listed.addAll(mStore.mRelatedOffers.get(id));
            }
        }
        JsonArray related = new JsonArray();
        for (String id : listed) {
            JsonArray details = new JsonArray();
            for (String other : mStore.mRelatedOffers.containsKey(id) ? mStore.mRelatedOffers.get(id) : new ArrayList<String>()) {
                JsonObject detail = new JsonObject();
                detail.addProperty("related_offer_id", other);
                details.add(detail);
            }
            JsonObject entry = new JsonObject();
            entry.addProperty("offer_id", id);
            entry.add("related_offer_details", details);
            related.add(entry);
        }
        JsonObject response = new JsonObject();
        response.add("related_offers", related);
        return Reply.ok(response);
    }

    private Reply purchases(Request r, String profileId) {
        String purchaseType = r.q("purchase_type");
        List<String> offerIds = r.qList("offer_ids");
        boolean expired = flag(r.q("expired_purchases"));
        boolean scheduled = flag(r.q("scheduled_purchases"));
        JsonArray infos = new JsonArray();
        for (JsonObject purchase : mPurchases.get(profileId)) {
            JsonObject offer = mStore.mOffers.get(Store.str(purchase, "offer_id"));
            JsonObject info = info(purchase, offer);
            String status = Store.str(info, "status");
            if ((purchaseType != null && !purchaseType.equals(Store.str(offer, "purchase_type")))
                    || (!offerIds.isEmpty() && !offerIds.contains(Store.str(purchase, "offer_id")))
                    || ("EXPIRED".equals(status) && !expired) || ("SCHEDULED".equals(status) && !scheduled)) {
                continue;
            }
            infos.add(info);
        }
        JsonObject response = new JsonObject();
        response.add("purchase_infos", infos);
        return Reply.ok(response);
    }

    /** The purchase as the app reads it, with durations counted from now. */
    private JsonObject info(JsonObject purchase, JsonObject offer) {
        long now = System.currentTimeMillis();
        long paidUntil = Store.num(purchase, "paid_until", 0);
        String status = Store.str(purchase, "status");
        // a cancelled purchase runs to the end of its paid period too
        if (("ACTIVE".equals(status) || "CANCELED".equals(status)) && paidUntil <= now) {
            status = "EXPIRED";
        }
        JsonObject trial = offer.getAsJsonObject("billing").getAsJsonObject("trial_info");
        boolean hasTrial = purchase.get("has_trial").getAsBoolean() && !Store.str(trial, "trial_type").isEmpty();
        long created = Store.num(purchase, "created_time", 0);
        long trialEnd = hasTrial ? created + Store.num(trial, "trial_billing_cycle", 0) * Store.DAY * 1000 : 0;
        JsonObject info = new JsonObject();
        info.addProperty("id", Store.num(purchase, "id", 0));
        info.addProperty("type", "purchase");
        info.addProperty("status", status);
        info.addProperty("offer_id", Store.str(offer, "offer_id"));
        info.add("sku_ids", offer.get("sku").deepCopy());
        info.addProperty("offer_type", Store.str(offer, "offer_type"));
        info.addProperty("has_trial", hasTrial);
        info.addProperty("created_time", created);
        info.addProperty("remaining_duration", Math.max(0, paidUntil - now) / 1000);
        info.addProperty("trial_remaining_duration", Math.max(0, trialEnd - now) / 1000);
        info.addProperty("trial_start_time", hasTrial ? created : 0);
        info.addProperty("trial_end_time", trialEnd);
        info.addProperty("scheduled_start_time", 0);
        return info;
    }

    private JsonObject activePurchase(String profileId, String offerId) {
        for (JsonObject purchase : mPurchases.get(profileId)) {
            if (offerId.equals(Store.str(purchase, "offer_id"))
                    && "ACTIVE".equals(Store.str(info(purchase, mStore.mOffers.get(offerId)), "status"))) {
                return purchase;
            }
        }
        return null;
    }

    private JsonObject record(String offerId, String status, long created, long paidUntil, boolean hasTrial) {
        JsonObject purchase = new JsonObject();
        purchase.addProperty("id", mNextId++);
        purchase.addProperty("offer_id", offerId);
        purchase.addProperty("status", status);
        purchase.addProperty("created_time", created);
        purchase.addProperty("paid_until", paidUntil);
        purchase.addProperty("has_trial", hasTrial);
        return purchase;
    }

    private static void removeOffer(List<JsonObject> purchases, String offerId) {
        for (Iterator<JsonObject> it = purchases.iterator(); it.hasNext(); ) {
            if (offerId.equals(Store.str(it.next(), "offer_id"))) {
                it.remove();
            }
        }
    }

    /** The 0|1 flags expired_purchases and scheduled_purchases (the app sends 1 to include). */
    private static boolean flag(String value) {
        return "1".equals(value);
    }
}

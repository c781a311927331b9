/*
 * Stand-in backend for tests (not the real service): sign-in (tokens.json), the profile and the
 * registered devices. A known MSISDN gets a token; nothing else is checked.
 * Start: Backend.start() from a test, or java -cp <classes>:<gson> server.Backend
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Keeps sign-in state in memory, built from the Store's users data: profiles by id, lookups from
 * MSISDN and from a linked external id, a device list per profile, and maps from access and
 * refresh tokens to profiles. handle serves token requests without authentication; every other
 * route must first pass check, which finds the profile through the bearer token in profileOf and
 * refuses a token for another profile in the path. issue gives access tokens that last
 * token_expires_in seconds, and a refresh keeps the same refresh token. Device registration
 * returns the existing entry for a repeated id, may replace the device named in the query, and
 * refuses once max_devices is reached. The maps are not synchronized, so Backend holds the
 * Router's lock around every call.
 */
final class AuthApi {

    /** Profile fields a client may change through profiles.json. */
    private static final String[] EDITABLE = {"email", "alternate_email", "first_name", "last_name", "user_nick_name",
            "eula_accepted", "eula_version", "parental_control_tv", "parental_control_movie", "avatar_url",
            "address_street", "address_street_2", "address_city", "address_state", "address_country", "address_postal_code"};

    private final Map<String, JsonObject> mUsersByMsisdn = new LinkedHashMap<String, JsonObject>();
    private final Map<String, String> mProfileByFacebookId = new HashMap<String, String>();
    private final Map<String, JsonObject> mProfiles = new LinkedHashMap<String, JsonObject>();
    private final Map<String, List<JsonObject>> mDevices = new HashMap<String, List<JsonObject>>();
    private final Map<String, String> mAccessTokens = new HashMap<String, String>();
    private final Map<String, Long> mAccessExpiry = new HashMap<String, Long>();
    private final Map<String, String> mRefreshTokens = new HashMap<String, String>();
    private final int mMaxDevices;
    private long mExpiresIn;
    String mGatewayMsisdn;

    AuthApi(Store store) {
        JsonObject root = store.mUsers;
        mExpiresIn = Store.num(root, "token_expires_in", 3600);
        mMaxDevices = (int) Store.num(root, "max_devices", 3);
        mGatewayMsisdn = root.has("gateway_msisdn") ? Store.str(root, "gateway_msisdn") : null;
        for (JsonElement element : root.getAsJsonArray("users")) {
            JsonObject user = element.getAsJsonObject();
            JsonObject profile = user.getAsJsonObject("profile").deepCopy();
            String profileId = Store.str(profile, "profile_id");
            mProfiles.put(profileId, profile);
            for (String msisdn : Store.strings(user, "msisdns")) {
                mUsersByMsisdn.put(msisdn, profile);
            }
            if (user.has("facebook_id")) {
                mProfileByFacebookId.put(Store.str(user, "facebook_id"), profileId);
            }
            List<JsonObject> devices = new ArrayList<JsonObject>();
            if (user.has("devices")) {
                for (JsonElement device : user.getAsJsonArray("devices")) {
                    JsonObject copy = device.getAsJsonObject().deepCopy();
                    copy.addProperty("registered_time", store.mStartSeconds * 1000);
                    devices.add(copy);
                }
            }
            mDevices.put(profileId, devices);
        }
    }

    List<String> knownMsisdns() {
        return new ArrayList<String>(mUsersByMsisdn.keySet());
    }

    String profileIdFor(String msisdn) {
        JsonObject profile = mUsersByMsisdn.get(msisdn);
        return profile != null ? Store.str(profile, "profile_id") : null;
    }

    /** The profile of the subscriber a Facebook user id is linked to, or null. */
    JsonObject profileOfFacebookUser(String facebookId) {
        return mProfiles.get(mProfileByFacebookId.get(facebookId));
    }

    Iterable<String> profileIds() {
        return mProfiles.keySet();
    }

    /** The profile whose valid, unexpired bearer token the request carries, or null. */
    String profileOf(Request r) {
        String authorization = r.header("Authorization");
        if (authorization == null || !authorization.regionMatches(true, 0, "Bearer ", 0, 7)) {
            return null;
        }
        String token = authorization.substring(7).trim();
        Long expiry = mAccessExpiry.get(token);
        if (expiry == null || expiry <= System.currentTimeMillis()) {
            return null;
        }
        return mAccessTokens.get(token);
    }

    /**
     * Null when the request carries a valid token for the {profile_id} of its path (if any);
     * else the 401 or 403 answer, with error codes of the given prefix.
     */
    Reply check(Request r, String codePrefix) {
        String profileId = profileOf(r);
        if (profileId == null) {
            return Reply.error(401, codePrefix + "401", "Unauthorized", "Missing, unknown or expired access token");
        }
        String pathProfile = r.param("profile_id");
        if (pathProfile != null && !pathProfile.equals(profileId)) {
            return Reply.error(403, codePrefix + "403", "Forbidden", "The token does not belong to profile " + pathProfile);
        }
        return null;
    }

    Reply handle(String route, Request r) {
        if ("tokens".equals(route)) {
            return tokens(r);
        }
        Reply denied = check(r, "IDM");
        if (denied != null) {
            return denied;
        }
        String profileId = profileOf(r);
        if ("profile".equals(route)) {
            return Reply.ok(mProfiles.get(profileId));
        } else if ("updateProfile".equals(route)) {
            return updateProfile(r, profileId);
        } else if ("devices".equals(route)) {
            return devices(r, profileId);
        } else if ("deviceStat".equals(route)) {
            JsonObject stat = new JsonObject();
            stat.addProperty("max", mMaxDevices);
            stat.addProperty("registered", mDevices.get(profileId).size());
            return Reply.ok(stat);
        }
        return Reply.notFound(r.path);
    }

    /** Issues a token pair for a profile, as a successful sign-in would. */
    JsonObject issue(String profileId) {
        return issue(profileId, UUID.randomUUID().toString().replace("-", ""));
    }

    /** A new access token; the refresh token stays valid for later refreshes. */
    private JsonObject issue(String profileId, String refresh) {
        String access = UUID.randomUUID().toString().replace("-", "");
        mAccessTokens.put(access, profileId);
        mAccessExpiry.put(access, System.currentTimeMillis() + mExpiresIn * 1000);
        mRefreshTokens.put(refresh, profileId);
        JsonObject token = new JsonObject();
        token.addProperty("access_token", access);
        token.addProperty("refresh_token", refresh);
        token.addProperty("expires_in", mExpiresIn);
        token.addProperty("token_type", "bearer");
        return token;
    }

    void expireAccessTokens() {
        for (Map.Entry<String, Long> entry : mAccessExpiry.entrySet()) {
            entry.setValue(0L);
        }
    }

    /** tokens.json: one answer per grant_type the app sends (AuthTokenPostData and its subclasses). */
    private Reply tokens(Request r) {
        JsonObject body = r.json();
        String grantType = Store.str(body, "grant_type");
        if ("refresh_token".equals(grantType)) {
            String refresh = Store.str(body, "refresh_token");
            String profileId = mRefreshTokens.get(refresh);
            if (profileId == null) {
                return Reply.error(401, "IDM4013", "Invalid refresh token", "The refresh token is unknown");
            }
            return Reply.ok(issue(profileId, refresh));
        } else if ("ext_assertion".equals(grantType)) {
            String profileId = mProfileByFacebookId.get(Store.str(body, "ext_credential"));
            if (Store.str(body, "ext_assertion").isEmpty() || profileId == null) {
                return Reply.error(401, "IDM4002", "Account not linked", "No subscriber is linked to this "
                        + Store.str(body, "ext_assertion_source") + " account");
            }
            return Reply.ok(issue(profileId));
        } else if ("password".equals(grantType) || "authorization_code".equals(grantType)) {
            return Reply.error(401, "IDM4012", "Invalid credentials", "Sign-in with " + grantType + " is not available");
        } else if (!"carrier_gateway".equals(grantType)) {
            return Reply.error(400, "IDM4000", "Unsupported grant_type", grantType);
        }
        // Carrier gateway: the device id is the client_id; the MSISDN comes as a header, or on
        // plain HTTP the carrier network adds it.
        if (Store.str(body, "client_id").isEmpty()) {
            return Reply.badRequest("client_id is required");
        }
        String msisdn = r.header("MSISDN");
        if (msisdn == null) {
            msisdn = r.header("User-Identity-Forward-MSISDN");
        }
        if (msisdn == null && !r.secure) {
            msisdn = mGatewayMsisdn;
        }
        JsonObject profile = msisdn != null ? mUsersByMsisdn.get(msisdn) : null;
        if (profile == null) {
            return Reply.error(401, "IDM4011", "Unknown subscriber",
                    msisdn == null ? "No MSISDN in the request" : "MSISDN is not a known subscriber");
        }
        return Reply.ok(issue(Store.str(profile, "profile_id")));
    }

    private Reply updateProfile(Request r, String profileId) {
        String queryProfile = r.q("profile_id");
        if (queryProfile != null && !queryProfile.equals(profileId)) {
            return Reply.error(403, "IDM403", "Forbidden", "profile_id does not match the token");
        }
        JsonObject body = r.json();
        String email = Store.str(body, "email");
        if (!email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return Reply.error(400, "IDM4001", "Invalid email address", email);
        }
        String eula = Store.str(body, "eula_accepted");
        if (!eula.isEmpty() && !"true".equals(eula) && !"false".equals(eula)) {
            return Reply.error(400, "IDM4003", "Invalid value", "eula_accepted must be true or false");
        }
        JsonObject profile = mProfiles.get(profileId);
        for (String key : EDITABLE) {
            if (body.has(key) && !body.get(key).isJsonNull()) {
                profile.add(key, body.get(key).deepCopy());
            }
        }
        return Reply.ok(profile);
    }

    private Reply devices(Request r, String profileId) {
        List<JsonObject> devices = mDevices.get(profileId);
        String nativeId = r.q("native_device_id");
        if ("GET".equals(r.method)) {
            JsonArray list = new JsonArray();
            for (JsonObject device : devices) {
                if (nativeId == null || nativeId.equals(Store.str(device, "native_device_id"))) {
                    list.add(device);
                }
            }
            JsonObject result = new JsonObject();
            result.add("devices", list);
            return Reply.ok(result);
        }
        if ("DELETE".equals(r.method)) {
            if (nativeId == null || !remove(devices, nativeId)) {
                return Reply.notFound("No registered device " + nativeId);
            }
            JsonObject result = new JsonObject();
            result.addProperty("native_device_id", nativeId);
            result.addProperty("status", "deregistered");
            return Reply.ok(result);
        }
        JsonObject body = r.json();
        String id = Store.str(body, "native_device_id");
        if (id.isEmpty()) {
            return Reply.badRequest("native_device_id is required");
        }
        for (JsonObject device : devices) {
            if (id.equals(Store.str(device, "native_device_id"))) {
                return Reply.ok(device);
            }
        }
        // A native_device_id in the query names a registered device this one replaces.
        if (nativeId != null) {
            remove(devices, nativeId);
        }
        if (devices.size() >= mMaxDevices) {
            return Reply.error(403, "DEV4030", "Device limit reached",
                    "At most " + mMaxDevices + " devices can be registered");
        }
        JsonObject device = new JsonObject();
        device.addProperty("native_device_id", id);
        device.addProperty("device_name", Store.str(body, "device_name"));
        device.addProperty("device_type", Store.str(body, "device_type"));
        device.addProperty("registered_time", System.currentTimeMillis());
        devices.add(device);
        return Reply.json(201, device);
    }

    private static boolean remove(List<JsonObject> devices, String nativeId) {
        for (Iterator<JsonObject> it = devices.iterator(); it.hasNext(); ) {
            if (nativeId.equals(Store.str(it.next(), "native_device_id"))) {
                it.remove();
                return true;
            }
        }
        return false;
    }
}

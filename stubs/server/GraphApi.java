/*
 * Stand-in for Facebook's sign-in and Graph API (not the real service), only as far as the app and the
 * Facebook SDK call it (graph.facebook.com in stubs/hosts). A Facebook user who signs in on the login
 * page (Backend.facebookSignIn, which the start command's facebook: action calls) gets an access token;
 * me answers that user's id, name and email for it, and a profile picture is a solid-colour PNG. A user
 * that a subscriber is linked to (users.json facebook_id) has the profile's name and email; any other id
 * is a Facebook user with a name and an address made from the id.
 * Start: Backend.start() from a test, or java -cp <classes>:<gson> server.Backend
 */
package server;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

final class GraphApi {

    private final Map<String, String> mUserByToken = new HashMap<String, String>();
    private final AuthApi mAuth;

    GraphApi(AuthApi auth) {
        mAuth = auth;
    }

    /** The user signs in on Facebook's login page: a new access token for the user id. */
    String signIn(String userId) {
        String token = "EAA" + UUID.randomUUID().toString().replace("-", "");
        mUserByToken.put(token, userId);
        return token;
    }

    Reply handle(String route, Request r) {
        if ("picture".equals(route)) {
            return Images.png("facebook_" + r.param("user_id"), r.qInt("width", 50), r.qInt("height", 50), false);
        }
        String userId = mUserByToken.get(r.q("access_token"));
        if (userId == null) {
            JsonObject error = new JsonObject();
            error.addProperty("message", "Invalid OAuth access token.");
            error.addProperty("type", "OAuthException");
            error.addProperty("code", 190);
            JsonObject body = new JsonObject();
            body.add("error", error);
            return Reply.json(400, body);
        }
        JsonObject profile = mAuth.profileOfFacebookUser(userId);
        JsonObject user = new JsonObject();
        user.addProperty("id", userId);
        user.addProperty("first_name", profile != null ? Store.str(profile, "first_name") : "Facebook");
        user.addProperty("last_name", profile != null ? Store.str(profile, "last_name") : "User " + userId);
        user.addProperty("name", Store.str(user, "first_name") + " " + Store.str(user, "last_name"));
        user.addProperty("email", profile != null ? Store.str(profile, "email") : "fb" + userId + "@example.com");
        // the fields asked for, as Graph answers (id always)
        JsonObject me = new JsonObject();
        me.addProperty("id", userId);
        // Only id comes back when no fields are asked, and a field the user lacks is dropped
        // silently; Facebook's Graph API answers id and name by default and returns an error for
        // an unknown field.
        for (String field : r.qList("fields")) {
            if (user.has(field)) {
                me.add(field, user.get(field));
            }
        }
        return Reply.ok(me);
    }
}

/*
 * Builds requests on FlapClient's current base URL, sends them asynchronously on its OkHttp
 * client, and parses each JSON reply into a map. The caller's callback gets either that map or an
 * error message. Paths carry a literal "{uid}" segment that FlapClient's interceptor fills with
 * the user's id, while uid arguments here go only into userid fields.
 */
package flipboard.service;

import androidx.annotation.NonNull;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Callback-style requests to the content server for the calls FlapNetwork does not declare. Uses
 * the same HTTP client, so the server address and the "{uid}" filling are the same.
 */
public class ApiClient {
    /**
     * Sent by name as the "type" query parameter.
     */
    public enum UserListType { SUGGESTED_FOLLOWERS, SUGGESTED_FOLLOWERS_FROM_EMAIL }

    /** Called on a worker thread. */
    public interface Callback<T> {
        void onSuccess(T result);

        /**
         * Receives the server's errormessage, else "HTTP <code>", else an exception message.
         */
        void onFailure(String message);
    }

    private final FlipboardManager manager;

    public ApiClient(FlipboardManager manager) {
        this.manager = manager;
    }

    /** Suggested users to follow on a service, one page ("items" and "pageKey"). */
    public void getUserList(String uid, String pageKey, UserListType type, boolean followFlipboardUsers, String serviceId, Callback<Map<String, Object>> callback) {
        // A null serviceId is sent as "flipboard".
        HttpUrl.Builder url = url("v1/social/suggestedFollowers/{uid}")
                .addQueryParameter("service", serviceId == null ? "flipboard" : serviceId)
                .addQueryParameter("type", type.name())
                .addQueryParameter("userid", uid)
                .addQueryParameter("followFlipboardUsers", String.valueOf(followFlipboardUsers));
        if (pageKey != null) {
            url.addQueryParameter("pageKey", pageKey);
        }
        send(new Request.Builder().url(url.build()).build(), callback);
    }

    /** Users who signed up with any of the given email addresses. */
    public void lookupUsersByEmail(String uid, List<String> emails, String serviceId, Callback<Map<String, Object>> callback) {
        FormBody.Builder form = new FormBody.Builder().add("userid", uid);
        // Each address becomes a repeated "email" field, so two addresses give email=a&email=b,
        // and the whole list goes out in one request.
        for (String email : emails) {
            form.add("email", email);
        }
        HttpUrl url = url("v1/social/lookupUsersByEmail/{uid}").addQueryParameter("service", serviceId == null ? "flipboard" : serviceId).build();
        send(new Request.Builder().url(url).post(form.build()).build(), callback);
    }

    /** Takes a contributor off a magazine. */
    public void removeContributor(String magazineId, String contributorId, Callback<Map<String, Object>> callback) {
        HttpUrl url = url("v1/curator/removeContributor/{uid}")
                .addQueryParameter("sectionid", magazineId)
                .addQueryParameter("contributorid", contributorId).build();
        send(new Request.Builder().url(url).build(), callback);
    }

    private HttpUrl.Builder url(String path) {
        // FlapClient.baseUrl always ends in "/", so the path is appended. The brace segment may
        // come out percent-encoded, and the interceptor matches that form too.
        return HttpUrl.get(manager.getFlapClient().getBaseUrl()).newBuilder().addEncodedPathSegments(path);
    }

    private void send(Request request, final Callback<Map<String, Object>> callback) {
        manager.getFlapClient().getOkHttp().newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // getMessage can be null, and String.valueOf turns it into "null" instead of
                // throwing.
                callback.onFailure(String.valueOf(e.getMessage()));
            }

            @Override
            @SuppressWarnings("unchecked")
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                // try-with-resources closes the body on every path, including exceptions.
                try (ResponseBody body = response.body()) {
                    // Gson yields generic values, so numbers arrive as Double; an empty body
                    // parses to null.
                    Map<String, Object> map = body == null ? null : new Gson().fromJson(body.charStream(), Map.class);
                    // Fails on a non-2xx status, a missing or empty body, or "success" exactly
                    // false; a missing "success" counts as success. For example, HTTP 200 with
                    // {"success":false,"errormessage":"x"} reports "x".
                    if (!response.isSuccessful() || map == null || Boolean.FALSE.equals(map.get("success"))) {
                        Object message = map == null ? null : map.get("errormessage");
                        callback.onFailure(message != null ? message.toString() : "HTTP " + response.code());
                    } else {
                        callback.onSuccess(map);
                    }
                } catch (RuntimeException e) {
                    // Malformed JSON, or a body that is not an object, is reported through
                    // onFailure instead of escaping on the OkHttp thread.
                    callback.onFailure(String.valueOf(e.getMessage()));
                }
            }
        });
    }
}

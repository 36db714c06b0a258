/*
 * Gives every service its context, the current local model and backend, and a single delegate that
 * the asynchronous calls report to. The model and backend are fetched from ModelManager on each
 * use rather than held. getErrorMessage turns a failed Retrofit call into one text for
 * serviceFailed, preferring the messages in the error body when the answer has the status the
 * caller expects.
 */
package com.solrodor.services;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrodor.model.HekaModel;
import com.solrodor.model.ModelManager;
import com.solrodor.model.rest.RestModel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedInput;

/**
 * Base of the services: the context, the local model, the backend and one delegate that hears how
 * the asynchronous work ends. Written in Java so that the delegate answers to both `delegate` and
 * `serviceDelegate` / `setServiceDelegate(...)`.
 */
public abstract class AbstractService {
    private final Context context;
    /**
     * Null until setServiceDelegate is called; the callers shown check it before reporting.
     */
    private ServiceDelegate delegate;

    public AbstractService(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Read from ModelManager on each use, so a service outlives ModelManager.reset().
     */
    public HekaModel getModel() {
        return ModelManager.getInstance(context).getModel();
    }

    public RestModel getRest() {
        return ModelManager.getInstance(context).getRest();
    }

    /**
     * Returns the same field as getServiceDelegate, which is set only through setServiceDelegate.
     */
    public ServiceDelegate getDelegate() {
        return delegate;
    }

    public ServiceDelegate getServiceDelegate() {
        return delegate;
    }

    public void setServiceDelegate(ServiceDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * A message for the user about a failed backend call. When the backend answered with the given
     * status (e.g. 422 for rejected input), the messages in its body are used: {"errors": {field:
     * [messages]}}, {"errors": [messages]}, {"error": message} or {"message": message}. Other
     * failures are described by their kind.
     */
    public String getErrorMessage(int status, RetrofitError retrofitError) {
        Response response = retrofitError.getResponse();
        // No response means the call never got an answer; a NETWORK kind is reported the same way
        // even when a response object is present.
        if (response == null || retrofitError.getKind() == RetrofitError.Kind.NETWORK) {
            return "The server could not be reached. Please check your connection and try again.";
        }
        // Only an answer with the expected status is searched for messages. For example, with
        // status 422 and an answer of 500, the result is the generic text naming 500.
        if (response.getStatus() == status) {
            String message = bodyMessage(response.getBody());
            if (message != null) {
                return message;
            }
        }
        return "The server reported an error (" + response.getStatus() + "). Please try again later.";
    }

    private static String bodyMessage(TypedInput body) {
        if (body == null) {
            return null;
        }
        // try-with-resources closes the body stream even when reading or parsing fails.
        try (InputStream in = body.in()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            JsonElement json = new JsonParser().parse(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            if (!json.isJsonObject()) {
                return null;
            }
            JsonObject object = json.getAsJsonObject();
            List<String> messages = new ArrayList<>();
            JsonElement errors = object.get("errors");
            // The keys are tried in a fixed order: an "errors" object or array is used before
            // "error", which is used before "message", and any other shape gives no message.
            if (errors != null && errors.isJsonObject()) {
                // For example, {"errors": {"email": ["is taken", "is invalid"]}} gives "Email is
                // taken" and "Email is invalid" on two lines.
                for (Map.Entry<String, JsonElement> field : errors.getAsJsonObject().entrySet()) {
                    String name = capitalized(field.getKey());
                    if (field.getValue().isJsonArray()) {
                        for (JsonElement text : field.getValue().getAsJsonArray()) {
                            messages.add(name + " " + text.getAsString());
                        }
                    } else {
                        // A single value is used as it is. A nested object or a null here makes
                        // getAsString throw, and the catch below then yields no message at all.
                        messages.add(name + " " + field.getValue().getAsString());
                    }
                }
            } else if (errors != null && errors.isJsonArray()) {
                for (JsonElement text : errors.getAsJsonArray()) {
                    messages.add(text.getAsString());
                }
            } else if (object.has("error") && object.get("error").isJsonPrimitive()) {
                messages.add(object.get("error").getAsString());
            } else if (object.has("message") && object.get("message").isJsonPrimitive()) {
                messages.add(object.get("message").getAsString());
            }
            // An empty list gives null, so getErrorMessage falls back to its generic text.
            return messages.isEmpty() ? null : TextUtils.join("\n", messages);
        } catch (IOException | RuntimeException e) {
            // Not a readable JSON body
            return null;
        }
    }

    private static String capitalized(String name) {
        // Only the first character is raised, so "first_name" becomes "First_name"; an empty key
        // stays empty.
        return name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }
}

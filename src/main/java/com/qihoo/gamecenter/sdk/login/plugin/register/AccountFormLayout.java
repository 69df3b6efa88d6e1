/*
 * A vertical form of two single-line fields, an error line and a submit button. Subclasses supply
 * the API method name, the request fields and what happens on success. A tap trims both fields and
 * posts them on a new thread to ACCOUNT_API plus the method. The body comes back to the main
 * thread, where errno 0 calls onAccepted and anything else shows errmsg. answerSignedIn is the
 * shared success path for forms that sign a user in: it stores the session, calls back the host
 * activity and finishes it.
 */
package com.qihoo.gamecenter.sdk.login.plugin.register;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qihoo.gamecenter.sdk.common.ControllableActivity;
import com.qihoo.gamecenter.sdk.login.plugin.net.NetClient;
import com.qihoo.gamecenter.sdk.login.plugin.util.UserSession;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A two-field form posted to the account server's API; a refusal shows its errmsg under the form.
 */
public abstract class AccountFormLayout extends LinearLayout {
    /**
     * Method names are appended straight after "method=", so method() must return URL-safe text;
     * RealNameQuery also builds its URL on this base.
     */
    public static final String ACCOUNT_API = "https://account.example/api.php?method=";
    protected final Activity activity;
    protected final EditText first;
    protected final EditText second;
    protected final TextView error;
    protected final Button submit;

    protected AccountFormLayout(Context context, String firstHint, String secondHint, String submitText, boolean secret) {
        super(context);
        // The context must be an Activity; answerSignedIn further casts it to
        // ControllableActivity.
        activity = (Activity) context;
        setOrientation(VERTICAL);
        first = field(firstHint);
        second = field(secondHint);
        if (secret) {
            // Only the second field can be masked, and the secret flag masks it as a password.
            second.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        error = new TextView(context);
        addView(error);
        submit = new Button(context);
        submit.setText(submitText);
        submit.setOnClickListener(v -> submit());
        addView(submit);
    }

    private EditText field(String hint) {
        EditText field = new EditText(getContext());
        field.setHint(hint);
        field.setSingleLine();
        addView(field);
        return field;
    }

    /** The API method and its fields. */
    protected abstract String method();

    protected abstract List<NameValuePair> fields(String first, String second);

    /** The server's answer with errno 0. */
    protected abstract void onAccepted(JSONObject answer);

    /** Back inside the form: nothing to step back, so the host handles it. */
    public boolean handleBackPressed() {
        return false;
    }

    private void submit() {
        // Both fields are read on the main thread before the worker starts, since views must not
        // be touched from other threads.
        final List<NameValuePair> fields = fields(first.getText().toString().trim(), second.getText().toString().trim());
        // Stays disabled until answer runs, so another tap cannot send a duplicate request in the
        // meantime.
        submit.setEnabled(false);
        new Thread(() -> {
            String body = NetClient.post(activity, fields, ACCOUNT_API + method());
            // Posted to the main looper because answer changes views.
            new Handler(Looper.getMainLooper()).post(() -> answer(body));
        }).start();
    }

    private void answer(String body) {
        submit.setEnabled(true);
        try {
            // A null body from a failed request makes this throw, and so does a reply without
            // errno; both land in the catch below.
            JSONObject answer = new JSONObject(body);
            if (answer.getInt("errno") == 0) {
                error.setText("");
                onAccepted(answer);
            } else {
                error.setText(answer.optString("errmsg"));
            }
        } catch (Exception e) {
            error.setText("网络异常，等会儿再试吧");
        }
    }

    /** The answer's user becomes the SDK's session (account from the first field), and the caller gets the answer. */
    protected void answerSignedIn(JSONObject answer) {
        JSONObject data = answer.optJSONObject("data");
        // The account name comes from the first field as typed and trimmed, not from the answer.
        UserSession.signIn(first.getText().toString().trim(), data.optString("qid"), data.optString("access_token"));
        // game_token and guid fall back to null, not "", when absent.
        UserSession.setGameLogin(data.optString("game_token", null), data.optString("guid", null));
        ((ControllableActivity) activity).execCallback(answer.toString());
        // Finishing after the callback closes the host once the caller has the answer.
        activity.finish();
    }

    protected static List<NameValuePair> pairs(String... namesAndValues) {
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        // Arguments go in name-value order: pairs("a", "1", "b", "2") gives a=1 and b=2. An odd
        // count throws ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            list.add(new BasicNameValuePair(namesAndValues[i], namesAndValues[i + 1]));
        }
        return list;
    }
}

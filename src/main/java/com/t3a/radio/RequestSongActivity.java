/*
 * Builds a song-request form in code, checks its five fields and posts them as a URL-encoded form
 * to one fixed endpoint on a background thread. submitRequest validates on the main thread, sets
 * the submitting flag and disables the button, then starts a worker thread that sends the POST.
 * The worker passes the status code and body back through the main-thread Handler to
 * handleServerResponse. That method resets the flag and button, picks a message using
 * cleanResponse and the JSON fields, and chooses a rate-limit, success or failure outcome; only
 * success clears the form. The views built in buildUi are kept in fields, so buildUi must run
 * before any other method uses them.
 */
package com.t3a.radio;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Patterns;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONObject;

public class RequestSongActivity extends Activity {
    private static final String REQUEST_URL = "https://radio-station.example/request.php";

    /**
     * Bound to the main looper so the worker thread can hand its result back to a thread that is
     * allowed to touch the views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private EditText nameInput;
    private EditText emailInput;
    private EditText countryInput;
    private EditText songInput;
    private EditText messageInput;
    private TextView responseText;
    private Button submitButton;
    /**
     * Set on the main thread before the worker starts and cleared only in handleServerResponse, so
     * taps made while a request is in flight return at once.
     */
    private boolean submitting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view fields are assigned only inside buildUi, so the click handlers depend on it
        // having run here.
        buildUi();
    }

    private void buildUi() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.rgb(3, 7, 18));

        ImageView background = new ImageView(this);
        // getIdentifier looks up the drawable by name at run time and returns 0 when no drawable
        // has that name.
        background.setImageResource(getResources().getIdentifier("app_background", "drawable", getPackageName()));
        background.setScaleType(ImageView.ScaleType.CENTER_CROP);
        root.addView(background, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        ScrollView scrollView = new ScrollView(this);
        scrollView.setFillViewport(true);
        LinearLayout wrap = new LinearLayout(this);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setPadding(dp(14), dp(22), dp(14), dp(34));
        wrap.setGravity(Gravity.CENTER_HORIZONTAL);
        // The content width is the screen width minus 28dp of side margin, capped at 720dp. For
        // example, a 1080px screen at density 3.0 gives 1080 - 84 = 996px, which is below the
        // 2160px cap, so 996px is used.
        int maxWidth = Math.min(getResources().getDisplayMetrics().widthPixels - dp(28), dp(720));
        FrameLayout.LayoutParams wrapParams = new FrameLayout.LayoutParams(maxWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
        wrapParams.gravity = Gravity.CENTER_HORIZONTAL;
        wrap.setLayoutParams(wrapParams);

        ImageView logo = new ImageView(this);
        logo.setImageResource(getResources().getIdentifier("radio_t3a_logo", "drawable", getPackageName()));
        logo.setAdjustViewBounds(true);
        LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(dp(160), dp(160));
        logoParams.bottomMargin = dp(8);
        wrap.addView(logo, logoParams);

        TextView title = text("Request a Song", 24, Color.WHITE, true);
        title.setGravity(Gravity.CENTER);
        wrap.addView(title);

        TextView intro = text("Send your song request directly to the Station Nova studio.", 15, Color.rgb(220,226,245), false);
        intro.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams introParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        introParams.setMargins(0, dp(6), 0, dp(14));
        wrap.addView(intro, introParams);

        LinearLayout card = card();
        // The fields are built in the same order in which submitRequest reads, validates and
        // encodes them.
        nameInput = field("Name", android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PERSON_NAME, false);
        emailInput = field("Email address", android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, false);
        countryInput = field("Country listening from", android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_CAP_WORDS, false);
        songInput = field("Song choice", android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_CAP_WORDS, false);
        messageInput = field("Short message", android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE, true);

        card.addView(nameInput);
        card.addView(emailInput);
        card.addView(countryInput);
        card.addView(songInput);
        card.addView(messageInput);

        submitButton = smallButton("Send Request");
        // Every tap goes to submitRequest, and the submitting flag makes it ignore taps while a
        // request is pending.
        submitButton.setOnClickListener(v -> submitRequest());
        LinearLayout.LayoutParams submitParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(52));
        submitParams.setMargins(0, dp(12), 0, dp(8));
        card.addView(submitButton, submitParams);

        // Starts empty; showResponse reuses it for validation errors, the sending note and every
        // server outcome.
        responseText = text("", 14, Color.rgb(220,226,245), false);
        responseText.setGravity(Gravity.CENTER);
        card.addView(responseText);
        wrap.addView(card);

        Button back = smallButton("Back to Station Nova");
        back.setOnClickListener(v -> finish());
        LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48));
        backParams.setMargins(0, dp(8), 0, 0);
        wrap.addView(back, backParams);

        scrollView.addView(wrap);
        root.addView(scrollView);
        setContentView(root);
    }

    private void submitRequest() {
        if (submitting) return;
        // Values are trimmed, so a field holding only spaces counts as empty below.
        String name = value(nameInput);
        String email = value(emailInput);
        String country = value(countryInput);
        String song = value(songInput);
        String message = value(messageInput);

        if (name.isEmpty() || email.isEmpty() || country.isEmpty() || song.isEmpty() || message.isEmpty()) {
            showResponse("Please complete all fields before sending your request.", false);
            return;
        }
        // matches() requires the whole trimmed string to fit the platform email pattern, not just
        // part of it.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            showResponse("Please enter a valid email address.", false);
            return;
        }

        // The flag and the disabled button are set before the thread starts, so a second tap
        // cannot start a second POST.
        submitting = true;
        submitButton.setEnabled(false);
        submitButton.setText("Sending...");
        showResponse("Sending your request...", true);

        new Thread(() -> {
            // These defaults stay if the connection fails before a response arrives;
            // handleServerResponse then gets -1 and an empty body, matches nothing, and shows the
            // generic failure text.
            String reply = "";
            int code = -1;
            HttpURLConnection c = null;
            try {
                URL url = new URL(REQUEST_URL);
                c = (HttpURLConnection) url.openConnection();
                c.setRequestMethod("POST");
                // Connecting and reading each get 12 seconds, so a stalled server ends in the
                // catch block and the default reply.
                c.setConnectTimeout(12000);
                c.setReadTimeout(12000);
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

                // Each value is encoded separately, so user text cannot break the pairs apart; for
                // example, "Rock & Roll" is sent as "Rock+%26+Roll".
                String body = "name=" + enc(name) +
                        "&email=" + enc(email) +
                        "&country=" + enc(country) +
                        "&song=" + enc(song) +
                        "&message=" + enc(message);
                // The body is written and the writer closed before getResponseCode, so the full
                // form is sent before the status is read.
                BufferedWriter w = new BufferedWriter(new OutputStreamWriter(c.getOutputStream(), "UTF-8"));
                w.write(body);
                w.flush();
                w.close();

                code = c.getResponseCode();
                // 2xx and 3xx bodies come from the input stream and all other codes from the error
                // stream. If getErrorStream returns null, building the reader throws, reply stays
                // empty, and code keeps the status already read.
                BufferedReader r = new BufferedReader(new InputStreamReader(code >= 200 && code < 400 ? c.getInputStream() : c.getErrorStream()));
                StringBuilder b = new StringBuilder();
                String line;
                while ((line = r.readLine()) != null) b.append(line).append("\n");
                r.close();
                // Lines are joined with newlines and the ends trimmed; cleanResponse later folds
                // the inner newlines into spaces.
                reply = b.toString().trim();
            } catch (Exception e) {
                reply = "";
            } finally {
                // Also closes the response stream when reading it failed partway.
                if (c != null) c.disconnect();
            }
            final int finalCode = code;
            // Pass the raw body so the handler can still read the JSON status fields
            final String finalReply = reply;
            // Posted to the main thread because handleServerResponse changes the button and the
            // text views.
            handler.post(() -> handleServerResponse(finalCode, finalReply));
        }).start();
    }

    private void handleServerResponse(int code, String reply) {
        // Reset first, so every outcome below leaves the button usable again.
        submitting = false;
        submitButton.setEnabled(true);
        submitButton.setText("Send Request");

        String message = cleanResponse(reply);
        boolean jsonSaysSuccess = false;
        boolean jsonSaysError = false;

        try {
            // A reply that is not a JSON object throws here; the exception is ignored, which
            // leaves both flags false and the cleaned text as the message.
            JSONObject json = new JSONObject(reply == null ? "" : reply.trim());
            // Success is signalled by "ok" being true, or by a "type" or "status" of "success" in
            // any letter case.
            jsonSaysSuccess = json.optBoolean("ok", false) || "success".equalsIgnoreCase(json.optString("type", "")) || "success".equalsIgnoreCase(json.optString("status", ""));
            jsonSaysError = "error".equalsIgnoreCase(json.optString("type", "")) || "failed".equalsIgnoreCase(json.optString("status", "")) || "failure".equalsIgnoreCase(json.optString("status", ""));
            String jsonMessage = json.optString("message", "").trim();
            if (!jsonMessage.isEmpty()) message = jsonMessage;
        } catch (Exception ignored) {
        }

        // Rate limiting is recognised by HTTP 429 or by wording in the server message
        String lower = message.toLowerCase(Locale.UK);
        // Any server text with a word starting "rate" or "limit" (not "moderated" or "unlimited"),
        // or containing "3 requests" or "too many", counts as a rate limit, even on a 2xx reply. It
        // is then shown in the error colour and the form is kept.
        // Lowercasing uses a fixed locale, so matching does not change with the device language.
        boolean rateLimit = code == 429
                || lower.matches("(?s).*\\b(rate|limit).*")
                || lower.contains("3 requests")
                || lower.contains("too many");

        if (rateLimit) {
            // A rate limit with no readable text falls back to a fixed notice in the error colour,
            // and the form is kept.
            showResponse(message.isEmpty() ? "You have reached the request limit. Please try again later." : message, false);
            return;
        }

        // A JSON success flag wins over the HTTP code. For example, a 500 reply of
        // {"ok":true,"message":"Queued"} shows "Queued" in the success colour and clears the form.
        // A 200 reply whose "type" is "error" falls through to the failure branch.
        if ((code >= 200 && code < 300 && !jsonSaysError) || jsonSaysSuccess) {
            showResponse(message.isEmpty() ? "Thank you — your song request has been sent to Station Nova." : message, true);
            clearForm();
            return;
        }

        // Covers the -1 code from a failed connection and any non-2xx code without a JSON success
        // flag.
        showResponse(message.isEmpty() ? "Sorry, your request could not be sent. Please check your connection and try again." : message, false);
    }

    /**
     * Called only after a success, so the user's input survives failed or rate-limited attempts
     * for a retry.
     */
    private void clearForm() {
        nameInput.setText("");
        emailInput.setText("");
        countryInput.setText("");
        songInput.setText("");
        messageInput.setText("");
    }

    /**
     * For a JSON object, returns the first non-empty value of "message", "error" or "status". A
     * JSON object with none of these keys falls through and comes back as its own text. Anything
     * else is treated as HTML or plain text and flattened.
     */
    private String cleanResponse(String reply) {
        if (reply == null) return "";
        String clean = reply.trim();
        try {
            JSONObject json = new JSONObject(clean);
            String m = json.optString("message", "").trim();
            if (!m.isEmpty()) return m;
            m = json.optString("error", "").trim();
            if (!m.isEmpty()) return m;
            m = json.optString("status", "").trim();
            if (!m.isEmpty()) return m;
        } catch (Exception ignored) {
        }
        // Tags are stripped before entities are decoded. So "&lt;b&gt;" in the text survives as a
        // literal "<b>", while "<p>Too&nbsp;many</p>" becomes "Too many".
        clean = clean.replaceAll("<[^>]*>", " ");
        // "&amp;" is decoded before "&lt;", so "&amp;lt;" ends as "<". The final replaceAll turns
        // newlines and runs of whitespace into single spaces.
        clean = clean.replace("&nbsp;", " ")
                .replace("&amp;", "&")
                .replace("&quot;", "\"")
                .replace("&#039;", "'")
                .replace("&apos;", "'")
                .replace("&lt;", "<")
                .replace("&gt;", ">")
                .replaceAll("\\s+", " ")
                .trim();
        return clean;
    }

    /**
     * Declared to throw because it is only called inside the worker's try block, where any failure
     * ends in the empty default reply.
     */
    private String enc(String value) throws Exception {
        return URLEncoder.encode(value, "UTF-8");
    }

    private String value(EditText editText) {
        return editText.getText().toString().trim();
    }

    /**
     * The success colour is also used for the neutral "Sending your request..." note; every other
     * false call uses the orange error colour.
     */
    private void showResponse(String message, boolean success) {
        responseText.setText(message);
        responseText.setTextColor(success ? Color.rgb(80,255,156) : Color.rgb(255,180,90));
    }

    /**
     * multiLine switches between a single-line box 52dp high and a 120dp box that shows at least
     * four lines, with the text aligned to the top.
     */
    private EditText field(String hint, int inputType, boolean multiLine) {
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setHintTextColor(Color.rgb(170,180,210));
        e.setTextColor(Color.WHITE);
        e.setTextSize(15);
        e.setInputType(inputType);
        e.setSingleLine(!multiLine);
        e.setMinLines(multiLine ? 4 : 1);
        e.setGravity(multiLine ? Gravity.TOP : Gravity.CENTER_VERTICAL);
        e.setPadding(dp(12), dp(8), dp(12), dp(8));
        e.setBackgroundColor(Color.argb(100,255,255,255));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(multiLine ? 120 : 52));
        p.setMargins(0, 0, 0, dp(10));
        e.setLayoutParams(p);
        return e;
    }

    /**
     * A vertical, translucent dark panel that holds the inputs, the submit button and the response
     * line.
     */
    private LinearLayout card() {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(14), dp(14), dp(14), dp(14));
        card.setBackgroundColor(Color.argb(218,5,10,28));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        p.setMargins(0, dp(8), 0, dp(8));
        card.setLayoutParams(p);
        return card;
    }

    /**
     * The size is given in scaled pixels, because setTextSize with one argument uses sp.
     */
    private TextView text(String s, int sp, int color, boolean bold) {
        TextView tv = new TextView(this);
        tv.setText(s);
        tv.setTextSize(sp);
        tv.setTextColor(color);
        tv.setLineSpacing(0, 1.1f);
        if (bold) tv.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return tv;
    }

    private Button smallButton(String label) {
        Button b = new Button(this);
        b.setText(label);
        b.setAllCaps(false);
        b.setTextColor(Color.WHITE);
        b.setTextSize(15);
        b.setBackgroundColor(Color.rgb(15,117,255));
        return b;
    }

    /**
     * The cast truncates toward zero; for example, 14dp at density 2.625 gives 36.75, which
     * becomes 36px.
     */
    private int dp(int v) {
        return (int)(v * getResources().getDisplayMetrics().density);
    }
}

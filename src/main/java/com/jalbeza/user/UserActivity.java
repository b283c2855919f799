/*
 * Shows the signed-in user's email and nickname, which arrive as intent extras, and lets the user
 * change the nickname, change the password or sign out. The static getUserFromServer is the entry
 * point. Without a stored user and cookie it opens the login screen; otherwise it fetches the
 * profile and starts this activity with those extras. Each server action builds its own
 * OkHttpClient, resolves the server base from the SERVER_URL string resource, adds every cookie
 * saved in "BIBLE" preferences as a Cookie header, shows a progress HUD and enqueues the call. The
 * callbacks run off the main thread; they dismiss the HUD and count a result as success only when
 * the HTTP status is 200 and the JSON "Code" is "200". Any other outcome is shown as a toast built
 * from "Msg", the exception text or the HTTP status.
 */
package com.jalbeza.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.jalbeza.bible.BaseActivity;
import com.jalbeza.bible.R;
import com.jalbeza.user.ui.login.LoginActivity;
import com.jalbeza.util.Util;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.io.IOException;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONObject;

public class UserActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set ahead of super.onCreate so the value is already in place while BaseActivity's own
        // onCreate runs.
        isMaterial = true;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);

        Toolbar toolBar = findViewById(R.id.toolbar);

        setSupportActionBar(toolBar);

        // Filled by getUserFromServer from the profile JSON; a missing extra gives null, and
        // TextView shows null as empty text.
        String email = getIntent().getStringExtra("email");
        String nickname = getIntent().getStringExtra("nickname");

        ((TextView) findViewById(R.id.tv_email)).setText(email);
        ((TextView) findViewById(R.id.tv_username)).setText(nickname);

        findViewById(R.id.btn_username).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeNickname();
            }
        });

        findViewById(R.id.btn_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePassword();
            }
        });

        findViewById(R.id.btn_signout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                quit();
            }
        });
    }

    /**
     * Opens a dialog prefilled with the nickname currently on screen; the dialog stays open until
     * the server confirms the change or the user cancels.
     */
    void changeNickname() {
        AlertDialog dialog;
        View dialogView = LayoutInflater.from(this).inflate(R.layout.edit_nickname, null);
        dialog = new AlertDialog.Builder(this).create();

        final EditText editText = dialogView.findViewById(R.id.et_nickname);
        String nickname = ((TextView) this.findViewById(R.id.tv_username)).getText().toString();
        if(nickname != null) {
            editText.setText(nickname);
        }

        Button cancel = dialogView.findViewById(R.id.note_cancel);
        final Button save = dialogView.findViewById(R.id.note_save);

        //保存昵称
        save.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Trimmed first, so a name of only spaces counts as empty and is rejected locally
                // without a request.
                String nickname = editText.getText().toString().trim();
                // 如果昵称长度大于0则保存。否则提示输入昵称
                if (nickname.length() > 0) {
                    // The dialog is passed along so it is only dismissed after the server reports
                    // success; on any error it stays open for another attempt.
                    saveNickname(nickname, dialog);
                } else {
                    Toast.makeText(UserActivity.this, "Please Enter name before saving", Toast.LENGTH_SHORT).show();
                }
            }
        });

        //取消弹窗
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.setView(dialogView);
        dialog.show();
    }

    void saveNickname(final String nickname, final AlertDialog dialog) {
        // 1。建立连接
        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        // 发生IO异常后重连
        builder.retryOnConnectionFailure(true);


        OkHttpClient client =  builder.build();

        // The base URL is looked up by resource name at runtime; if no such string exists, the id
        // is 0 and getString throws Resources.NotFoundException.
        String url = getString(getResources().getIdentifier("SERVER_URL", "string", getPackageName())) + "/profile/update_nickname";

        RequestBody body = new FormBody.Builder()
                .add("Nickname", nickname)
                .build();

        Request.Builder requestBuilder = new Request.Builder()
                .url(url)
                .post(body);

        // 加上cook info
        SharedPreferences preferences = getSharedPreferences("BIBLE", MODE_PRIVATE);
        // Cookies are stored as a string set and each entry becomes its own Cookie header; a null
        // or empty set sends the request without one.
        Set<String> cookies = preferences.getStringSet("cookie", null);
        if (cookies != null && ! cookies.isEmpty()) {
            for (String s : cookies) {
                requestBuilder.addHeader("Cookie", s);
            }
        }

        Request request =  requestBuilder.build();

        // The HUD is shown before enqueueing, and both callbacks dismiss it first, so it closes on
        // every outcome.
        KProgressHUD.showOnUniThread(this);

        // enqueue returns at once; the callbacks run on an OkHttp worker thread, so UI updates go
        // through toastOnUiThread or runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                KProgressHUD.dismissStatic();

                String error = "Edit user name error:" + e.getLocalizedMessage();
                Util.toastOnUiThread(UserActivity.this, error, true, Toast.LENGTH_LONG);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                KProgressHUD.dismissStatic();

                int code = response.code();
                // body().string() reads the whole body and closes it, so this branch needs no
                // explicit close.
                if (code == 200 && response.body() != null)  {
                    String body = response.body().string();
                    try {
                        JSONObject jo = new JSONObject(body);
                        String jCode = jo.optString("Code");

                        // optString turns a numeric Code into text, so both 200 and "200" in the
                        // JSON match here.
                        if ("200".equalsIgnoreCase(jCode)) {
                            Util.toastOnUiThread(UserActivity.this, "Save OK", true, Toast.LENGTH_LONG);
                            dialog.dismiss();

                            // update nickname display
                            UserActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((TextView) UserActivity.this.findViewById(R.id.tv_username)).setText(nickname);
                                }
                            });
                        } else {
                            // optString returns an empty string when "Msg" is missing, so the
                            // toast may read just "error:".
                            String msg = "error:" + jo.optString("Msg");
                            Util.toastOnUiThread(UserActivity.this, msg, true, Toast.LENGTH_LONG);
                        }
                    } catch (Exception e) {
                        String msg = "error:" + e.getLocalizedMessage();
                        Util.toastOnUiThread(UserActivity.this, msg, true, Toast.LENGTH_LONG);
                    }
                }
                else {
                    // The body is never read on this path, so the response is closed to release
                    // its connection.
                    response.close();
                    String error = "Server error:" + code;
                    Util.toastOnUiThread(UserActivity.this, error, true, Toast.LENGTH_LONG);
                }
            }
        });
    }

    /**
     * Unlike the nickname dialog, nothing is prefilled; the old and new password fields start
     * empty.
     */
    void changePassword() {
        AlertDialog dialog;
        View dialogView = LayoutInflater.from(this).inflate(R.layout.edit_password, null);
        dialog = new AlertDialog.Builder(this).create();

        Button cancel = dialogView.findViewById(R.id.note_cancel);
        final Button save = dialogView.findViewById(R.id.note_save);

        //保存密码
        save.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                savePassword(dialog);
            }
        });

        //取消弹窗
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.setView(dialogView);
        dialog.show();
    }

    void savePassword(final AlertDialog dialog) {

        // Looked up through the dialog, which holds dialogView once shown; save can only be tapped
        // after dialog.show has run.
        EditText passwordET = dialog.findViewById(R.id.et_password);
        EditText passwordOldET = dialog.findViewById(R.id.et_password_old);

        String password_old = passwordOldET.getText().toString().trim();
        String password = passwordET.getText().toString().trim();
        // Both fields are required after trimming; for example, a new password of "  " is rejected
        // here and no request is made.
        if (password_old.isEmpty() || password.isEmpty()) {
            Util.toastOnUiThread(UserActivity.this, "Please Enter password before saving", true, Toast.LENGTH_LONG);
            return;
        }

        // 1。建立连接
        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        // 发生IO异常后重连
        builder.retryOnConnectionFailure(true);


        OkHttpClient client =  builder.build();

        String url = getString(getResources().getIdentifier("SERVER_URL", "string", getPackageName())) + "/profile/update_password";
        // Each password is sent as the lowercase hex of its MD5 digest, always 32 characters,
        // instead of the typed text.
        password = new String(Hex.encodeHex(DigestUtils.md5(password)));
        password_old = new String(Hex.encodeHex(DigestUtils.md5(password_old)));

        // Password2 gets the same hash as Password, because the dialog has a single new-password
        // field that serves as its own confirmation.
        RequestBody body = new FormBody.Builder()
                .add("Password", password)
                .add("OldPassword", password_old)
                .add("Password2", password)
                .build();

        Request.Builder requestBuilder = new Request.Builder()
                .url(url)
                .post(body);

        // 加上cook info
        SharedPreferences preferences = getSharedPreferences("BIBLE", MODE_PRIVATE);
        Set<String> cookies = preferences.getStringSet("cookie", null);
        if (cookies != null && ! cookies.isEmpty()) {
            for (String s : cookies) {
                requestBuilder.addHeader("Cookie", s);
            }
        }

        Request request =  requestBuilder.build();

        KProgressHUD.showOnUniThread(this);

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                KProgressHUD.dismissStatic();

                String error = "Edit password error:" + e.getLocalizedMessage();
                Util.toastOnUiThread(UserActivity.this, error, true, Toast.LENGTH_LONG);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                KProgressHUD.dismissStatic();

                int code = response.code();
                if (code == 200 && response.body() != null)  {
                    String body = response.body().string();
                    try {
                        JSONObject jo = new JSONObject(body);
                        String jCode = jo.optString("Code");

                        if ("200".equalsIgnoreCase(jCode)) {
                            Util.toastOnUiThread(UserActivity.this, "Update password OK", true, Toast.LENGTH_LONG);
                            // On success only the dialog closes; the screen has no password field
                            // to update.
                            dialog.dismiss();
                        } else {
                            String msg = "error:" + jo.optString("Msg");
                            Util.toastOnUiThread(UserActivity.this, msg, true, Toast.LENGTH_LONG);
                        }
                    } catch (Exception e) {
                        String msg = "error:" + e.getLocalizedMessage();
                        Util.toastOnUiThread(UserActivity.this, msg, true, Toast.LENGTH_LONG);
                    }
                }
                else {
                    response.close();
                    String error = "Server error:" + code;
                    Util.toastOnUiThread(UserActivity.this, error, true, Toast.LENGTH_LONG);
                }
            }
        });
    }

    /**
     * The HUD appears before the request is built, and each callback path below dismisses it.
     */
    void quit() {
        KProgressHUD.showOnUniThread(this);

        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        // 发生IO异常后重连
        builder.retryOnConnectionFailure(true);

        OkHttpClient client =  builder.build();

        String url = getString(getResources().getIdentifier("SERVER_URL", "string", getPackageName())) + "/user/sign_out";

        // No body or method is set, so OkHttp sends this as a GET.
        Request.Builder requestBuilder = new Request.Builder()
                .url(url);

        // 加上cook info
        SharedPreferences preferences = getSharedPreferences("BIBLE", MODE_PRIVATE);
        Set<String> cookies = preferences.getStringSet("cookie", null);
        if (cookies != null && ! cookies.isEmpty()) {
            for (String s : cookies) {
                requestBuilder.addHeader("Cookie", s);
            }
        }

        Request request = requestBuilder.build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                KProgressHUD.dismissStatic();

                String error = "User sign out error:" + e.getLocalizedMessage();
                Util.toastOnUiThread(UserActivity.this, error, true, Toast.LENGTH_LONG);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                KProgressHUD.dismissStatic();

                int code = response.code();
                if (code == 200 && response.body() != null)  {
                    String body = response.body().string();
                    try {
                        JSONObject jo = new JSONObject(body);
                        String jCode = jo.optString("Code");

                        // Only a confirmed sign-out removes the local cookie; on any failure the
                        // stored cookie stays and the screen remains open.
                        if ("200".equalsIgnoreCase(jCode)) {
                            // sign out success
                            // 删除cookie信息

                            SharedPreferences preferences = getSharedPreferences("BIBLE", MODE_PRIVATE);
                            SharedPreferences.Editor editor = preferences.edit();
                            // With "cookie" gone, a later getUserFromServer call fails its
                            // contains check and opens the login screen, even though "User" is
                            // still stored.
                            editor.remove("cookie");
                            editor.apply();

                            UserActivity.this.finish();
                        } else {
                            String msg = "error:" + jo.optString("Msg");
                            Util.toastOnUiThread(UserActivity.this, msg, true, Toast.LENGTH_LONG);
                        }
                    } catch (Exception e) {
                        String msg = "error:" + e.getLocalizedMessage();
                        Util.toastOnUiThread(UserActivity.this, msg, true, Toast.LENGTH_LONG);
                    }
                }
                else {
                    response.close();
                    String error = "Server error:" + code;
                    Util.toastOnUiThread(UserActivity.this, error, true, Toast.LENGTH_LONG);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu_setting, menu);

        // The menu is inflated here, and the return value is left to the base class.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.back) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Static so any activity can start the flow; the given activity hosts the HUD, the toasts and
     * both possible navigations.
     */
    public static void getUserFromServer(Activity activity) {

        SharedPreferences preferences = activity.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        // Both a stored "User" string and a "cookie" key are required; if either is missing, the
        // login screen opens and no request is made.
        if (preferences.getString("User", null) == null || ! preferences.contains("cookie")) {
            // 没有保存的用户信息，则切换到登录页面
            Intent intent = new Intent(activity, LoginActivity.class);
            activity.startActivity(intent);
            return ;
        }

        KProgressHUD.showOnUniThread(activity);
        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        // 发生IO异常后重连
        builder.retryOnConnectionFailure(true);


        OkHttpClient client =  builder.build();

        // json=1 is added to the profile path so the reply can be parsed as a JSON object below.
        String url = activity.getString(activity.getResources().getIdentifier("SERVER_URL", "string", activity.getPackageName())) + "/user/profile?json=1";

        Request.Builder requestBuilder = new Request.Builder()
                .url(url);

        // 加上cook info
        Set<String> cookies = preferences.getStringSet("cookie", null);
        if (cookies != null && ! cookies.isEmpty()) {
            for (String s : cookies) {
                requestBuilder.addHeader("Cookie", s);
            }
        }

        Request request = requestBuilder.build();


        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                KProgressHUD.dismissStatic();
                // Network failures are logged with their stack trace and toasted; the user stays
                // on the calling activity.
                Log.e("jalbeza", "get user profile error", e);
                String error = "Get user profile error:" + e.getLocalizedMessage();
                Util.toastOnUiThread(activity, error, true, Toast.LENGTH_LONG);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                KProgressHUD.dismissStatic();

                int code = response.code();
                if (code == 200 && response.body() != null)  {
                    String body = response.body().string();
                    Log.e("jalbeza", code + " " + body);
                    try {
                        JSONObject jo = new JSONObject(body);
                        String jCode = jo.optString("Code");

                        // Email and Nickname missing from the JSON become empty strings through
                        // optString, so UserActivity always gets both extras.
                        if ("200".equalsIgnoreCase(jCode)) {
                            // profile loaded
                            // switch to user information page
                            Intent intent = new Intent(activity, UserActivity.class);
                            intent.putExtra("email", jo.optString("Email"));
                            intent.putExtra("nickname", jo.optString("Nickname"));
                            activity.startActivity(intent);
                        } else {
                            // Any Code other than "200" is shown with its Msg and then sends the
                            // user to the login screen.
                            String msg = "error:" + jo.optString("Msg");
                            Util.toastOnUiThread(activity, msg, true, Toast.LENGTH_LONG);

                            Intent intent = new Intent(activity, LoginActivity.class);
                            activity.startActivity(intent);
                        }
                    } catch (Exception e) {
                        // A body that is not valid JSON is logged together with the exception, and
                        // only toasted; no screen is opened on this path.
                        Log.e("jalbeza", body, e);
                        String msg = "error:" + e.getLocalizedMessage();
                        Util.toastOnUiThread(activity, msg, true, Toast.LENGTH_LONG);
                    }
                }
                else {
                    // HTTP errors close the unread body and report the status code, without moving
                    // to the login screen.
                    response.close();
                    String error = "Server error:" + code;
                    Util.toastOnUiThread(activity, error, true, Toast.LENGTH_LONG);
                }
            }
        });

    }
}

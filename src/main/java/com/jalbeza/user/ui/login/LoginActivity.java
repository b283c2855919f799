/*
 * Signs a user in to the app's server, either with an email and password or with a Google account,
 * and stores the signed-in email under "User" in the "BIBLE" shared preferences. The password path
 * goes from the login button or the keyboard Done action through loginStart to login, which checks
 * the input, posts a hex MD5 of the password, and on success saves any Set-Cookie headers and
 * imports returned notes. Google sign-in is offered only when a GOOGLE_CLIENT_ID build config
 * value exists: googleSignin launches the Google screen and googleLauncher posts the returned
 * profile to the server. forgotPassword reuses the stored email and cookies. Both sign-in paths
 * set result 200 and finish on success; failures are shown as toasts.
 */
package com.jalbeza.user.ui.login;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.jalbeza.bible.BaseActivity;
import com.jalbeza.bible.NotesActivity;
import com.jalbeza.bible.R;
import com.jalbeza.util.Util;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A login screen that offers login via email/password or Google.
 */
public class LoginActivity extends BaseActivity {

    /**
     * Created as a field initializer so the registration happens before the activity starts, as
     * the Activity Result API requires. It receives the Google sign-in screen's result and
     * forwards the chosen account to the server's "/user/third" endpoint.
     */
    ActivityResultLauncher googleLauncher=registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // A cancelled or failed sign-in is not detected here; it surfaces when
                    // getResult throws ApiException, which is caught at the end of this callback.
                    Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(result.getData());
                    // Captures the outer activity so the nested OkHttp callback can pass it to the
                    // toast helper.
                    Activity context =LoginActivity.this;
                    try {
                        GoogleSignInAccount account = task.getResult(ApiException.class);
                        String userName = account.getDisplayName();
                        String givenName = account.getGivenName();
                        String familyName = account.getFamilyName();
                        final String email = account.getEmail();
                        String id = account.getId();
                        Uri photoUrl=account.getPhotoUrl();
                        // Optional profile fields may be null, so they are turned into empty
                        // strings before they reach the form body.
                        String photo=photoUrl != null ? photoUrl.toString() : "";
                        Log.e("jalbeza",email+" "+userName);

                        OkHttpClient client = new OkHttpClient();
                        // The server base URL is looked up by resource name at runtime, and the
                        // endpoint path is appended to it; forgotPassword and login build their
                        // URLs the same way.
                        String userApi=getString(getResources().getIdentifier("SERVER_URL","string",getPackageName()))+"/user/third";
                        String packageName=getPackageName();
                        // "type" marks the request as a Google sign-in. idToken is only present
                        // when the options built in googleSignin requested it, and otherwise it is
                        // sent as an empty string.
                        RequestBody rb=new FormBody.Builder()
                                .add("name", userName != null ? userName : "")
                                .add("givenName", givenName != null ? givenName : "")
                                .add("familyName",familyName != null ? familyName : "")
                                .add("email", email)
                                .add("id", id)
                                .add("photo", photo)
                                .add("idToken", account.getIdToken() != null ? account.getIdToken() : "")
                                .add("type", "GOOGLE")
                                .build();
                        Request request=new okhttp3.Request.Builder().url(userApi).post(rb).build();
                        Call call = client.newCall(request);

                        // enqueue runs these callbacks on an OkHttp background thread, so messages
                        // go through Util.toastOnUiThread rather than a direct Toast.
                        call.enqueue(new Callback() {
                            @Override
                            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                                String msg ="Google login error:"+e.getLocalizedMessage();
                                Util.toastOnUiThread(context  ,msg,true,Toast.LENGTH_LONG);
                            }

                            @Override
                            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                                int code = response.code();
                                ResponseBody body = response.body();
                                // Success needs both HTTP 200 and a JSON "Code" equal to "200".
                                // optString turns a numeric 200 into "200", so {"Code":200} and
                                // {"Code":"200"} both pass.
                                if (body != null && code == 200) {
                                    try {
                                        JSONObject json = new JSONObject(body.string());
                                        String code2 = json.optString("Code");
                                        if ("200".equalsIgnoreCase(code2)) {
                                            // commit writes synchronously, which is acceptable
                                            // here because this runs off the main thread. The
                                            // email is saved before finish so the caller can read
                                            // "User" as soon as it gets the result.
                                            SharedPreferences.Editor editor = getSharedPreferences("BIBLE", MODE_PRIVATE).edit();
                                            editor.putString("User",email);
                                            editor.commit();
                                            setResult(200);
                                            finish();

                                        } else {
                                            String msg ="Google login error:"+json.optString("Msg");
                                            Util.toastOnUiThread(context  ,msg,true,Toast.LENGTH_LONG);
                                        }
                                    } catch (Exception e) {
                                        String msg ="Google login error:"+e.getLocalizedMessage();
                                        Util.toastOnUiThread(context  ,msg,true,Toast.LENGTH_LONG);
                                    }
                                } else {
                                    // The success branch consumes and closes the body through
                                    // body.string(), so only this branch needs an explicit close.
                                    response.close();
                                    String msg ="Google login error:"+code;
                                    Util.toastOnUiThread(context  ,msg,true,Toast.LENGTH_LONG);
                                }
                            }

                        });


                    } catch (ApiException e) {
                        Util.toastOnUiThread(context,"Google login error:"+e.getLocalizedMessage(),true,Toast.LENGTH_LONG);
                    }

                }

            });
    /**
     * Builds options that ask for email, account id, profile and an ID token for the given server
     * client id, then starts Google's account picker through googleLauncher. A new client is
     * created on each call.
     */
    void googleSignin(String client_id){
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestId()
                .requestProfile()
                .requestIdToken(client_id)
                .build();

        GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
         Intent googleIntent=mGoogleSignInClient.getSignInIntent();
        googleLauncher.launch(googleIntent);

    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the value is already in place when BaseActivity.onCreate
        // runs.
        this.isMaterial = true;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("User Sign In");
        final EditText usernameEditText = findViewById(R.id.email);

        final EditText passwordEditText = findViewById(R.id.password);
        final Button loginButton = findViewById(R.id.login);
        final Button forgotPasswordButton=findViewById(R.id.fogot_password);
        // A null value hides the whole Google section. Otherwise its string form is the client id
        // that googleSignin passes to requestIdToken.
        final Object googleClientId = Util.getBuildConfigValue("GOOGLE_CLIENT_ID");
        if(googleClientId == null) {
            findViewById(R.id.google_layout).setVisibility(View.GONE);
        }else{
            final SignInButton defaultsignin=findViewById(R.id.default_google_sign_in_button);
            defaultsignin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    googleSignin(googleClientId.toString());
                }
            });
        }



        // The keyboard's Done action starts the same login as the button. Returning false leaves
        // the action unconsumed, so the system's default handling still runs.
        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    loginStart(usernameEditText.getText().toString(), passwordEditText.getText().toString());
                }
                return false;
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginStart(usernameEditText.getText().toString(), passwordEditText.getText().toString());
            }
        });
        forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forgotPassword();
            }
        });
    }
    /**
     * Asks the server to start a password reset. It uses the trimmed email field and falls back to
     * the last signed-in "User" when the field is blank; for example, "   " trims to "" and the
     * stored email is used. If both are empty, a toast is shown and no request is made.
     */
    void forgotPassword(){
        SharedPreferences sp=getSharedPreferences("BIBLE", MODE_PRIVATE);
        OkHttpClient client = new OkHttpClient.Builder().retryOnConnectionFailure(true).build();

        String loginApi=getString(getResources().getIdentifier("SERVER_URL","string",getPackageName()))+"/user/forgot_password";

        EditText emailEditText=findViewById(R.id.email);
        String email=emailEditText.getText().toString().trim();
        if(email==null||email.isEmpty()) {
            email=sp.getString("User",null);

            if(email==null||email.isEmpty()) {
                Toast.makeText(this, "Please input Email", Toast.LENGTH_LONG).show();

              return;
            }
        }

        // The progress HUD is shown before the request, and both callbacks dismiss it first,
        // before any other handling.
        KProgressHUD.showOnUniThread(this);

        RequestBody requestBody = new FormBody.Builder()
                .add("Name", email)
                .build();
        Request.Builder builder = new Request.Builder()
                .url(loginApi).post(requestBody);
        // Cookies saved by a successful password login are each sent as a separate Cookie header,
        // so this request carries that earlier session.
        Set<String> cookies=sp.getStringSet("cookie",null);
        if(cookies!=null&&(!cookies.isEmpty())){
            Iterator<String> it=cookies.iterator();
            while(it.hasNext()){
                builder.addHeader("Cookie", it.next());
            }
        }
        // A final copy is needed because email may have been reassigned above, and the anonymous
        // callback can only capture effectively final locals.
        String finalEmail = email;
        client.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
              KProgressHUD.dismissStatic();
                String msg="error:"+e.getLocalizedMessage();
                Util.toastOnUiThread(LoginActivity.this,msg,true,Toast.LENGTH_LONG);
            }
            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                KProgressHUD.dismissStatic();
                int code = response.code();
                ResponseBody body = response.body();
                if (body != null && code == 200) {
                    String content=body.string();
                    try {
                        JSONObject json = new JSONObject(content);
                        String code2 = json.optString("Code");
                        String msg="";
                        if ("200".equalsIgnoreCase(code2)) {
                            // The message names the address the reset was requested for, which may
                            // be the stored fallback and not what is in the field.
                            msg="Please reset your password in your email:"+ finalEmail;

                        } else {
                            msg="error:"+json.optString("Msg");
                        }
                        Util.toastOnUiThread(LoginActivity.this,msg,true,Toast.LENGTH_LONG);
                    } catch (Exception e) {
                        String msg="error:"+e.getLocalizedMessage();
                        Util.toastOnUiThread(LoginActivity.this,msg,true,Toast.LENGTH_LONG);
                      }
                } else {
                    response.close();
                    String msg="Server error:"+code;
                    Util.toastOnUiThread(LoginActivity.this,msg,true,Toast.LENGTH_LONG);
                }
            }
        });

    }


    void loginStart(  final String email,  final String password){
        new Thread(new Runnable() {
            @Override
            public void run() {
                login(email,password);
            }

        }).start();
    }
    void login(  final String email,  final String password) {
          // A name without "@" only has to be non-blank, so "bob" passes while "bob@" fails the
          // email pattern. The password "12345" is rejected and "123456" is accepted.
          if (!isUserNameValid(email) || !isPasswordValid(password)) {
            Util.toastOnUiThread(this, "Email or Password is not valid", true,Toast.LENGTH_LONG);
        }else{
            SharedPreferences sp=getSharedPreferences("BIBLE", MODE_PRIVATE);
            OkHttpClient client = new OkHttpClient.Builder().retryOnConnectionFailure(true).build();

            String loginApi=getString(getResources().getIdentifier("SERVER_URL","string",getPackageName()))+"/user/appsign";
            String packageName=getPackageName();
            // The server receives a 32-character lowercase hex MD5 digest of the password, never
            // the raw text.
            String md5Pass = new String(Hex.encodeHex(DigestUtils.md5(password)));
            // The stored download_notes flag is sent as "1" or "0". Any "notes" array in the reply
            // is imported below.
            boolean downloadNotes=sp.getBoolean("download_notes",false);
            RequestBody rb=new FormBody.Builder()
                    .add("email", email)
                    .add("password", md5Pass)
                    .add("download_notes", downloadNotes?"1":"0")
                    .add("app", packageName)
                    .build();
            // The Connection: close header asks the server not to keep the connection open after
            // this request.
            Request loginReq = new Request.Builder().addHeader("Connection", "close")
                    .url(loginApi).post(rb).build();
            KProgressHUD.showOnUniThread(this);
            final Activity context = this;
            client.newCall(loginReq).enqueue(new Callback() {

                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    KProgressHUD.dismissStatic();
                    String msg="Login error:"+e.getLocalizedMessage();
                    Util.toastOnUiThread(context,msg,true,Toast.LENGTH_LONG);
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                    KProgressHUD.dismissStatic();
                    int code = response.code();
                    ResponseBody body = response.body();
                    if (body != null && code == 200) {
                        String content=body.string();
                        try {
                            JSONObject json = new JSONObject(content);
                            String code2 = json.optString("Code");
                            if ("200".equalsIgnoreCase(code2)) {
                                SharedPreferences.Editor editor = getSharedPreferences("BIBLE", MODE_PRIVATE).edit();
                                // The stored cookie set is replaced only when the reply has at
                                // least one Set-Cookie header; otherwise the earlier cookies are
                                // kept. Duplicate header values collapse in the HashSet.
                                List<String> cookies= response.headers("Set-Cookie");
                                if(cookies!=null&&(!cookies.isEmpty())){
                                     Set<String> cookieSet=new HashSet<String>();
                                     cookieSet.addAll(cookies);
                                    editor.putStringSet("cookie",cookieSet);
                                }
                                editor.putString("User",email);
                                editor.commit();

                                // Returned notes are imported before the activity finishes, and
                                // only when the array is present and non-empty.
                                JSONArray notes=json.optJSONArray("notes");
                                if(notes!=null&&notes.length()>0){
                                    NotesActivity.importNotes(context,notes);
                                }
                                setResult(200);
                                finish();
                                // finish() only schedules the activity to close, so uploadNotes
                                // still runs afterwards with the same activity as its context.
                                NotesActivity.uploadNotes(context );
                            } else {
                                String msg="error:"+json.optString("Msg");
                                Util.toastOnUiThread(context,msg,true,Toast.LENGTH_LONG);
                            }
                        } catch (Exception e) {
                            // The raw response text is logged with the exception so an unparseable
                            // reply can be inspected.
                            Log.e("jalbeza",content,e);
                            String msg="error:"+e.getLocalizedMessage();
                            Util.toastOnUiThread(context,msg,true,Toast.LENGTH_LONG);
                         }
                    } else {
                        response.close();
                        String msg="Server error:"+code;
                        Util.toastOnUiThread(context,msg,true,Toast.LENGTH_LONG);
                    }
                }
            });


        }
    }

    /**
     * Text containing "@" must match the full Android email pattern. Any other text is accepted as
     * long as it is not blank after trimming.
     */
    private boolean isUserNameValid(String username) {
        if (username == null) {
            return false;
        }
        if (username.contains("@")) {
            return Patterns.EMAIL_ADDRESS.matcher(username).matches();
        } else {
            return !username.trim().isEmpty();
        }
    }

    /**
     * Requires more than five characters after trimming, so leading and trailing spaces do not
     * count toward the minimum of six.
     */
    private boolean isPasswordValid(String password) {
        return password != null && password.trim().length() > 5;
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated menu supplies the back item handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.menu_setting, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Finishing here never calls setResult, so the caller gets the default cancelled result
        // instead of 200.
        if (id == R.id.back) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

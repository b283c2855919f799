/*
 * Robolectric tests drive sign-in, password reset, the profile screen and note syncing against a
 * StubServer on port 8765, which each test starts fresh and stops afterwards. signInElsewhere
 * posts straight to the server with OkHttp, as a second client would. The tests use it to make the
 * account known before a step needs it, to get a session cookie and to read back the notes the
 * server holds. signIn only fills in and submits the login form; replies come back on OkHttp
 * threads, so each check waits with waitFor for a toast, a finishing screen or a note flag.
 * noteFlag reads the local note table directly.
 */
package com.jalbeza.bible;

import static org.apache.commons.codec.digest.DigestUtils.md5Hex;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.jalbeza.user.UserActivity;
import com.jalbeza.user.ui.login.LoginActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import stubserver.StubServer;

public class AccountTest extends AppTestBase {
    static final String EMAIL = "reader@example.com";
    StubServer server;

    @Before
    public void startServer() throws Exception {
        server = new StubServer(new File("target"));
        // Every URL in these tests names this port, so the app's own requests must reach the same
        // address for the tests to pass.
        server.start(8765);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Signs in on the server as another device would; returns the reply.
     */
    static JSONObject signInElsewhere(String email, String md5Password) throws Exception {
        // The password goes in already as its MD5 hex, as callers pass md5Hex of the text typed
        // into the app. download_notes=1 puts the server's notes in the reply under "notes", which
        // the note tests count.
        Request request = new Request.Builder().url("http://127.0.0.1:8765/user/appsign")
                .post(new FormBody.Builder().add("email", email).add("password", md5Password).add("download_notes", "1").build()).build();
        // The body is read in full before try-with-resources closes the response.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            JSONObject reply = new JSONObject(response.body().string());
            // The session cookie is kept under "cookie" so a caller can send further requests in
            // the same session, as the first test does for note/save.
            reply.put("cookie", response.header("Set-Cookie"));
            return reply;
        }
    }


    /**
     * Returns as soon as the click is made; the sign-in finishes later, so callers wait on the
     * returned screen.
     */
    LoginActivity signIn(String email, String password) throws Exception {
        LoginActivity login = start(LoginActivity.class, null);
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login).performClick();
        return login;
    }

    /**
     * Returns the flag of the first note whose content matches, or -1 when there is none. The
     * tests wait for 1 as the sign that a note has reached the server.
     */
    static int noteFlag(String content) {
        SQLiteDatabase db = NotesActivity.getNoteDatabase(context());
        try (Cursor cursor = db.rawQuery("select flag from note where content = ?", new String[]{content})) {
            return cursor.moveToNext() ? cursor.getInt(0) : -1;
        } finally {
            // The database is opened again on each call and closed in finally, even when the query
            // throws.
            db.close();
        }
    }

    @Test
    public void signInBringsServerNotesAndSendsLocalOnes() throws Exception {
        // Another device signs in and saves a note, so the server holds one note before the app
        // signs in.
        JSONObject elsewhere = signInElsewhere(EMAIL, md5Hex("secret1"));
        Request save = new Request.Builder().url("http://127.0.0.1:8765/note/save").addHeader("Cookie", elsewhere.getString("cookie"))
                .post(new FormBody.Builder().add("note", "{\"id\":5,\"device_id\":\"tablet\",\"book_id\":40,\"chapter_id\":1,\"verse_id\":1,"
                        + "\"book_name\":\"Matthew\",\"bible_code\":\"en\",\"content\":\"from the tablet\"}").build()).build();
        new OkHttpClient().newCall(save).execute().close();

        NotesActivity notes = start(NotesActivity.class, null);
        NotesActivity.saveNote(notes, "written before signing in", 0, 0, 0, null, null);
        LoginActivity login = signIn(EMAIL, "secret1");
        // Both conditions are polled together because the screen closing and the upload of the
        // local note complete separately.
        waitFor(() -> login.isFinishing() && noteFlag("written before signing in") == 1);
        assertEquals(200, shadowOf(login).getResultCode());
        assertEquals(1, noteFlag("from the tablet"));

        // One note from the tablet plus the one written on the device makes 2 on the server.
        JSONArray onServer = signInElsewhere(EMAIL, md5Hex("secret1")).getJSONArray("notes");
        assertEquals(2, onServer.length());
    }

    @Test
    public void badInputWrongPasswordAndStoppedServerAreRefused() throws Exception {
        signIn("not-an-email@", "secret1");
        waitFor(() -> ShadowToast.showedToast("Email or Password is not valid"));
        // The account is known with secret1 first, so secret2 at the next step is a wrong password
        // rather than a new account.
        signInElsewhere(EMAIL, md5Hex("secret1"));
        LoginActivity wrong = signIn(EMAIL, "secret2");
        waitFor(() -> ShadowToast.showedToast("error:Wrong password"));
        assertFalse(wrong.isFinishing());
        // With the server stopped, only the "Login error:" prefix is checked; the rest of the
        // toast is not.
        server.stop();
        signIn(EMAIL, "secret1");
        waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Login error:"));
        // Started again so the @After stop finds a running server.
        server.start(8765);
    }

    @Test
    public void forgotPasswordNeedsAnEmailOfAnAccount() throws Exception {
        LoginActivity login = start(LoginActivity.class, null);
        login.findViewById(R.id.fogot_password).performClick();
        // The empty-email toast is checked without waiting, so it is shown synchronously on the
        // click.
        assertTrue(ShadowToast.showedToast("Please input Email"));
        signInElsewhere(EMAIL, md5Hex("secret1"));
        ((EditText) login.findViewById(R.id.email)).setText(EMAIL);
        login.findViewById(R.id.fogot_password).performClick();
        waitFor(() -> ShadowToast.showedToast("Please reset your password in your email:" + EMAIL));

        LoginActivity signedIn = signIn(EMAIL, "secret1");
        waitFor(signedIn::isFinishing);
        UserActivity user = start(UserActivity.class, null);
        user.findViewById(R.id.btn_signout).performClick();
        waitFor(user::isFinishing);
        // Clears the earlier toast with the same text; otherwise the last wait would pass at once.
        ShadowToast.reset();
        // A new login screen with no email typed in: the test expects the reset to go to the email
        // of the session that just signed out.
        start(LoginActivity.class, null).findViewById(R.id.fogot_password).performClick();
        waitFor(() -> ShadowToast.showedToast("Please reset your password in your email:" + EMAIL));
    }

    @Test
    public void profileShowsAccountChangesNameAndPasswordAndSignsOut() throws Exception {
        MainNewActivity main = startMain();
        LoginActivity login = signIn(EMAIL, "secret1");
        waitFor(login::isFinishing);
        shadowOf(main).clickMenuItem(R.id.menu_account);
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        UserActivity user = startNext(main, UserActivity.class);
        assertEquals(EMAIL, ((TextView) user.findViewById(R.id.tv_email)).getText().toString());
        // The account was never given a name, and the test expects the part of the email before
        // "@".
        assertEquals("reader", ((TextView) user.findViewById(R.id.tv_username)).getText().toString());

        user.findViewById(R.id.btn_username).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_nickname)).setText("");
        dialog.findViewById(R.id.note_save).performClick();
        // An empty name is refused at once, without a request.
        assertTrue(ShadowToast.showedToast("Please Enter name before saving"));
        ((EditText) dialog.findViewById(R.id.et_nickname)).setText("Ruth");
        dialog.findViewById(R.id.note_save).performClick();
        waitFor(() -> ShadowToast.showedToast("Save OK"));
        // Lets the posted update of the name label run before it is read.
        idle();
        assertEquals("Ruth", ((TextView) user.findViewById(R.id.tv_username)).getText().toString());

        user.findViewById(R.id.btn_password).performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_password_old)).setText("wrong1");
        ((EditText) dialog.findViewById(R.id.et_password)).setText("secret2");
        dialog.findViewById(R.id.note_save).performClick();
        waitFor(() -> ShadowToast.showedToast("error:The old password is wrong"));
        ((EditText) dialog.findViewById(R.id.et_password_old)).setText("secret1");
        dialog.findViewById(R.id.note_save).performClick();
        waitFor(() -> ShadowToast.showedToast("Update password OK"));
        // The new password works for a second client too.
        assertEquals(200, signInElsewhere(EMAIL, md5Hex("secret2")).getInt("Code"));

        // The session cookie is read from the "BIBLE" preferences before signing out, so it can be
        // replayed afterwards.
        String cookie = context().getSharedPreferences("BIBLE", Context.MODE_PRIVATE).getStringSet("cookie", null).iterator().next();
        user.findViewById(R.id.btn_signout).performClick();
        waitFor(user::isFinishing);
        // the server has ended the session: its cookie no longer opens the profile
        Request profile = new Request.Builder().url("http://127.0.0.1:8765/user/profile?json=1").header("Cookie", cookie).build();
        try (Response response = new OkHttpClient().newCall(profile).execute()) {
            assertEquals(401, new JSONObject(response.body().string()).getInt("Code"));
        }
        shadowOf(main).clickMenuItem(R.id.menu_account);
        Intent next = shadowOf(main).getNextStartedActivity();
        // Once signed out, the account menu opens the login screen instead of the profile.
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void signedInNoteIsSentAndSwipeDeletesItOnTheServer() throws Exception {
        NotesActivity notes = start(NotesActivity.class, null);
        LoginActivity login = signIn(EMAIL, "secret1");
        waitFor(login::isFinishing);
        // Saved while signed in, the note is sent without another sign-in.
        NotesActivity.saveNote(notes, "sent at once", 1, 2, 3, "創世記", "cmn");
        waitFor(() -> noteFlag("sent at once") == 1);
        JSONArray onServer = signInElsewhere(EMAIL, md5Hex("secret1")).getJSONArray("notes");
        assertEquals("sent at once", onServer.getJSONObject(0).getString("content"));

        // Refreshing and idling lays out the list, so a view holder exists at position 0.
        notes.refreshRecyclerView();
        idle();
        androidx.recyclerview.widget.RecyclerView list = notes.findViewById(R.id.notes_recyclerview);
        // onSwiped is called directly with the row's holder rather than by acting out a drag
        // gesture.
        notes.new SwipeCallback(0, androidx.recyclerview.widget.ItemTouchHelper.START)
                .onSwiped(list.findViewHolderForAdapterPosition(0), androidx.recyclerview.widget.ItemTouchHelper.START);
        // Each poll signs in again and counts the server's notes until the delete has landed.
        waitFor(() -> signInElsewhere(EMAIL, md5Hex("secret1")).getJSONArray("notes").length() == 0);
    }
}

/*
 * Drives the notes feature through its screens: adding a note to a verse from the reading page
 * once the sign-in screen answers, adding, editing, copying and refusing notes on the notes
 * screen, deleting one by swipe, and exporting the rest to an HTML file. Each test starts screens
 * through AppTestBase, acts on the note dialog that the last action opened, and then checks the
 * list, the toasts, the clipboard, the JavaScript run on the verse page, or the written file. In
 * these tests the list also holds a tips entry, so each count is one more than the notes added.
 */
package com.jalbeza.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.jalbeza.user.ui.login.LoginActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class NotesTest extends AppTestBase {

    /**
     * The latest dialog is taken as the note editor, so call this right after the click that opens
     * it; called later, it would return whatever dialog was shown last.
     */
    static AlertDialog noteDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * findViewHolderForAdapterPosition gives null for a row that is not laid out, so this only
     * reads positions that the list has drawn after an idle.
     */
    static String noteText(NotesActivity notes, int position) {
        RecyclerView list = notes.findViewById(R.id.notes_recyclerview);
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.bookmark_text_view)).getText().toString();
    }

    @Test
    public void verseNoteAfterSignInIsSavedMarkedAndListedFirst() {
        MainNewActivity main = startMain();
        main.getVerseManager().clickEdit("0");
        // Taking the started-for-result request both proves that an unsigned user is sent to sign
        // in first and removes it from the queue.
        Intent login = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The note dialog only opens once the sign-in result comes back with code 200; idle then
        // runs the work that shows it, which already holds the verse's reference and a newline.
        shadowOf(main).receiveResult(login, 200, null);
        idle();
        AlertDialog dialog = noteDialog();
        EditText text = dialog.findViewById(R.id.note_content);
        assertEquals("創世記 1:1\n", text.getText().toString());
        text.setText("Light came first.");
        dialog.findViewById(R.id.note_save).performClick();
        idle();
        assertTrue(ShadowToast.showedToast("Save note OK!"));
        assertTrue(!dialog.isShowing());
        // The last script run on the verse page marks row 0 with a note image, which shows the
        // save reached the page as well as the stored notes.
        assertEquals("javascript:setNoteImage(0)", shadowOf((android.webkit.WebView) main.findViewById(R.id.verse_web_view)).getLastEvaluatedJavascript());

        // Two rows: the new note (reference, blank line, text) comes before the tips entry, so new
        // notes are listed first.
        NotesActivity notes = start(NotesActivity.class, null);
        assertEquals(2, ((RecyclerView) notes.findViewById(R.id.notes_recyclerview)).getAdapter().getItemCount());
        assertEquals("創世記 1:1\n\nLight came first.", noteText(notes, 0).trim());
        assertEquals("Tips 1:1\n\nswipe left to delete note.", noteText(notes, 1).trim());
    }

    /**
     * Content of only spaces and a newline counts as empty: the toast is shown and the dialog
     * stays open, so the text can still be copied afterwards.
     */
    @Test
    public void blankNoteIsRefusedAndCopyUsesClipboard() {
        NotesActivity notes = start(NotesActivity.class, null);
        notes.findViewById(R.id.fab_add_note).performClick();
        AlertDialog dialog = noteDialog();
        ((EditText) dialog.findViewById(R.id.note_content)).setText("  \n ");
        dialog.findViewById(R.id.note_save).performClick();
        assertTrue(ShadowToast.showedToast("Please Enter some text before saving"));
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.note_content)).setText("keep me");
        dialog.findViewById(R.id.note_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) notes.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy puts the editor's current text, not the saved note, into the first item of the
        // primary clip.
        assertEquals("keep me", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void swipeDeletesNoteAndExportWritesTheRest() throws Exception {
        NotesActivity notes = start(NotesActivity.class, null);
        notes.findViewById(R.id.fab_add_note).performClick();
        AlertDialog dialog = noteDialog();
        ((EditText) dialog.findViewById(R.id.note_content)).setText("a note of my own");
        dialog.findViewById(R.id.note_save).performClick();
        idle();
        RecyclerView list = notes.findViewById(R.id.notes_recyclerview);
        assertEquals(2, list.getAdapter().getItemCount());
        // Tapping the row reopens it for editing; the count staying at 2 after the save shows that
        // editing replaces the note instead of adding one.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        dialog = noteDialog();
        ((EditText) dialog.findViewById(R.id.note_content)).setText("a note of my own, edited");
        dialog.findViewById(R.id.note_save).performClick();
        idle();
        assertEquals(2, list.getAdapter().getItemCount());

        // SwipeCallback is an inner class, so it is built on the notes screen; onSwiped is called
        // directly with START on row 0, the user's note.
        notes.new SwipeCallback(0, ItemTouchHelper.START).onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.START);
        idle();
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Tips 1:1\n\nswipe left to delete note.", noteText(notes, 0).trim());
        // the list lays out again without the error that the screen logs and swallows
        assertTrue(ShadowLog.getLogsForTag("jalbeza").stream().noneMatch(log -> log.msg.startsWith("note layout exception")));

        // Export writes notes.html into the app's external files folder; the file holds only the
        // tips entry, so the deleted note is not written.
        shadowOf(notes).clickMenuItem(R.id.export_notes);
        File exported = new File(notes.getExternalFilesDir(null), "notes.html");
        assertTrue(ShadowToast.showedToast("The notes have been save to file:" + exported.getPath()));
        String html = new String(Files.readAllBytes(exported.toPath()), "UTF-8");
        assertTrue(html.contains("<td>swipe left to delete note.</td>"));
        assertTrue(!html.contains("a note of my own"));
    }
}

/*
 * Exercises MainActivity under Robolectric against a SheetServer that each test starts on its own
 * temporary sheet file, with the server's address set as the gsheet.url property before any
 * activity is built. Each test writes a sheet, launches the activity and waits on the main looper
 * for the download. It then drives the activity through touches, drag drops, button clicks, menu
 * items and dialogs, checking texts, visibility, marks and the two preference files. Deleting the
 * sheet makes the server answer 404, and stopping the server makes the request fail outright.
 */
package com.example.myapplicationcsv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.example.myapplicationcsv.Network.ServiceGenerator;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import sheets.SheetServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Gives each test its own directory, removed afterwards, so sheet files never carry over
     * between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Path sheet;
    private SheetServer server;

    @Before
    public void startServer() throws Exception {
        sheet = folder.getRoot().toPath().resolve("sheet.tsv");
        writeSheet("r", 3);
        // The server reads the file on every request, so tests may rewrite or delete it after this
        // point to change or break later downloads.
        server = new SheetServer(sheet);
        // Must be set before any activity is built, because ServiceGenerator reads this property
        // each time it creates a service.
        System.setProperty(ServiceGenerator.BASE_URL_PROPERTY, server.url());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** A header and rows of the form "p1 ^ 1~p1a~p2 ^ 1~p2a~p3 ^ 1~p3a" for prefix p. */
    private void writeSheet(String prefix, int rows) throws Exception {
        StringBuilder text = new StringBuilder("header\n");
        for (int i = 1; i <= rows; i++) {
            for (int s = 1; s <= 3; s++) {
                // For prefix r and row 1 this builds r1 ^ 1~r1a1~r2 ^ 1~r2a1~r3 ^ 1~r3a1: three
                // sentences, each followed by its answer. With no tabs, the server's split leaves
                // each line a single cell, which matches the app's one-column request.
                text.append(s > 1 ? "~" : "").append(prefix + s + " ^ " + i + "~" + prefix + s + "a" + i);
            }
            text.append("\n");
        }
        Files.write(sheet, text.toString().getBytes());
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times at 20 ms, about ten seconds. The main looper is idled each round
        // because Retrofit callbacks are posted there and run only when it is idled. The final
        // assertion fails the test on timeout.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private MainActivity launch() {
        // setup() takes the activity through create, start and resume, and the tests rely on a
        // first launch starting its download during these steps.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Launches with nothing stored and waits for screen 1 of the served sheet. */
    private MainActivity launchDownloaded() throws InterruptedException {
        MainActivity activity = launch();
        // The question views exist only once a screen has been built, so their presence marks the
        // download as done; the failed-download test checks that they stay absent.
        waitFor(() -> activity.findViewById(R.id.question1) != null);
        return activity;
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Button option(MainActivity activity, String answer) {
        // Looks the answer up by its text, so the test needn't know which option slot holds it; an
        // answer that is not found fails the test.
        for (int id : new int[] {R.id.option1, R.id.option2, R.id.option3}) {
            if (text(activity, id).equals(answer)) {
                return activity.findViewById(id);
            }
        }
        throw new AssertionError("no option " + answer);
    }

    private static void drop(MainActivity activity, String answer, int questionId) {
        Button button = option(activity, answer);
        // The option must consume the press. The drop sent next carries the button itself, and the
        // tests expect the question to take the dropped answer from that button.
        assertTrue(button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0)));
        DragEvent drop = DragEvent.obtain(DragEvent.ACTION_DROP, 0, 0, 0, 0, 0, button, null, null, null, null, false);
        activity.findViewById(questionId).dispatchDragEvent(drop);
    }

    private static Integer mark(MainActivity activity, int id) {
        ImageView image = activity.findViewById(id);
        // Null when no drawable was set, otherwise the resource id it came from, so checks can
        // compare against R.drawable.right and R.drawable.wrong.
        return image.getDrawable() == null ? null : shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    private static int savedScreen(MainActivity activity) {
        // -1 stands for no screen saved yet.
        return activity.getSharedPreferences(MainActivity.CURRENTSCREEN, Context.MODE_PRIVATE).getInt("screen", -1);
    }

    @Test
    public void firstLaunchDownloadsStoresAndShowsScreenOne() throws Exception {
        MainActivity activity = launchDownloaded();

        // Three rows give four stored entries, and the one-row refresh below gives two, so the
        // store keeps one more entry than there are data rows.
        assertEquals(4, activity.getSharedPreferences(MainActivity.GSHEETQUESTANS, Context.MODE_PRIVATE).getAll().size());
        // The caret in r1 ^ 1 is shown as a blank of underscores, and question3 comes from the
        // third sentence of row 1.
        assertEquals("r1 ________ 1", text(activity, R.id.question1));
        assertEquals("r3 ________ 1", text(activity, R.id.question3));
        for (String answer : new String[] {"r1a1", "r2a1", "r3a1"}) {
            // Row 1's three answers are the options, and all of them show before any drop.
            assertEquals(View.VISIBLE, option(activity, answer).getVisibility());
        }
    }

    @Test
    public void failedDownloadShowsToast() throws Exception {
        // Deleting the sheet makes the server answer 404. Stopping the server below then makes the
        // connection itself fail, and both cases must give the same toast.
        Files.delete(sheet);
        launch();
        waitFor(() -> "Failed to refresh, please try again later".equals(ShadowToast.getTextOfLatestToast()));

        // Reset so the second wait can't pass on the first toast.
        ShadowToast.reset();
        server.stop();
        MainActivity activity = launch();
        waitFor(() -> "Failed to refresh, please try again later".equals(ShadowToast.getTextOfLatestToast()));
        // With nothing stored and no download, no screen is built.
        assertNull(activity.findViewById(R.id.question1));
    }

    @Test
    public void relaunchResumesSavedScreenWithoutDownload() throws Exception {
        // Next saves screen 2. Deleting the sheet afterwards means any later download would fail,
        // so whatever the relaunch shows must come from stored rows.
        launchDownloaded().findViewById(R.id.Next).performClick();
        Files.delete(sheet);

        // No wait here, because the stored screen is shown during setup itself.
        assertEquals("r1 ________ 2", text(launch(), R.id.question1));

        // Without a saved screen the app falls back to screen 1, still built from stored rows.
        RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.CURRENTSCREEN, Context.MODE_PRIVATE).edit().clear().commit();
        assertEquals("r1 ________ 1", text(launch(), R.id.question1));
    }

    @Test
    public void dropFillsBlankInBoldAndHidesAnswer() throws Exception {
        MainActivity activity = launchDownloaded();

        // r2a1 is the wrong answer for question 1, yet it still fills the blank in bold and its
        // option hides.
        drop(activity, "r2a1", R.id.question1);
        TextView question1 = activity.findViewById(R.id.question1);
        assertEquals("r1 r2a1 1", question1.getText().toString());
        StyleSpan[] bold = ((Spanned) question1.getText()).getSpans(0, question1.length(), StyleSpan.class);
        assertEquals(Typeface.BOLD, bold[0].getStyle());
        assertEquals(View.INVISIBLE, option(activity, "r2a1").getVisibility());
        assertEquals("r2a1", activity.qst.getUserAnswer1());

        // Dropping on a blank that is already filled keeps the shown text and leaves r1a1 visible,
        // but the recorded answer still changes.
        drop(activity, "r1a1", R.id.question1);
        assertEquals("r1 r2a1 1", question1.getText().toString());
        assertEquals(View.VISIBLE, option(activity, "r1a1").getVisibility());
        assertEquals("r1a1", activity.qst.getUserAnswer1());
    }

    @Test
    public void submitMarksRightWrongAndLeavesUnansweredBlank() throws Exception {
        MainActivity activity = launchDownloaded();
        // r1a1 is row 1's answer for question 1 and r3a1 is not question 2's answer, so the marks
        // come out right, wrong and, for the untouched question 3, none.
        drop(activity, "r1a1", R.id.question1);
        drop(activity, "r3a1", R.id.question2);
        activity.findViewById(R.id.Submit).performClick();

        assertEquals(Integer.valueOf(R.drawable.right), mark(activity, R.id.imageView));
        assertEquals(Integer.valueOf(R.drawable.wrong), mark(activity, R.id.imageView2));
        assertNull(mark(activity, R.id.imageView3));
    }

    @Test
    public void retryRestoresBlanksAnswersAndClearsRecordedAnswers() throws Exception {
        MainActivity activity = launchDownloaded();
        drop(activity, "r1a1", R.id.question1);
        // Retry must put the blank back, show the option again and drop the recorded answer, so
        // the Submit that follows marks nothing.
        activity.findViewById(R.id.Retry).performClick();

        assertEquals("r1 ________ 1", text(activity, R.id.question1));
        assertEquals(View.VISIBLE, option(activity, "r1a1").getVisibility());
        activity.findViewById(R.id.Submit).performClick();
        assertNull(mark(activity, R.id.imageView));
    }

    @Test
    public void nextAndPrevMoveBetweenRowsAndSaveTheScreen() throws Exception {
        MainActivity activity = launchDownloaded();
        // PREV is disabled on screen 1 and enabled once past it, and each move saves the new
        // screen number.
        assertFalse(activity.findViewById(R.id.PREV).isEnabled());

        activity.findViewById(R.id.Next).performClick();
        assertEquals("r1 ________ 2", text(activity, R.id.question1));
        assertEquals(2, savedScreen(activity));
        assertTrue(activity.findViewById(R.id.PREV).isEnabled());

        activity.findViewById(R.id.PREV).performClick();
        assertEquals("r1 ________ 1", text(activity, R.id.question1));
        assertEquals(1, savedScreen(activity));
    }

    @Test
    public void restartOnLastRowAsksAndYesGoesToScreenOne() throws Exception {
        MainActivity activity = launchDownloaded();
        // Two clicks of Next on a three-row sheet reach the last row, where Next reads RESTART and
        // asks before going back.
        activity.findViewById(R.id.Next).performClick();
        activity.findViewById(R.id.Next).performClick();
        assertEquals("RESTART", text(activity, R.id.Next));

        activity.findViewById(R.id.Next).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Do you want to restart the test?",
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // The negative button only closes the dialog and leaves row 3 shown; the positive one
        // below returns to screen 1.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals("r1 ________ 3", text(activity, R.id.question1));

        activity.findViewById(R.id.Next).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("r1 ________ 1", text(activity, R.id.question1));
    }

    @Test
    public void menuOpensHelpVideoAndRefreshReplacesRows() throws Exception {
        MainActivity activity = launchDownloaded();

        // Help opens the video through an ACTION_VIEW intent rather than inside the app.
        shadowOf(activity).clickMenuItem(R.id.action_helpoutline);
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals("https://www.youtube.com/watch?v=1cSXjwhvJNY", help.getDataString());

        // The server rereads the file, so this one-row sheet is what the refresh downloads.
        writeSheet("n=", 1);
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        waitFor(() -> text(activity, R.id.question1).equals("n=1 ________ 1"));
        // Two entries rather than five show that the refresh replaces the stored rows instead of
        // adding to them. With one row, screen 1 is already the last, hence RESTART.
        assertEquals(2, activity.getSharedPreferences(MainActivity.GSHEETQUESTANS, Context.MODE_PRIVATE).getAll().size());
        assertEquals("RESTART", text(activity, R.id.Next));
    }
}

/*
 * Runs a drag-and-drop fill-in-the-blank quiz over spreadsheet rows fetched through Retrofit and
 * cached in SharedPreferences under the keys "0", "1" and so on, where row 0 is the header. On
 * start the activity either restores the cached rows and the last recorded screen or fetches them,
 * and the refresh menu item fetches them again. display re-inflates the layout for one row, fills
 * three questions and three shuffled options, and records the row number. Touching an option
 * starts a drag, onDrag records the dropped text in the shared Question object, and Check compares
 * those answers with the row fields kept in data.
 */
package com.example.myapplicationcsv;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.DragEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.example.myapplicationcsv.Network.GSheetResponse;
import com.example.myapplicationcsv.Network.RestClient;
import com.example.myapplicationcsv.Network.ServiceGenerator;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The activity is its own touch listener for the three option buttons and its own drag listener
 * for the three question views, so the same two callbacks serve every screen that display builds.
 */
public class MainActivity extends AppCompatActivity implements
        View.OnDragListener, View.OnTouchListener{

    // SharedPrefs filename for Questions Answers loaded from GSHeets
    public static final String GSHEETQUESTANS = "GSheetQuestAns";
    // SharedPrefs filename for keeping track of current screen to resume from.
    public static final String CURRENTSCREEN = "currentScreen";

    ImageView imageView,imageView2,imageView3;
    TextView question1,question2,question3,Link ;
    /**
     * All these view fields are bound again by each display call, because each call inflates a
     * fresh layout.
     */
    Button option1,option2,option3,Submit,Retry,Next,PREV;
    // csvLineCntr starts at 1 as line 0 of csv file has header labels in it
    int csvLineCntr=1,totalGSheetLines=0;
    InputStream inputStream;
    /**
     * data holds the fields of the row on screen after splitting on "~": question and answer pairs
     * at indexes 0–1, 2–3 and 4–5. Check reads data, so it must belong to the screen last built by
     * display. mapData is scratch space for loadHashmapData.
     */
    String[] data,mapData;
    // Question is class with getter & setter objects.
    Question qst = new Question();
    /**
     * Maps a row index as a string, such as "1", to the raw row text; display looks rows up with
     * String.valueOf of the screen number.
     */
    HashMap questAnsMap = new HashMap();

    /**
     * Created in onCreate before any fetch can run, then shown by displayProgress and dismissed
     * from the network callback.
     */
    private ProgressDialog progressDialog;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        try {
            // try to change AppTitle.
            this.setTitle("Drag the options");
        } catch (Exception e) {
            // ignore exception
        }

        progressDialog = new ProgressDialog(this);

        // Initialize SharedPrefs object for loading Questions & Answers
        final SharedPreferences prefs  = getSharedPreferences(GSHEETQUESTANS, Context.MODE_PRIVATE);
        // The count includes header row 0, so the highest question row is totalGSheetLines - 1;
        // for example, 4 cached rows give screens 1 to 3.
        totalGSheetLines = prefs.getAll().size();
        if (totalGSheetLines > 0){
            // Load stored Questions & Answers
            questAnsMap = loadHashmapData(prefs);
            int currentScreen = getSharedPreferences(CURRENTSCREEN, Context.MODE_PRIVATE)
                    .getInt("screen",1); // screen no 1 is default 1st screen
            // Both branches show the same screen when the stored value is 1, since csvLineCntr is
            // also 1; the stored value was written by display in the previous session.
            if (currentScreen != 1){
                // exit from last screen of previous session, displaying last screen again
                display(questAnsMap,currentScreen, totalGSheetLines -1);
            }
            else {
                // on a totally new session, display first screen of new questions.
                display(questAnsMap,csvLineCntr, totalGSheetLines -1);
            }
        }
        else{
            // get data from server
            fetchData();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        switch (id){
            case R.id.action_helpoutline:
                openWebPage();
                return true;
            // Refresh replaces the cached rows and returns to screen 1 once the response arrives.
            case R.id.action_refresh:
                fetchData();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Builds an ACTION_VIEW intent for the help video URL and lets the system choose the app that
     * handles it.
     */
    public void openWebPage() {
        String url = "https://www.youtube.com/watch?v=1cSXjwhvJNY";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }

    /**
     * Builds screen csvLineCounter, from 1 to totalCSVLines, from scratch. setContentView inflates
     * new views, so every view field and listener is bound again here. The listeners capture the
     * parameters rather than reading fields, which lets each button call display again with a
     * neighbouring row.
     */
    private void display(final HashMap questAnsMap, final int csvLineCounter, final int totalCSVLines) {
        setContentView(R.layout.activity_main);
        // Answers dropped on another screen are not marked on this one.
        qst.setUserAnswer1(null);
        qst.setUserAnswer2(null);
        qst.setUserAnswer3(null);
        option1 = findViewById(R.id.option1);
        option2 = findViewById(R.id.option2);
        option3 = findViewById(R.id.option3);
        Submit = findViewById(R.id.Submit);
        Retry = findViewById(R.id.Retry);
        PREV = findViewById(R.id.PREV);
        Link = findViewById(R.id.Link);
        Link.setMovementMethod(LinkMovementMethod.getInstance());

        // Screen 1 has no previous row; PREV there would display row 0, the header.
        if (csvLineCounter == 1){
            PREV.setText("PREV");
            PREV.setEnabled(false);
        }
        else {
            PREV.setVisibility(View.VISIBLE);
        }

        // For example, with totalCSVLines 3, screens 1 and 2 get a Next button that goes to the
        // following row, and screen 3 turns Next into RESTART.
        if (csvLineCounter < totalCSVLines){
            Next = findViewById(R.id.Next);
            Next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    display(questAnsMap,csvLineCounter+1, totalCSVLines);
                }
            });
        }
        else{
            // last screen, change button Next text to RESTART to allow restarting the test
            Button btNxtToReStart = findViewById(R.id.Next);
            btNxtToReStart.setText("RESTART");
            btNxtToReStart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
                    alertDialog.setCancelable(true);
                    alertDialog.setTitle("Do you want to restart the test?");
                    alertDialog
                            .setPositiveButton(
                                    "Yes",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Restart only goes back to row 1; display itself
                                            // resets the recorded answers.
                                            display(questAnsMap,1, totalCSVLines);
                                            dialog.dismiss();
                                        }
                                    });
                    alertDialog
                            .setNegativeButton(
                                    "No",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                    alertDialog.show();
                }
            });
        }

        imageView2 = findViewById(R.id.imageView2);
        imageView3 = findViewById(R.id.imageView3);
        imageView = findViewById(R.id.imageView); //right wrong symbol for question1
        question1 = findViewById(R.id.question1);
        question2 = findViewById(R.id.question2);
        question3 = findViewById(R.id.question3);

        // onTouch starts a drag from an option, and onDrag accepts the drop on a question.
        option1.setOnTouchListener(this);
        option2.setOnTouchListener(this);
        option3.setOnTouchListener(this);

        question1.setOnDragListener(this);
        question2.setOnDragListener(this);
        question3.setOnDragListener(this);

        if(questAnsMap.size()>0)
        {
            // Row text such as "A^~x~B^~y~C^~z" becomes six fields, with each "^" replaced by the
            // blank marker that onDrag looks for. The reads below need at least six fields.
            data = ((String) questAnsMap.get(String.valueOf(csvLineCounter)))
                    .replace("^","________").split("~");
            question1.setText(data[0]);
            qst.setQuestion1(data[0]);
            question2.setText(data[2]);
            qst.setQuestion2(data[2]);
            question3.setText(data[4]);
            qst.setQuestion3(data[4]);
            // Because the options are shuffled, a button no longer matches its question, so Check
            // judges answers by their text and not by which button was dragged.
            List<String> list = new ArrayList<String>();
            list.add(data[1]);
            list.add(data[3]);
            list.add(data[5]);
            Collections.shuffle(list);
            option1.setText(list.get(0));
            option2.setText(list.get(1));
            option3.setText(list.get(2));

            // record current screen num to SharedPrefs
            SharedPreferences csvLines = getSharedPreferences(CURRENTSCREEN, Context.MODE_PRIVATE);
            SharedPreferences.Editor editCSVLines = csvLines.edit();
            editCSVLines.putInt("screen",csvLineCounter);
            // commit writes synchronously, so the screen number is already stored if onCreate
            // reads it after a restart.
            editCSVLines.commit();
        }

        Retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // display clears the recorded answers, as the re-inflated layout no longer shows them.
                display(questAnsMap,csvLineCounter, totalCSVLines);
            }
        });

        Submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Check(view);
            }
        });

        PREV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                display(questAnsMap,csvLineCounter - 1, totalCSVLines);
            }
        });
    }

    /**
     * Only ACTION_DROP does any work. Returning true for every event, including
     * ACTION_DRAG_STARTED, keeps each question view receiving drops.
     */
    @Override
    public boolean onDrag(View view,DragEvent dragEvent) {
        int action = dragEvent.getAction();
        switch (action) {
            case DragEvent.ACTION_DROP:
                // The local state is the option view that onTouch passed to startDrag.
                TextView draggedText = (TextView) dragEvent.getLocalState();
                TextView targetText = (TextView) view;

                final String text = targetText.getText().toString();
                final String DragText = draggedText.getText().toString();

                // Chooses the answer slot by matching the target's current text against the
                // question views; any other target falls through to slot 3.
                if (question1.getText().toString().equals(text)) {
                    qst.setUserAnswer1(DragText);
                } else if (question2.getText().toString().equals(text)){
                    qst.setUserAnswer2(DragText);
                }else
                {
                    qst.setUserAnswer3(DragText);
                }

                // Once the blank is filled, the text no longer holds the marker. A later drop on
                // the same question then updates the recorded answer but changes neither the text
                // nor the visibility of any option.
                if(text.contains("________")) {
                    targetText.setText(Html.fromHtml(text.replace("________",
                            "<b>" + draggedText.getText().toString() + "</b>")));

                    // Hiding the dropped option stops it from being dragged onto a second
                    // question.
                    draggedText.setVisibility(View.INVISIBLE);
                }
                break;
        }
        return true;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Starting the drag on ACTION_DOWN, with the view as local state, lets onDrag read the
        // option's text; returning true consumes the touch.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);
            view.startDrag(null, shadowBuilder, view, 0);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sets the mark for each answered question. It shows right when the dropped text equals that
     * question's own answer field (1, 3 or 5 for questions 1, 2 and 3), wrong when it equals
     * either of the other answer fields, and leaves the mark unchanged when it matches none. Null
     * slots, meaning unanswered questions, are skipped. If two answer fields are equal, the right
     * branch wins because it is tested first. For example, question 2 with dropped text equal to
     * data[5] shows wrong in imageView2.
     */
    public void Check(View view){

        if(qst.getUserAnswer1() != null) {
            if (qst.getQuestion1().equals(data[0]) && qst.getUserAnswer1().equals(data[1])) {
                imageView.setImageResource(R.drawable.right);
            } else if (qst.getQuestion1().equals(data[0]) && qst.getUserAnswer1().equals(data[3])) {
                imageView.setImageResource(R.drawable.wrong);
            } else if (qst.getQuestion1().equals(data[0]) && qst.getUserAnswer1().equals(data[5])) {
                imageView.setImageResource(R.drawable.wrong);
            }
        }
        if(qst.getUserAnswer2() != null) {
            if (qst.getQuestion2().equals(data[2]) && qst.getUserAnswer2().equals(data[3])) {
                imageView2.setImageResource(R.drawable.right);
            } else if (qst.getQuestion2().equals(data[2]) && qst.getUserAnswer2().equals(data[1])) {
                imageView2.setImageResource(R.drawable.wrong);
            } else if (qst.getQuestion2().equals(data[2]) && qst.getUserAnswer2().equals(data[5])) {
                imageView2.setImageResource(R.drawable.wrong);
            }
        }
        if(qst.getUserAnswer3() != null) {
            if (qst.getQuestion3().equals(data[4]) && qst.getUserAnswer3().equals(data[5])) {
                imageView3.setImageResource(R.drawable.right);
            } else if (qst.getQuestion3().equals(data[4]) && qst.getUserAnswer3().equals(data[3])) {
                imageView3.setImageResource(R.drawable.wrong);
            } else if (qst.getQuestion3().equals(data[4]) && qst.getUserAnswer3().equals(data[1])) {
                imageView3.setImageResource(R.drawable.wrong);
            }
        }
    }

    /**
     * Shows the progress dialog on the calling UI thread, then builds and enqueues the request on
     * AsyncTask's background executor; the UI update happens later, in the Retrofit callback.
     */
    private void fetchData(){
        displayProgress();
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                getGSheetData();
            }
        });
    }

    private void getGSheetData(){
        RestClient client = ServiceGenerator.createService(RestClient.class);

        Call<GSheetResponse> call = client.getGSheetData();

        // enqueue returns at once. On Android, Retrofit delivers the callbacks on the main thread,
        // where display can rebuild the layout.
        call.enqueue(new Callback<GSheetResponse>() {
            @Override
            public void onResponse(Call<GSheetResponse> call, Response<GSheetResponse> response) {
                try{
                    GSheetResponse resp = response.body();

                    final SharedPreferences prefs = getSharedPreferences(GSHEETQUESTANS, Context.MODE_PRIVATE);
                    SharedPreferences.Editor sharedEditLoadData = prefs.edit();

                    HashMap loadedQuestAnsMap;

                    // When the editor commits, the clear is applied before the puts, so stale rows
                    // from a longer earlier sheet are removed while the new rows are kept.
                    if (prefs.getAll().size() > 0)
                    {
                        sharedEditLoadData.clear();
                    }

                    // Stores only the first column of each row, keyed by its row index; row 0 is
                    // the header.
                    for (int i=0; i<resp.values.length; i++) {
                        sharedEditLoadData.putString(String.valueOf(i), resp.values[i][0]);
                        // Committing inside the loop writes each row as it is added, and the first
                        // commit also performs the clear.
                        sharedEditLoadData.commit();
                    }

                    loadedQuestAnsMap = loadHashmapData(prefs);
                    dismissProgress();
                    // Starts at screen 1, with size - 1 as the last row index, the same way
                    // onCreate does.
                    display(loadedQuestAnsMap, 1, prefs.getAll().size() - 1);
                }catch(Exception ex){
                    dismissProgress();
                    showFailedMessage();
                    ex.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<GSheetResponse> call, Throwable t) {
                dismissProgress();
                showFailedMessage();
            }
        });
    }

    private void displayProgress(){
        if(progressDialog != null){
            progressDialog.setTitle("Loading, Please wait...");
            progressDialog.show();
        }
    }

    /**
     * Posts the dismissal to the UI thread so callers on any thread can use it; the try only
     * catches failures to post.
     */
    private void dismissProgress(){
        try
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(progressDialog != null){
                        progressDialog.dismiss();
                    }
                }
            });
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Toasts must be shown from the UI thread, so the message is posted with runOnUiThread.
     */
    private void showFailedMessage(){
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MainActivity.this, "Failed to refresh, please try again later", Toast.LENGTH_SHORT).show();
                }
            });
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Copies every stored entry into a new map with String keys and values, which display then
     * looks up by screen number; an empty store gives an empty map.
     */
    private HashMap loadHashmapData(SharedPreferences prefs){
        HashMap questAnsMapTemp = new HashMap();

        for (Object obj : prefs.getAll().entrySet()){
            // Entry text has the form key=value, where the key is the numeric row index as a
            // string. Only the first "=" ends the key, as the row text may hold more.
            mapData = obj.toString().split("=", 2);
            questAnsMapTemp.put(mapData[0],mapData[1]);
        }
        return questAnsMapTemp;
    }

}

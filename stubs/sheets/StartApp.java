/*
 * The app's start here, where Robolectric stands in for the Android device: it serves
 * stubs/sample-sheet.tsv with SheetServer on 127.0.0.1, launches MainActivity pointed at it and
 * prints what the first screen shows. Run: mvn -B -q test -Dtest=StartApp
 */
package sheets;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.example.myapplicationcsv.MainActivity;
import com.example.myapplicationcsv.Network.ServiceGenerator;
import com.example.myapplicationcsv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        SheetServer server = new SheetServer(Paths.get("stubs/sample-sheet.tsv"));
        System.setProperty(ServiceGenerator.BASE_URL_PROPERTY, server.url());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 500 && activity.findViewById(R.id.question1) == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        server.stop();
        StringBuilder screen = new StringBuilder("Title: " + activity.getTitle() + "\n");
        int[][] rows = {{R.id.question1}, {R.id.question2}, {R.id.question3},
                {R.id.option1, R.id.option2, R.id.option3},
                {R.id.Submit, R.id.Retry, R.id.PREV, R.id.Next}, {R.id.Link}};
        for (int[] row : rows) {
            for (int id : row) {
                screen.append("[").append(((TextView) activity.findViewById(id)).getText()).append("] ");
            }
            screen.append("\n");
        }
        System.out.print(screen);
    }
}

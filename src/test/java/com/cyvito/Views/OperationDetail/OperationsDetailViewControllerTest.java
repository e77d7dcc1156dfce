/*
 * Tests the operation detail screen, opened either from a row of the operations list or with task
 * and activity ids as the search screen sends them. openAndWait builds the screen from the given
 * intent and idles until the total-task header is visible and the title holds more than one
 * character, which both paths reach only once their data is shown. A last test calls the adapter's
 * lettering directly.
 */
package com.cyvito.Views.OperationDetail;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvito.Helper.Generic.Parser;
import com.cyvito.R;
import com.cyvito.TestSupport;
import com.cyvito.Views.Operations.OperationsViewController;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class OperationsDetailViewControllerTest {

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static OperationsDetailViewController openAndWait(Intent intent) throws Exception {
        OperationsDetailViewController det = Robolectric.buildActivity(OperationsDetailViewController.class, intent).setup().get();
        // A title of one character or none counts as not yet filled.
        TestSupport.idleUntil(() -> det.findViewById(R.id.header_activityTotalTask).getVisibility() == View.VISIBLE
                && text(det, R.id.header_activityTitle).length() > 1);
        return det;
    }

    @Test
    public void openedFromTheListShowsTheHeaderAndTheTasksWithEndedOverTotal() throws Exception {
        TestSupport.logIn(TestSupport.USER, TestSupport.PASS);
        OperationsViewController ops = Robolectric.buildActivity(OperationsViewController.class).setup().get();
        ListView rows = ops.findViewById(R.id.operations_listview);
        TestSupport.idleUntil(() -> rows.getAdapter() != null);
        rows.performItemClick(rows.getAdapter().getView(2, null, rows), 2, 2); // today's third row: 5009
        // The intent the list started is fed into a new detail activity, as the system would do.
        OperationsDetailViewController det = openAndWait(shadowOf(ops).getNextStartedActivity());

        assertEquals("#OP-2309", text(det, R.id.header_activityTitle));
        assertEquals(Parser.format_dia_mes_anio.format(new Date()), text(det, R.id.operations_det_title));
        // The header counts ended tasks over all tasks: 2 of 3 here.
        assertEquals("2/3", text(det, R.id.header_activityTotalTask));

        ListView tasks = det.findViewById(R.id.operations_det_listview);
        assertEquals(3, tasks.getAdapter().getCount());
        View first = tasks.getAdapter().getView(0, null, tasks), last = tasks.getAdapter().getView(2, null, tasks);
        // Rows are lettered by position with a space on each side: row 0 is A and row 2 is C.
        assertEquals(" A ", text(first, R.id.det_activityDate));
        assertEquals(" C ", text(last, R.id.det_activityDate));
        assertEquals("Base Vallecas", text(last, R.id.det_activityTitle));
        // A task without a GPS arrival shows "Sin llegada GPS" where an arrival time would go.
        assertEquals("Sin llegada GPS", text(last, R.id.det_activityTotalDrive));
    }

    @Test
    public void openedFromSearchLoadsTheHeaderFromTheApi() throws Exception {
        TestSupport.logIn(TestSupport.USER, TestSupport.PASS);
        // With only taskID and activityID, and no activity JSON as the list sends, the header has
        // to be fetched from the API.
        OperationsDetailViewController det = openAndWait(new Intent()
                .putExtra("taskID", "5012-1").putExtra("activityID", "5012"));

        assertEquals("#OP-2312", text(det, R.id.header_activityTitle));
        assertEquals("-no asignado-", text(det, R.id.header_activityDriverName));
        assertEquals("Frigorífico 03 - En ralentí", text(det, R.id.header_activityTargetTag));
        assertEquals("0/2", text(det, R.id.header_activityTotalTask));
        ListView tasks = det.findViewById(R.id.operations_det_listview);
        assertEquals("Logística Coslada", text(tasks.getAdapter().getView(0, null, tasks), R.id.det_activityTitle));
    }

    @Test
    public void tasksAreLetteredInSpanishAlphabeticalOrder() {
        // An empty array is enough, since the letter depends only on the index.
        OperationsDetailAdapter adapter = new OperationsDetailAdapter(RuntimeEnvironment.getApplication(), new JSONArray());
        // With Ñ between N and O the 27-letter sequence puts N at 13, Ñ at 14 and O at 15, and
        // index 27 wraps to A because 27 mod 27 is 0.
        assertEquals("K", adapter.getWordByAlphabeticalOrder(10));
        assertEquals("L", adapter.getWordByAlphabeticalOrder(11));
        assertEquals("M", adapter.getWordByAlphabeticalOrder(12));
        assertEquals("O", adapter.getWordByAlphabeticalOrder(15));
        assertEquals("A", adapter.getWordByAlphabeticalOrder(27));
    }
}

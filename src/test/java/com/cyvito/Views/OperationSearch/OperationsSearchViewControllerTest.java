/*
 * Tests the operations search screen, reached as a user reaches it. open logs in, builds the
 * operations list, clicks its search button and builds the search screen from the intent that
 * click started. One test submits a query, checks the matching task rows and the ids a row passes
 * to the detail screen. The other checks that a blank query empties the list without a request.
 */
package com.cyvito.Views.OperationSearch;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.cyvito.R;
import com.cyvito.TestSupport;
import com.cyvito.Views.OperationDetail.OperationsDetailViewController;
import com.cyvito.Views.Operations.OperationsViewController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OperationsSearchViewControllerTest {

    /** Logs in, opens Operations and taps its search button, as a user reaches this screen. */
    private OperationsSearchViewController open() throws Exception {
        TestSupport.logIn(TestSupport.USER, TestSupport.PASS);
        OperationsViewController ops = Robolectric.buildActivity(OperationsViewController.class).setup().get();
        ops.findViewById(R.id.operations_search_btn).performClick();
        Intent intent = shadowOf(ops).getNextStartedActivity();
        // Confirms the click really targets the search screen before its intent is reused.
        assertEquals(OperationsSearchViewController.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(OperationsSearchViewController.class, intent).setup().get();
    }

    private static ListView list(OperationsSearchViewController s) {
        return s.findViewById(R.id.operations_listview);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void submittedTextListsTheMatchingTasksAndARowOpensTheDetail() throws Exception {
        OperationsSearchViewController search = open();
        ((SearchView) search.findViewById(R.id.operations_search)).setQuery("hospital", true);
        TestSupport.idleUntil(() -> search.findViewById(R.id.operations_search_loading).getVisibility() == View.GONE);

        ListView l = list(search);
        // Two tasks match "hospital"; the second is task 5009-2, the one opened below.
        assertEquals(2, l.getAdapter().getCount());
        View first = l.getAdapter().getView(0, null, l), second = l.getAdapter().getView(1, null, l);
        assertEquals("Hospital de Torrejón", text(first, R.id.det_activityTitle));
        assertEquals("Sin llegada GPS", text(first, R.id.det_activityTotalDrive));
        assertEquals("Hospital de Torrejón", text(second, R.id.det_activityTitle));
        assertEquals("Llegada 10:10", text(second, R.id.det_activityTotalDrive));
        // Rows are built again here only to read them; clicking passes the row's position, 1.
        l.performItemClick(second, 1, 1);
        Intent next = shadowOf(search).getNextStartedActivity();
        assertEquals(OperationsDetailViewController.class.getName(), next.getComponent().getClassName());
        // A search row sends both the activity id and the task id, the pair the detail screen
        // loads from when opened this way.
        assertEquals("5009", next.getStringExtra("activityID"));
        assertEquals("5009-2", next.getStringExtra("taskID"));
    }

    @Test
    public void aBlankSearchClearsTheListWithoutARequest() throws Exception {
        OperationsSearchViewController search = open();
        SearchView box = search.findViewById(R.id.operations_search);
        box.setQuery("Leganés", true);
        // A real search first fills the list with three rows, so the clearing is visible.
        TestSupport.idleUntil(() -> list(search).getAdapter().getCount() == 3);

        box.setQuery("  ", true);
        // A query of spaces empties the adapter at once, without idling.
        assertEquals(0, list(search).getAdapter().getCount());
        // A request would answer with no items and show "no results".
        long end = System.currentTimeMillis() + 1500;
        // Idles 1.5 seconds, so a reply would have arrived in that time if a request had been
        // sent.
        TestSupport.idleUntil(() -> System.currentTimeMillis() > end);
        assertEquals(0, list(search).getAdapter().getCount());
        // The no-results view stays INVISIBLE and loading stays GONE, the states a blank query
        // leaves.
        assertEquals(View.INVISIBLE, search.findViewById(R.id.operations_search_no_results).getVisibility());
        assertEquals(View.GONE, search.findViewById(R.id.operations_search_loading).getVisibility());
    }
}

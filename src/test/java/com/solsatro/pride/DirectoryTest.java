/*
 * Drives the main screen through sign-in against the stub API server. The tests check the staff
 * directory and its search, the heart counter, sending a heart from a profile, and the account
 * sheet, including logout. Each test signs in as anna, whose sheet offers Report, or as ben, whose
 * sheet does not. The settle and waitFor helpers from AppTestBase let each pending call answer
 * before the next assertion.
 */
package com.solsatro.pride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.solsatro.pride.activity.DetailActivity;
import com.solsatro.pride.activity.LoginActivity;
import com.solsatro.pride.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

/** Jobs 6 to 9: the staff directory, the heart count, giving a heart and the account sheet. */
public class DirectoryTest extends AppTestBase {

    /**
     * Counts the adapter's items rather than the views on screen, so rows outside the visible area
     * still count.
     */
    private static int rows(MainActivity main) {
        return ((RecyclerView) main.findViewById(R.id.recyclerView)).getAdapter().getItemCount();
    }

    @Test
    public void directoryListsSearchesClearsAndRefreshes() throws Exception {
        MainActivity main = openMain("anna", "anna1234");
        assertEquals("Anna Berg", main.getTitle().toString());
        assertEquals(4, rows(main));

        EditText search = main.findViewById(R.id.edtSearch);
        // With "Be" the list still has all four rows. "Ben" narrows it to one and shows the clear
        // icon in the field's end drawable slot.
        search.setText("Be");
        settle();
        assertEquals(4, rows(main));
        search.setText("Ben");
        settle();
        assertEquals(1, rows(main));
        assertNotNull(search.getCompoundDrawables()[2]);

        // A touch released 1 px inside the field's right edge lands on the clear icon. That
        // empties the text, hides the icon and brings back all four rows.
        search.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, search.getRight() - 1, 1, 0));
        settle();
        assertEquals("", search.getText().toString());
        assertNull(search.getCompoundDrawables()[2]);
        assertEquals(4, rows(main));

        SwipeRefreshLayout swipe = main.findViewById(R.id.swipeRefreshLayout);
        search.setText("Ben");
        settle();
        // The refresh starts while "Ben" is still typed. It shows the spinner until the answer
        // arrives and ends with all four rows listed.
        pullToRefresh(swipe);
        assertTrue(swipe.isRefreshing());
        settle();
        assertFalse(swipe.isRefreshing());
        assertEquals(4, rows(main));

        pullToRefresh(swipe);
        settle();
        // Counts search requests after a refresh, so the next check proves that typing "Ben" again
        // sends exactly one new search.
        int searches = server.calls("api/autocomplete/employee/5000/1");
        search.setText("Ben");
        settle();
        assertEquals(searches + 1, server.calls("api/autocomplete/employee/5000/1"));
    }

    @Test
    public void heartActionShowsAndRefreshesTheUsersPoints() throws Exception {
        MainActivity main = openMain("anna", "anna1234");
        TextView count = heartCount(main);
        assertEquals("0", count.getText().toString());
        // Ben gives anna, user id 1, a heart directly through the API. Tapping the heart icon
        // makes the screen fetch the points again, and the count shows 1.
        giveHeart("ben", "ben1234", "1");
        click(((Toolbar) main.findViewById(R.id.toolbar)).findViewById(R.id.imgHeart));
        assertEquals("1", count.getText().toString());
    }

    @Test
    public void rowOpensProfileAndSubmitSendsTheHeart() throws Exception {
        MainActivity main = openMain("anna", "anna1234");
        RecyclerView list = main.findViewById(R.id.recyclerView);
        // Waits until at least two rows are laid out. The second row is Ben, whose profile the tap
        // opens.
        waitFor(() -> list.getChildCount() > 1);
        click(list.getChildAt(1));
        DetailActivity detail = launch(nextStarted(main));
        String shown = textOf(detail.findViewById(R.id.home_activity_frag_container));
        assertTrue(shown, shown.contains("Ben Carter\nSolsatro\nSales\nRetail\n"));
        assertEquals("0", heartCount(detail).getText().toString());

        // Submitting without a category only shows the input prompt, and nothing is sent: Ben's
        // points stay 0.
        click(detail.findViewById(R.id.btnSubmit));
        assertTrue(dialogText().contains(string(R.string.str_input)));
        assertEquals(0, server.heartPoints("2"));

        click(detail.findViewById(R.id.btnType));
        assertEquals(Arrays.asList("Teamwork", "Helpfulness", "Going the extra mile"), listItems());
        // Index 1 picks the second category, Helpfulness.
        pickListItem(1);
        assertEquals("Helpfulness", ((TextView) detail.findViewById(R.id.txtType)).getText().toString());
        ((TextView) detail.findViewById(R.id.edtRemark)).setText("Thanks");
        click(detail.findViewById(R.id.btnSubmit));
        // The view holding linearLayout appears only after the vote has been sent. It shows the
        // heart as "x 1", and tapping it closes the profile screen.
        waitFor(() -> detail.findViewById(R.id.linearLayout) != null);
        assertEquals("x 1", ((TextView) detail.findViewById(R.id.txtHeart)).getText().toString());
        assertEquals(1, server.heartPoints("2"));
        click(detail.findViewById(R.id.linearLayout));
        assertTrue(detail.isFinishing());
    }

    @Test
    public void accountSheetOffersReportToAdminsOnly() throws Exception {
        MainActivity main = openMain("anna", "anna1234");
        assertNotNull(((Toolbar) main.findViewById(R.id.toolbar)).getNavigationIcon());
        // The home button opens the account sheet. Anna's sheet lists Report, and picking it
        // starts a screen whose mode extra is "report".
        shadowOf(main).clickMenuItem(android.R.id.home);
        assertEquals(Arrays.asList("My profile", "Report", "Logout", "Cancel"), listItems());
        pickListItem(1);
        assertEquals("report", nextStarted(main).getStringExtra("mode"));

        shadowOf(main).clickMenuItem(android.R.id.home);
        // My profile starts a screen that carries the profile reply as JSON in its data extra.
        pickListItem(0);
        assertTrue(nextStarted(main).getStringExtra("data").contains("\"full_name\":\"Anna Berg\""));

        shadowOf(main).clickMenuItem(android.R.id.home);
        // Cancel, the last item, starts nothing and leaves the session token in place.
        pickListItem(3);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(LocalData.prefs(main).contains("token"));

        // Ben's sheet has no Report entry, so it is one item shorter.
        MainActivity ben = openMain("ben", "ben1234");
        shadowOf(ben).clickMenuItem(android.R.id.home);
        assertEquals(Arrays.asList("My profile", "Logout", "Cancel"), listItems());
    }

    @Test
    public void logoutEndsTheSessionOnTheServerAndHere() throws Exception {
        MainActivity main = openMain("ben", "ben1234");
        // The token is kept so that it can be put back after the logout.
        String token = LocalData.prefs(main).getString("token", "");
        shadowOf(main).clickMenuItem(android.R.id.home);
        // For ben, Logout is at index 1 because Report is absent. Picking it opens the login
        // screen and removes the stored token.
        pickListItem(1);
        assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        assertFalse(LocalData.prefs(main).contains("token"));
        // With the old token restored, opening the main screen still sends the user to login. The
        // session ended on the server too, not just on the device.
        LocalData.prefs(main).edit().putString("token", token).commit();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), nextStarted(again).getComponent().getClassName());
    }
}

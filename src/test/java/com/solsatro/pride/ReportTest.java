/*
 * Tests the report export form, which DetailActivity shows when started with mode report and empty
 * data. The helpers pick the report type and company from list dialogs, set dates through the
 * DatePicker found inside the date dialog's custom view, and press export, returning the text of
 * the dialog that follows. The tests check that a successful export resets every label to its
 * placeholder, that a missing choice, missing dates or reversed dates are refused, and that the
 * server's refusal for a non-admin leaves the form filled in.
 */
package com.solsatro.pride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.date.DatePicker;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.customview.DialogCustomViewExtKt;
import com.solsatro.pride.activity.DetailActivity;
import com.solsatro.pride.activity.MainActivity;

import org.junit.Test;

import java.util.Calendar;

/** Job 12: the report export form. */
public class ReportTest extends AppTestBase {

    private DetailActivity report;

    private DetailActivity openReport(String username, String password) throws Exception {
        MainActivity main = openMain(username, password);
        Intent intent = new Intent(main, DetailActivity.class).putExtra("mode", "report").putExtra("data", "");
        return report = launch(intent);
    }

    private String label(int id) {
        return ((TextView) report.findViewById(id)).getText().toString();
    }

    /**
     * Opens the list dialog behind the given button and picks the entry at index item.
     */
    private void choose(int button, int item) {
        click(report.findViewById(button));
        pickListItem(item);
    }

    private void pickDate(int button, int daysFromToday) {
        click(report.findViewById(button));
        // The date is today plus daysFromToday, so -7 is a week ago; Calendar.add carries over
        // into month and year as needed.
        Calendar date = Calendar.getInstance();
        date.add(Calendar.DAY_OF_MONTH, daysFromToday);
        // The picker sits inside the dialog's custom view, so findPicker searches that view tree
        // before the date is set and confirmed.
        findPicker(DialogCustomViewExtKt.getCustomView(latestDialog())).setDate(date, false);
        clickDialogButton(WhichButton.POSITIVE);
    }

    /**
     * A depth-first search that returns the first DatePicker found, or null when there is none, in
     * which case pickDate fails on setDate.
     */
    private static DatePicker findPicker(View view) {
        if (view instanceof DatePicker)
            return (DatePicker) view;
        // The instanceof check in the loop condition ends the loop at once for a plain view, which
        // has no children.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            DatePicker picker = findPicker(((ViewGroup) view).getChildAt(i));
            if (picker != null)
                return picker;
        }
        return null;
    }

    private String export() {
        click(report.findViewById(R.id.btnExport));
        return dialogText();
    }

    @Test
    public void exportPostsToTheTypesAddressAndResetsTheForm() throws Exception {
        openReport("anna", "anna1234");
        choose(R.id.btnReport, 0);
        choose(R.id.btnDepartment, 1);
        assertEquals("Hearts by person", label(R.id.txtReport));
        assertEquals("Solsatro Logistics", label(R.id.txtCompany));
        pickDate(R.id.btnFrom, -7);
        pickDate(R.id.btnTo, 0);
        // The end label shows a two-digit day, a month word and a four-digit year.
        assertTrue(label(R.id.txtTo).matches("\\d\\d \\w+ \\d{4}"));

        // A successful export asks the user to check email, and then every label shows its
        // placeholder again.
        assertTrue(export().contains(string(R.string.str_check_email)));
        assertEquals(string(R.string.str_report_type), label(R.id.txtReport));
        assertEquals(string(R.string.str_company), label(R.id.txtCompany));
        assertEquals(string(R.string.str_from), label(R.id.txtFrom));
        assertEquals(string(R.string.str_to), label(R.id.txtTo));
    }

    @Test
    public void missingChoiceOrDatesOrderAreRefused() throws Exception {
        openReport("anna", "anna1234");
        choose(R.id.btnReport, 0);
        // With no company chosen, the input message is shown.
        assertTrue(export().contains(string(R.string.str_input)));

        choose(R.id.btnDepartment, 0);
        // Both choices are made but no dates, so the form asks for both dates.
        assertTrue(export().contains("Please give a start date and an end date."));

        pickDate(R.id.btnFrom, 0);
        pickDate(R.id.btnTo, -1);
        // An end date one day before the start is refused with the str_month_year message.
        assertTrue(export().contains(string(R.string.str_month_year)));
    }

    @Test
    public void nonAdminIsRefusedByTheServer() throws Exception {
        openReport("ben", "ben1234");
        choose(R.id.btnReport, 0);
        choose(R.id.btnDepartment, 0);
        pickDate(R.id.btnFrom, -1);
        pickDate(R.id.btnTo, 0);
        // ben is no administrator, so the server's message is shown and the form keeps its
        // choices, unlike after a success.
        assertTrue(export().contains("Only an administrator can export reports."));
        assertEquals("Hearts by person", label(R.id.txtReport));
    }
}

/*
 * Drives the signed-in user's profile screen in Robolectric; every test signs in as anna and
 * reaches her profile through openMyProfile, which sets the profile field that text and
 * pickPicture read. The first test checks the header, the heart count, the current month's
 * category list and total, a refresh after a second heart, and the month chooser. The picture
 * tests grant storage access, answer the gallery chooser with a file, run a real UCropActivity on
 * the crop intent and feed its result back to the profile. They then check the toast or the
 * imageurl saved in preferences, and the last test also checks that a refused permission opens the
 * app's settings page.
 */
package com.solsatro.pride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.Settings;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.solsatro.pride.activity.DetailActivity;
import com.solsatro.pride.activity.MainActivity;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.Locale;

/** Jobs 10 and 11: my profile with its points summary, and changing the picture. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest extends AppTestBase {

    /**
     * Null until openMyProfile runs, so every helper below that reads it needs that call first.
     */
    private DetailActivity profile;

    private void openMyProfile() throws Exception {
        MainActivity main = openMain("anna", "anna1234");
        // The home item shows a list, and item 0 is the entry that leads to anna's own profile;
        // the intent it starts is then launched as its own activity.
        shadowOf(main).clickMenuItem(android.R.id.home);
        pickListItem(0);
        profile = launch(nextStarted(main));
    }

    private String text(int id) {
        return ((TextView) profile.findViewById(id)).getText().toString();
    }

    @Test
    public void myProfileShowsTheDefaultMonthsSummaryAndAnotherMonth() throws Exception {
        // The last argument is the receiving user's id; anna's is 1, the userid that SignInTest
        // sees stored for her.
        giveHeart("ben", "ben1234", "1");
        openMyProfile();
        // textOf joins visible texts with line breaks, so the name and the next three lines must
        // appear together and in this order.
        assertTrue(textOf(profile.findViewById(R.id.home_activity_frag_container)).contains("Anna Berg\nSolsatro\nOperations\nIT\n"));
        assertEquals("1", heartCount(profile).getText().toString());
        LocalDate today = LocalDate.now();
        // The month label starts at the current month's full English name, so the expected value
        // depends on the date of the run.
        assertEquals(today.getMonth().getDisplayName(TextStyle.FULL, Locale.ENGLISH), text(R.id.txtMonth));
        assertTrue(textOf(profile.findViewById(R.id.recyclerView)).contains("Teamwork\n1\n"));
        assertEquals(string(R.string.str_summary) + " 1", text(R.id.txtSummary));

        // A heart given after the profile loaded shows only after a pull-to-refresh, and settle
        // lets the reload finish before the total is read, which moves it from 1 to 2.
        giveHeart("dana", "dana1234", "1");
        SwipeRefreshLayout swipe = profile.findViewById(R.id.swipeRefreshLayout);
        pullToRefresh(swipe);
        settle();
        assertEquals(string(R.string.str_summary) + " 2", text(R.id.txtSummary));

        click(profile.findViewById(R.id.btnMonth));
        // getMonthValue runs 1 to 12 and the list is zero-based, so this picks next month: in
        // March (3) item 3 is April, and in December (12) item 0 is January, the same wrap that
        // plus(1) makes.
        int other = today.getMonthValue() % 12;
        pickListItem(other);
        assertEquals(today.getMonth().plus(1).getDisplayName(TextStyle.FULL, Locale.ENGLISH), text(R.id.txtMonth));
        // No hearts were given in that month, so its total is 0.
        assertEquals(string(R.string.str_summary) + " 0", text(R.id.txtSummary));
    }

    /** Taps the picture with storage granted and answers the gallery with the picture file; the crop's file may be gone by its result. */
    private Intent pickPicture(File picture, boolean cropKept) {
        // With both storage permissions already granted, the tap goes straight to the gallery
        // chooser instead of asking for them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        click(profile.findViewById(R.id.imgThumb));
        Intent gallery = nextStarted(profile);
        assertEquals(Intent.ACTION_CHOOSER, gallery.getAction());
        // The picked file's URI comes back as the chooser's result, and the profile answers it by
        // starting the crop intent.
        shadowOf(profile).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Intent crop = nextStarted(profile);
        // Building and setting up a real UCropActivity gives its actual result code and intent,
        // error results included, to hand back to the profile.
        ShadowActivity cropper = shadowOf(Robolectric.buildActivity(UCropActivity.class, crop).setup().get());
        // Deleting UCrop's output file before the profile receives the result leaves it nothing to
        // upload, which the second test expects to end in the generic unexpected-error toast.
        if (!cropKept)
            new File(UCrop.getOutput(cropper.getResultIntent()).getPath()).delete();
        shadowOf(profile).receiveResult(crop, cropper.getResultCode(), cropper.getResultIntent());
        return crop;
    }

    @Test
    public void newPictureIsCroppedUploadedAndKept() throws Exception {
        openMyProfile();
        // A 60 by 40 red PNG in a temp file gives the cropper a picture it can read.
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        File picture = File.createTempFile("picture", ".png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        pickPicture(picture, false);
        assertEquals(string(R.string.str_unexpected_error), ShadowToast.getTextOfLatestToast());
        pickPicture(picture, true);
        // The upload is checked through the stored imageurl, which must start with the server URL
        // plus images/1-, 1 being anna's id; waitFor keeps checking until that holds.
        waitFor(() -> LocalData.prefs(profile).getString("imageurl", "").startsWith(server.url() + "images/1-"));
    }

    @Test
    public void cropErrorShowsItsMessageAndRefusalOpensSettings() throws Exception {
        openMyProfile();
        // An empty text file is no picture, so UCrop returns an error, and the profile shows that
        // error's own message.
        File notPicture = File.createTempFile("notes", ".txt");
        pickPicture(notPicture, true);
        assertEquals("The picture could not be read", ShadowToast.getTextOfLatestToast());

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // With permissions denied, the tap asks for them instead of opening the gallery.
        click(profile.findViewById(R.id.imgThumb));
        ShadowActivity.PermissionsRequest request = shadowOf(profile).getLastRequestedPermission();
        // The recorded request is answered by hand with one denial for each of the two
        // permissions.
        profile.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        settle();
        // Refusal leads to this app's details settings page, and no picture URL has been stored.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextStarted(profile).getAction());
        assertFalse(LocalData.prefs(profile).getString("imageurl", "").contains("images/"));
    }
}

/*
 * Calls the functions of StringHelpersKt directly, with no activity or server, under the
 * Robolectric runner so that Fragment, RecyclerView, Canvas and Log work. The first test checks
 * that each concat and builder helper joins its parts in argument order. The second checks that
 * the map helpers store and return the same new list, the RecyclerView label, canvas restoring,
 * and verbose logging.
 */
package com.solsatro.pride;

import static app.misc.text.StringHelpersKt.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Job 14: the text helpers. */
@RunWith(RobolectricTestRunner.class)
public class StringHelpersTest {

    @Test
    public void helpersJoinTheirPartsInOrder() {
        // invokeOnChar passes the character at the index to the function and returns its result;
        // index 1 of abc is b.
        assertEquals('b', invokeOnChar("abc", 1, c -> c));
        assertEquals("a1", concatInt("a", 1));
        // 9000000000 is beyond the int range, so it proves the long overload keeps the full value.
        assertEquals("a9000000000", concatLong("a", 9000000000L));
        assertEquals("abc", concatThree("a", "b", "c"));
        // The parts are appended after the builder's existing text x.
        assertEquals("xab", appendTwo(new StringBuilder("x"), "a", "b"));
        assertEquals("base", startBuilder("base").toString());
        assertEquals("[3]", buildWithInt("[", 3, "]").toString());
        assertEquals("ab", buildPair("a", "b").toString());
        assertEquals("a7b", concatIntSuffix("a", 7, "b"));
        assertEquals("ab", concatPair("a", "b"));
        Fragment fragment = new Fragment();
        // The fragment's toString supplies the middle part.
        assertEquals("<" + fragment + ">", concatFragment("<", fragment, ">"));
    }

    @Test
    public void helpersPutListsLabelRecyclersRestoreCanvasesAndLog() {
        LinkedHashMap<Object, Object> linked = new LinkedHashMap<>();
        List<Object> list = putNewListLinked(linked, "k");
        assertSame(list, linked.get("k"));
        Map<Object, Object> map = new HashMap<>();
        // HashMap accepts a null key, so the new list is stored under null and is the same object
        // that is returned.
        assertSame(putNewList(map, null), map.get(null));

        RecyclerView recycler = new RecyclerView(RuntimeEnvironment.getApplication());
        String label = appendExceptionLabel(recycler, new StringBuilder("error:"));
        // A new RecyclerView has no adapter and no layout manager, so both read null after the
        // prefix, a space and the view itself.
        assertTrue(label, label.startsWith("error: " + recycler + ", adapter:null, layout:null, context:"));

        Canvas canvas = new Canvas(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        // save returns the count before saving, 1 on a new canvas; the two saves raise it to 3,
        // and restoreCanvas must bring it back to state.
        int state = canvas.save();
        canvas.save();
        restoreCanvas(0, canvas, state, 0);
        assertEquals(state, canvas.getSaveCount());

        Fragment fragment = new Fragment();
        // The message is the prefix plus the fragment, logged at verbose level under the tag
        // Pride.
        logFragment("shown ", fragment, "Pride");
        ShadowLog.LogItem item = ShadowLog.getLogsForTag("Pride").get(0);
        assertEquals(Log.VERBOSE, item.type);
        assertEquals("shown " + fragment, item.msg);
    }
}

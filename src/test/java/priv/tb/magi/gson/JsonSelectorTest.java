/*
 * Exercises JsonSelector, which reads a JSON document forward from a Gson JsonReader and lets the
 * caller step into objects and arrays and read named members as typed values. Each select call
 * opens a level that endThisSelect closes. A member passed on the stream while another is sought
 * is kept only if it was named as an interest when its level was selected; otherwise it is skipped
 * and gone. A kept member can be read again or selected into from memory. Each test reads a fresh
 * copy of one fixed document, and misuse throws IllegalStateException.
 */
package priv.tb.magi.gson;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.StringReader;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class JsonSelectorTest {

    /**
     * Member order matters because the stream only moves forward: code, info, data, tail at the
     * top, and user, list, nums, grid inside data.
     */
    private static final String JSON = "{\"code\":0,\"info\":\"成功\",\"data\":{\"user\":{\"name\":\"张三\",\"age\":30},"
            + "\"list\":[{\"id\":1,\"x\":[1]},{\"id\":2}],\"nums\":[1,2,3],\"grid\":[[1,2],[3]]},\"tail\":\"end\"}";

    static class User { String name; int age; }
    static class Item { int id; }
    /**
     * Data has no grid field, and the list items' x is not in Item; Gson skips members with no
     * matching field.
     */
    static class Data { User user; List<Item> list; int[] nums; }

    private static JsonSelector selector() {
        return new JsonSelector(new Gson(), new JsonReader(new StringReader(JSON)));
    }

    /**
     * Passes only if the call throws IllegalStateException; any other exception propagates, and no
     * exception at all fails.
     */
    private static void assertIllegal(Callable<?> call) throws Exception {
        try {
            call.call();
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void readsAnAnswerInStreamOrder() throws Exception {
        JsonSelector s = selector();
        // Opens the top object with code, info and data as interests; they are then read in stream
        // order, so nothing needs keeping.
        s.selectObject("code", "info", "data");
        assertEquals(0, (int) s.<Integer>getNameAs("code", int.class));
        assertEquals("成功", s.getNameAs("info", String.class));
        Data data = s.getNameAs("data", Data.class);
        // Closing the top level skips the unread tail, leaving nothing after it.
        s.endThisSelect();
        assertFalse(s.hasNext());

        assertEquals("张三", data.user.name);
        assertEquals(2, data.list.get(1).id);
        assertArrayEquals(new int[]{1, 2, 3}, data.nums);
    }

    @Test
    public void passedInterestsAreKeptOthersAreGone() throws Exception {
        JsonSelector s = selector();
        assertIllegal(() -> s.getNameAs("code", int.class)); // nothing selected yet
        s.selectObject("info", "tail");
        // Finding data passes code, which is skipped because it is no interest, and info, which is
        // kept.
        assertEquals(2, s.<Data>getNameAs("data", Data.class).list.size()); // skips code, keeps info
        assertIllegal(() -> s.getNameAs("data", Data.class)); // not an interest: read once only
        assertEquals("end", s.getNameAs("tail", String.class)); // kept while looking for data again
        String info = s.getNameAs("info", String.class);
        assertEquals("成功", info);
        // A second read of a kept value returns the very same object.
        assertSame(info, s.getNameAs("info", String.class));
        assertIllegal(() -> s.selectNameAsObj("info")); // already read as a value
        assertIllegal(() -> s.getNameAs("code", int.class)); // passed and not an interest
        s.endThisSelect();
        assertFalse(s.hasNext());
        // Only the top level was open, so a second end has nothing to close.
        assertIllegal(() -> { s.endThisSelect(); return null; }); // one end too many
    }

    @Test
    public void selectsIntoObjectsAndArraysOnTheStream() throws Exception {
        JsonSelector s = selector();
        s.selectObject("tail");
        // Enters data with nums as its interest.
        s.selectNameAsObj("data", "nums");
        s.selectNameAsAry("list"); // skips user
        int ids = 0;
        // The ids build as decimal digits: 0*10+1 = 1, then 1*10+2 = 12.
        while (s.hasNext()) {
            s.selectObject();
            ids = ids * 10 + s.<Integer>getNameAs("id", int.class);
            s.endThisSelect(); // skips x
        }
        s.endThisSelect();
        assertEquals(12, ids);

        // grid comes after nums in data, so nums is passed and kept.
        s.selectNameAsAry("grid"); // keeps nums on the way
        s.selectArray();
        assertEquals(1, (int) s.<Integer>getAs(int.class));
        s.endThisSelect(); // skips 2
        s.selectArray();
        assertEquals(3, (int) s.<Integer>getAs(int.class));
        assertFalse(s.hasNext());
        // Closes the row [3], then grid, then returns to data.
        s.endThisSelect();
        assertFalse(s.hasNext());
        s.endThisSelect();
        assertArrayEquals(new int[]{1, 2, 3}, s.<int[]>getNameAs("nums", int[].class));
        s.endThisSelect(); // data

        // data was entered on the stream, not kept whole, so it cannot be read as a value.
        assertIllegal(() -> s.getNameAs("data", Data.class)); // the stream went into it
        assertEquals("end", s.getNameAs("tail", String.class));
        s.endThisSelect();
        assertFalse(s.hasNext());
    }

    @Test
    public void selectsIntoAKeptValueInMemory() throws Exception {
        JsonSelector s = selector();
        s.selectObject("data");
        // Reading tail passes data, which is an interest and so is kept whole in memory.
        assertEquals("end", s.getNameAs("tail", String.class)); // keeps data
        // Both passes must give the same results, so selecting into a kept value does not use it
        // up.
        for (int pass = 0; pass < 2; pass++) { // a kept value can be selected again
            s.selectNameAsObj("data");
            assertEquals(30, s.<User>getNameAs("user", User.class).age);
            assertIllegal(() -> s.getNameAs("missing", int.class));
            s.selectNameAsAry("list");
            int ids = 0;
            while (s.hasNext()) {
                s.selectObject();
                ids = ids * 10 + s.<Integer>getNameAs("id", int.class);
                s.endThisSelect();
            }
            s.endThisSelect();
            assertEquals(12, ids);
            s.selectNameAsAry("grid");
            s.selectArray();
            assertEquals(1, (int) s.<Integer>getAs(int.class));
            // Unlike on the stream, both items of the first row are read here.
            assertEquals(2, (int) s.<Integer>getAs(int.class));
            assertFalse(s.hasNext());
            // These three ends close the row, grid and the in-memory data.
            s.endThisSelect();
            s.endThisSelect();
            s.endThisSelect();
        }
        s.endThisSelect();
        assertFalse(s.hasNext());
    }
}

/*
 * A Robolectric test for the Promote screen. After the test server is started, the screen loads
 * its entries, and the test checks the count and the title of one row. It then checks that tapping
 * that row's card fires an ACTION_VIEW intent carrying the entry's link.
 */
package com.dalravik.music4shared;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PromoteTest {

    @Test
    public void entriesListedAndATapOpensTheLink() {
        Server.start();
        Promote promote = Robolectric.buildActivity(Promote.class).setup().get();
        RecyclerView list = promote.findViewById(R.id.recyclerView);
        // The check waits for more than one child so that child 1, used below, has been laid out.
        Server.waitFor(() -> list.getChildCount() > 1);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Loop Recorder", ((TextView) list.getChildAt(1).findViewById(R.id.title)).getText().toString());

        // The card of the entry at position 1 is tapped, so the link must belong to that entry.
        list.getChildAt(1).findViewById(R.id.cardView).performClick();
        Intent view = shadowOf(promote).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/apps/loop-recorder", view.getDataString());
    }
}

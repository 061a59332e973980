package com.torvara.songs.zahrahits;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void opens() {
        AppHarness h = AppHarness.launch();
        Audio593322 a = h.activity;
        TextView t = a.findViewById(R.id.track_title);
        System.out.println("TITLE " + t.getText() + " bar " + a.getSupportActionBar().getTitle());
        RecyclerView r = a.findViewById(R.id.recycler);
        System.out.println("ADAPTER " + r.getAdapter());
    }
}

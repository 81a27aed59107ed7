package com.lorvano.terminal.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.lorvano.terminal.R;
import com.lorvano.terminal.Term;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchOpensSessionWithTitle() {
        Term t = new Term();
        TextView title = t.activity.findViewById(R.id.title_bar);
        assertEquals("jolz - jolz  [1]", title.getText().toString());
        String s = t.type("echo hello").waitFor("hello");
        System.out.println(s);
        assertTrue(s, s.contains("hello"));
    }
}

package com.lorvano.terminal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README), not part of the test run: launches jolz in its host as a user would,
 * types the lines given in -Dlines (separated by ';;') into the terminal and prints the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() {
        Term t = new Term();
        for (String line : System.getProperty("lines", "").split(";;")) {
            if (!line.isEmpty()) t.type(line).settle();
        }
        System.out.println(t.title());
        System.out.println(t.screen().replaceAll("(?m) +$", "").replaceAll("\n+$", ""));
    }
}

package com.garbevia.bestring;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garbevia.bestring.activities.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The host's start of the program (README): Robolectric starts the application and the launcher,
 * and this prints the texts the login screen shows. Not part of the test run (no "Test" name).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        LoginActivity login = ProgramStartTest.start();
        System.out.println("Login screen of " + login.getApplication().getClass().getName() + ":");
        print(login.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

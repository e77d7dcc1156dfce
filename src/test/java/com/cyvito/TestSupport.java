package com.cyvito;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.cyvito.Views.Login.LoginViewController;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Test helpers: the API stand-in, started once per test JVM, and waiting for Volley's answers. */
public final class TestSupport {

    public static final String USER = "operador";
    public static final String PASS = "flota123";

    private TestSupport() {
    }

    /** Starts stubs/api (it returns once the server listens) unless this JVM already did. */
    public static void startApi() throws Exception {
        if (System.getProperty("apiStarted") != null) return;
        if (new ProcessBuilder("stubs/api/start").inheritIO().start().waitFor() != 0) {
            throw new IllegalStateException("the API stand-in did not start");
        }
        System.setProperty("apiStarted", "true");
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                new ProcessBuilder("stubs/api/stop").start().waitFor();
            } catch (Exception ignored) {
            }
        }));
    }

    /**
     * Idles the main looper, where Volley and the app's timers deliver, until done or 20 s. The
     * looper's clock moves with the real one, so delayed messages (Picasso's batches) come too.
     */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Logs in through the login screen as a user would; returns the intent of the screen it opened. */
    public static Intent logIn(String user, String pass) throws Exception {
        startApi();
        Activity login = Robolectric.buildActivity(LoginViewController.class).setup().get();
        ((EditText) login.findViewById(R.id.user_name)).setText(user);
        ((EditText) login.findViewById(R.id.user_pass)).setText(pass);
        login.findViewById(R.id.login_btn).performClick();
        idleUntil(() -> login.findViewById(R.id.login_loading).getVisibility() != View.VISIBLE);
        return shadowOf(login).getNextStartedActivity();
    }
}

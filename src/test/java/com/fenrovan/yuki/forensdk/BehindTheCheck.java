package com.fenrovan.yuki.forensdk;

import android.Manifest;

import com.google.firebase.auth.FirebaseAuth;

import org.robolectric.Robolectric;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

/** The game activity as the game's scripts reach it on a build that does not pass the check. */
final class BehindTheCheck {
    static final ArrayList<String> STORAGE = new ArrayList<>(Arrays.asList(
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE));

    static MyGameActivity game() {
        FirebaseAuth.getInstance().signOut();
        MyGameActivity game = Robolectric.buildActivity(MyGameActivity.class).get();
        game.pmList = new ArrayList<>(STORAGE); // as onCreate sets it after the check
        return game;
    }

    /** Calls a method that the scripts reach though it is private. */
    static Object call(Object target, String name, Object... args) throws Exception {
        for (Method method : target.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}

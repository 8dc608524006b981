package com.ixtazo.twpublishing.api;

/**
 * Asynchronous request whose result reaches a {@link RecurrentQueryListener}.
 */
public class RecurrentAndroidQuery {
    private static final String TAG = "RecurrentAndroidQuery";

    public static abstract class RecurrentQueryListener<T> {

        public abstract void onQuerySuccess(T result);

        public abstract void onQueryFailure();

    }
}

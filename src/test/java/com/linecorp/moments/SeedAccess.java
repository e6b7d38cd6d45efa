package com.linecorp.moments;

/** Opens the shared Seed to tests in other packages (Seed is package-private). */
public final class SeedAccess {

    /** Seed.posts(n): another person's n public posts, made through the server's API; returns their session key. */
    public static String posts(int n) throws Exception {
        return Seed.posts(n);
    }

    private SeedAccess() {
    }
}

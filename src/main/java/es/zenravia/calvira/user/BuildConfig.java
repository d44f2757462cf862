package es.zenravia.calvira.user;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}

package studio.calbetor.app;

public final class BuildConfig {}

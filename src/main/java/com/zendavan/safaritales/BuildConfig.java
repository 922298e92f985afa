package com.zendavan.safaritales;

public final class BuildConfig {
    public final static boolean DEBUG = false;
    // the story server's address, a setting: -Dstory.server=http://localhost:PORT points it at the stub
    public final static String STORY_SERVER = System.getProperty("story.server", "http://api.storyhost.example");
}

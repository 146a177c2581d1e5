package config;

import app.storage.ConfigPreferences;

/**
 * App-wide settings, loaded once from ConfigPreferences and written back by save().
 * The ink-screen keys are the ones PrefsUtils readers use.
 */
public class AppConfig {
    private static AppConfig instance;

    private boolean autoRotate;
    private boolean followSystem;
    private boolean darkTheme;
    private boolean inkScreenEnabled;
    private int refreshMode;
    private int tapArea;
    private int option;
    private boolean typesetServiceEnabled;
    private int typesetLevel;
    private int nextPageType;

    public static synchronized AppConfig getInstance() {
        if (instance == null) {
            AppConfig c = new AppConfig();
            c.autoRotate = ConfigPreferences.getIntPreferenceOrDefault("AUTO_ROTATE", 0) == 1;
            c.followSystem = ConfigPreferences.getIntPreferenceOrDefault("THEME_FOLLOW_SYSTEM", 1) == 1;
            c.darkTheme = ConfigPreferences.getIntPreferenceOrDefault("THEME_DARK", 0) == 1;
            c.inkScreenEnabled = ConfigPreferences.getIntPreferenceOrDefault("INK_SCREEN_OPEN_KEY", 0) == 1;
            c.refreshMode = ConfigPreferences.getIntPreferenceOrDefault("INK_SCREEN_SLIDE_KEY", 0);
            c.tapArea = ConfigPreferences.getIntPreferenceOrDefault("INK_SCREEN_TAP_AREA", 0);
            c.option = ConfigPreferences.getIntPreferenceOrDefault("SCREEN_TIMEOUT_OPTION", 1);
            c.typesetServiceEnabled = ConfigPreferences.getIntPreferenceOrDefault("TYPESET_SERVICE_ENABLED", 0) == 1;
            c.typesetLevel = ConfigPreferences.getIntPreferenceOrDefault("TYPESET_SERVICE_LEVEL", 3);
            c.nextPageType = ConfigPreferences.getIntPreferenceOrDefault("NEXT_PAGE_TYPE", 0);
            instance = c;
        }
        return instance;
    }

    public static synchronized void save() {
        AppConfig c = getInstance();
        ConfigPreferences.putNumberPreference("AUTO_ROTATE", c.autoRotate ? 1 : 0);
        ConfigPreferences.putNumberPreference("THEME_FOLLOW_SYSTEM", c.followSystem ? 1 : 0);
        ConfigPreferences.putNumberPreference("THEME_DARK", c.darkTheme ? 1 : 0);
        ConfigPreferences.putNumberPreference("INK_SCREEN_OPEN_KEY", c.inkScreenEnabled ? 1 : 0);
        ConfigPreferences.putNumberPreference("INK_SCREEN_SLIDE_KEY", c.refreshMode);
        ConfigPreferences.putNumberPreference("INK_SCREEN_TAP_AREA", c.tapArea);
        ConfigPreferences.putNumberPreference("SCREEN_TIMEOUT_OPTION", c.option);
        ConfigPreferences.putNumberPreference("TYPESET_SERVICE_ENABLED", c.typesetServiceEnabled ? 1 : 0);
        ConfigPreferences.putNumberPreference("TYPESET_SERVICE_LEVEL", c.typesetLevel);
        ConfigPreferences.putNumberPreference("NEXT_PAGE_TYPE", c.nextPageType);
    }

    /** Screens other than the readers stay portrait unless this is on. */
    public boolean isAutoRotate() {
        return autoRotate;
    }

    public void setAutoRotate(boolean autoRotate) {
        this.autoRotate = autoRotate;
    }

    public boolean isFollowSystem() {
        return followSystem;
    }

    public void setFollowSystem(boolean followSystem) {
        this.followSystem = followSystem;
    }

    public boolean isDarkTheme() {
        return darkTheme;
    }

    public void setDarkTheme(boolean darkTheme) {
        this.darkTheme = darkTheme;
    }

    /** E-ink mode: page turns jump without animation and taps in the tap area turn pages. */
    public boolean isInkScreenEnabled() {
        return inkScreenEnabled;
    }

    public void setInkScreenEnabled(boolean inkScreenEnabled) {
        this.inkScreenEnabled = inkScreenEnabled;
    }

    /** E-ink scroll step 0/1/2: a page-up/down moves 0.9, 0.5 or 0.25 of the screen. */
    public int getRefreshMode() {
        return refreshMode;
    }

    public void setRefreshMode(int refreshMode) {
        this.refreshMode = refreshMode;
    }

    /** E-ink tap area 0/1: bottom left/right turns forward; 2: bottom half forward, top half back. */
    public int getTapArea() {
        return tapArea;
    }

    public void setTapArea(int tapArea) {
        this.tapArea = tapArea;
    }

    /** Screen timeout 1/2/3 = 5, 10 or 30 idle minutes before keep-screen-on is dropped. */
    public int getOption() {
        return option;
    }

    public void setOption(int option) {
        this.option = option;
    }

    public boolean isTypesetServiceEnabled() {
        return typesetServiceEnabled;
    }

    public void setTypesetServiceEnabled(boolean typesetServiceEnabled) {
        this.typesetServiceEnabled = typesetServiceEnabled;
    }

    /** Background typesetting speed 1..5. */
    public int getTypesetLevel() {
        return typesetLevel;
    }

    public void setTypesetLevel(int typesetLevel) {
        this.typesetLevel = typesetLevel;
    }

    public int getNextPageType() {
        return nextPageType;
    }

    public void setNextPageType(int nextPageType) {
        this.nextPageType = nextPageType;
    }

    /** The reader's brightness row: an e-ink screen has no use for it. */
    public boolean isBrightnessSupported() {
        return !inkScreenEnabled;
    }
}

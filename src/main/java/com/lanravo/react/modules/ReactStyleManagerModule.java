/*
 * Holds the app's theme colours and font names in two fixed maps built once when the class loads.
 * Native code reads single entries through the static getters, which log an unknown name and fall
 * back to white or the default font. The JS side gets every entry at once, with colours turned
 * into hex strings, when React Native asks the module for its constants.
 */
package com.lanravo.react.modules;

import android.graphics.Color;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.lanravo.util.ContraUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Theme constants (colours and font names) shared by the native screens and the JS side. The
 * static getters work without a React instance.
 */
public class ReactStyleManagerModule extends ReactContextBaseJavaModule {

    private static final String TAG = "ReactStyleManagerModule";

    /**
     * Both the value of fontRegular and the fallback returned for unknown font names.
     */
    private static final String DEFAULT_FONT = "Regular";

    private static final Map<String, Integer> COLORS;
    private static final Map<String, String> FONTS;

    static {
        Map<String, Integer> colors = new HashMap<>();
        colors.put("viewPrimaryColor", Color.rgb(0x1E, 0x2A, 0x44));
        colors.put("textColorPrimary", Color.rgb(0xFF, 0xFF, 0xFF));
        // Wrapped read-only, so nothing can change either map after the class loads.
        COLORS = Collections.unmodifiableMap(colors);

        Map<String, String> fonts = new HashMap<>();
        fonts.put("fontRegular", DEFAULT_FONT);
        fonts.put("fontSecondary", "Secondary");
        FONTS = Collections.unmodifiableMap(fonts);
    }

    public ReactStyleManagerModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "ReactStyleManager";
    }

    /**
     * Gives the JS side every colour (as "#AARRGGBB") and font name.
     */
    @Override
    public Map<String, Object> getConstants() {
        Map<String, Object> constants = new HashMap<>();
        for (Map.Entry<String, Integer> color : COLORS.entrySet()) {
            // %08X prints the ARGB int as eight uppercase hex digits, alpha first. A negative int
            // with full alpha still prints unsigned, so Color.WHITE gives "#FFFFFFFF".
            constants.put(color.getKey(), String.format("#%08X", color.getValue()));
        }
        // Font names go in unchanged. A font key equal to a colour key would replace that colour's
        // string.
        constants.putAll(FONTS);
        return constants;
    }

    /**
     * @return the ARGB colour of a theme constant; white for an unknown name
     */
    public static int getColorForConstant(String name) {
        Integer color = COLORS.get(name);
        if (color == null) {
            ContraUtils.log(TAG, "w", "Unknown colour constant: " + name);
            return Color.WHITE;
        }
        return color;
    }

    /**
     * @return the font base name of a theme constant (an asset "fonts/NAME.otf"); "Regular" for an
     * unknown name
     */
    public static String getFontForConstant(String name) {
        String font = FONTS.get(name);
        if (font == null) {
            ContraUtils.log(TAG, "w", "Unknown font constant: " + name);
            return DEFAULT_FONT;
        }
        return font;
    }
}

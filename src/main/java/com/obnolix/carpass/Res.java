/*
 * Wraps an existing Resources object so that color lookups can be recoloured at runtime from brand
 * values saved as JSON in login.json in the app's files directory. Each getColor call reads and
 * parses that file again, maps the requested resource's entry name to one of seven JSON keys, and
 * converts the stored string with Color.parseColor. Names with no saved value go to the packaged
 * resources.
 */
package com.obnolix.carpass;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;

import com.obnolix.carpass.util.FileSystemUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONObject;

public class Res extends Resources {
    public Res(Resources resources) {
        super(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration());
    }

    @Override
    public int getColor(int id) throws NotFoundException {
        // The theme-less lookup passes a null theme so both overloads share the same override
        // path.
        return getColor(id, null);
    }

    // Colors saved in the login file take precedence over the packaged ones.
    @Override
    public int getColor(int id, Resources.Theme theme) throws NotFoundException {
        // Empty strings mean no override; they stay empty when the file is absent or cannot be
        // parsed.
        String colorprim = "";
        String colordark = "";
        String buttoncolor = "";
        String colorAccent = "";
        String materialbutton = "";
        String menucolor1 = "";
        String menucolor2 = "";
        FileSystemUtil fileUtil = new FileSystemUtil();
        Context context = GlobalApplication.getAppContext();
        // Nothing is cached, so every color request does file I/O; a null stream skips parsing.
        InputStream is = fileUtil.readJsonObjectFromFileSystem(new File(context.getFilesDir().getPath() + File.separator + "login.json"));
        if (is != null) {
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                reader.close();
                JSONObject json = new JSONObject(sb.toString());
                // optString yields an empty string for a missing key, so that color falls back to
                // the packaged one.
                colorprim = json.optString("carpass_colorPrimary");
                buttoncolor = json.optString("carpass_button_color");
                colordark = json.optString("carpass_colorPrimaryDark");
                colorAccent = json.optString("carpass_colorAccent");
                materialbutton = json.optString("carpass_material_button");
                menucolor1 = json.optString("carpass_menu_color1");
                menucolor2 = json.optString("carpass_menu_color2");
            } catch (Exception e) {
                // A read or JSON error is only printed; the lookup then continues as if nothing
                // was saved.
                e.printStackTrace();
            }
        }
        // Dispatch is by entry name: R.color.colorPrimary resolves to "colorPrimary".
        String valore = getResourceEntryName(id);
        switch (valore) {
            case "colorPrimary":
                if (colorprim != null && !colorprim.equals("")) {
                    // parseColor accepts forms like "#FF0000", giving 0xFFFF0000; a malformed
                    // saved string throws IllegalArgumentException, which is not caught here.
                    return Color.parseColor(colorprim);
                }
                break;
            case "button_color":
                if (buttoncolor != null && !buttoncolor.equals("")) {
                    return Color.parseColor(buttoncolor);
                }
                break;
            // Both button colors share the single saved button value.
            case "button_color_2":
                if (buttoncolor != null && !buttoncolor.equals("")) {
                    return Color.parseColor(buttoncolor);
                }
                break;
            case "colorPrimaryDark":
                if (colordark != null && !colordark.equals("")) {
                    return Color.parseColor(colordark);
                }
                break;
            case "colorAccent":
                if (colorAccent != null && !colorAccent.equals("")) {
                    return Color.parseColor(colorAccent);
                }
                break;
            case "material_button":
                if (materialbutton != null && !materialbutton.equals("")) {
                    return Color.parseColor(materialbutton);
                }
                break;
            case "menu_color1":
                if (menucolor1 != null && !menucolor1.equals("")) {
                    return Color.parseColor(menucolor1);
                }
                break;
            case "menu_color2":
                if (menucolor2 != null && !menucolor2.equals("")) {
                    return Color.parseColor(menucolor2);
                }
                break;
        }
        // Any other color name, and a brand color that was not saved, is served from the packaged
        // resources.
        return super.getColor(id, theme);
    }
}

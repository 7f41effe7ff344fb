/*
 * Remembers the last web view as one JSON string under LASTWEBVIEW. When nothing has been saved,
 * the getter returns a JSON object whose item is all_export_content_list. The setter overwrites
 * the value with a synchronous commit.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 最後に見たウエブビューを保持するクラス
 */
public class LastWebViewStore {

    public static String getLastWebView(Context context){
        SharedPreferences prefs =context.getSharedPreferences("LASTWEBVIEW", Context.MODE_PRIVATE);
        if (prefs != null){
            return prefs.getString("LASTWEBVIEW", "{\"item\":\"all_export_content_list\"}");
        }
        return "{\"item\":\"all_export_content_list\"}";
    }

    public static void setLastWebView(Context context,String sLastWebView){
        SharedPreferences prefs =context.getSharedPreferences("LASTWEBVIEW", Context.MODE_PRIVATE);
        if (prefs == null)
            return;
        prefs.edit().putString("LASTWEBVIEW", sLastWebView).commit();
    }
}

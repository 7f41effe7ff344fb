/*
 * Splits one CSV line on commas, then rejoins pieces where a trailing backslash escaped the comma.
 * Every backslash is removed from the text that is returned.
 */
package app.ui;

import java.util.ArrayList;
import java.util.List;

// エスケープされたCSV行の値リスト
public class EscapedCsvRow {

    private String rawText;


    public EscapedCsvRow(String rawText) {
        this.rawText = rawText;
    }


    public String[] splitFields() {
        // split drops trailing empty fields, so "a,," yields only one field.
        String[] entry = rawText.split(",");
        return entry;
    }


    // エスケープ処理
    public String[] parseEscapedFields() {
        List<String> fields = new ArrayList<>();
        try {
            String[] fas = this.splitFields();

            boolean preEscape = false;

            // Example: a\,b,c splits into [a\, b, c]. The first piece ends with a backslash, so b
            // is appended after a comma, and the result is [a,b, c].
            for (int i = 0; i < fas.length; i++) {
                String s = fas[i].replaceAll("\\\\", "");
                if (preEscape) {
                    fields.set(fields.size() - 1, fields.get(fields.size() - 1).concat(",").concat(s));
                    if (fas[i].endsWith("\\")) {
                        preEscape = true;
                    } else {
                        preEscape = false;
                    }
                } else {
                    fields.add(s);
                    if (fas[i].endsWith("\\")) {
                        preEscape = true;
                    }
                }
            }
        } catch (Exception ee) {
            // Any exception, including one from a null rawText, returns null rather than an empty
            // array.
            return null;
        }
        return fields.toArray(new String[0]);
    }
}

/*
 * A tab indicator that inflates the tabwidget layout and fills in its title text and icon image
 * from the constructor arguments.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennolor.avc.diga.moj.R;

// タブの定義
public class TabView extends FrameLayout {
    /**
     * This constructor leaves the frame empty; only the three-argument form adds content.
     */
    public TabView(Context context) {
        super(context);
    }

    public TabView(Context context, String strTitle, int nImageId) {
        this(context);
        //タブの選択パターン切り替え
        LayoutInflater factory = (LayoutInflater)context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View view = factory.inflate(R.layout.tabwidget, null);
        TextView title = (TextView) view.findViewById(R.id.tab_title);
        ImageView icon = (ImageView) view.findViewById(R.id.tab_sort_img);
        //タブのタイトル
        title.setText(strTitle);
        // nImageId must be a valid drawable resource id. The inflated layout becomes this frame's
        // only child.
        icon.setImageResource(nImageId);
        addView(view);
    }
}

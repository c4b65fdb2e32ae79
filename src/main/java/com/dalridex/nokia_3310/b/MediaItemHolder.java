/*
 * Builds or recycles a list row for one ringtone, showing its name, a play/stop button and a
 * button that opens a row dialog through MainActivity. getView inflates the item layout only when
 * no row is passed, and stores the looked-up views in a holder set as the row's tag. The item's
 * playing state maps to 2 or 1, which getStateIcon turns into a stop or play drawable. The last
 * state applied is cached in a second keyed tag, so the background changes only when the state
 * differs.
 */
package com.dalridex.nokia_3310.b;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dalridex.nokia_3310.MainActivity;
import com.dalridex.nokia_3310.R;
import com.dalridex.nokia_3310.RingtoneItem;

public class MediaItemHolder {

    TextView nameText;
    ImageButton playButton;
    ImageButton useButton;

    // 2 = playing, 1 = not playing
    public static int getItemState(Context context, RingtoneItem item){
        if(item.isPlaying()) return 2;
        else return 1;
    }

    /**
     * Any state other than 1 or 2 yields null, and getView then leaves the current background
     * alone.
     */
    public static Drawable getStateIcon(Context context, int state) {
        Drawable icon = null;
        switch (state){
            case 2:
                icon = android.support.v4.content.ContextCompat.getDrawable(context, R.drawable.stop_icon);
                break;
            case 1:
                icon = android.support.v4.content.ContextCompat.getDrawable(context, R.drawable.play_icon);
                break;
        }
        return icon;
    }

    public static View getView(final MainActivity activity, View row, ViewGroup parent, final RingtoneItem item){
        MediaItemHolder vhItem;
        // Starting at 0, which matches neither state, makes a freshly inflated row always get its
        // icon.
        Integer cachedState = 0;
        if(row == null){
            LayoutInflater inflater = LayoutInflater.from(activity);
            row = inflater.inflate(R.layout.item, parent, false);
            vhItem = new MediaItemHolder();
            vhItem.nameText = row.findViewById(R.id.txtName);
            vhItem.playButton = row.findViewById(R.id.btnPlay);
            vhItem.useButton = row.findViewById(R.id.btnUsing);
            row.setTag(vhItem);
        } else{
            vhItem = (MediaItemHolder) row.getTag();
            cachedState = (Integer) row.getTag(R.id.tag_media_item_state_cache);
        }
        vhItem.nameText.setText(item.getName());

        // Both listeners are replaced on every call because a recycled row may now show a
        // different item.
        vhItem.playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("3310", " Play btn clicked");
                activity.playRingtone(item);
            }
        });

        vhItem.useButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("3310", " context menu btn clicked");
                activity.showRowDialog(item);
            }
        });

        // only swap the icon when the state differs from the one cached on the row
        int state = getItemState(activity, item);
        // Example: the row last showed playing (2) and now shows a stopped item (1), so the icon
        // becomes play and the cache becomes 1.
        if(cachedState == null || cachedState != state){
            Drawable icon = getStateIcon(activity, state);
            if(icon != null) vhItem.playButton.setBackground(icon);
            row.setTag(R.id.tag_media_item_state_cache, state);
        }
        return row;
    }
}

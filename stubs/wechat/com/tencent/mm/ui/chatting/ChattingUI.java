/*
 * Stand-in for WeChat's chat screen (WeChat is not on these machines): it opens the album for a
 * result with WeChat's extras and keeps what comes back.
 */
package com.tencent.mm.ui.chatting;

import android.app.Activity;
import android.content.Intent;

import com.tencent.mm.plugin.gallery.ui.AlbumPreviewUI;

public class ChattingUI extends Activity {
    public static final int ALBUM_REQUEST = 217;

    public Integer resultCode;
    public Intent result;

    public Intent albumIntent(int maxCount) {
        return new Intent(this, AlbumPreviewUI.class)
                .putExtra("max_select_count", maxCount)
                .putExtra("query_media_type", 3)
                .putExtra("GalleryUI_ToUser", "wxid_friend");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != ALBUM_REQUEST) return;
        this.resultCode = resultCode;
        result = data;
    }
}

/*
 * Stand-in for WeChat's album screen (WeChat is not on these machines): it keeps the selected
 * paths and media items in list fields, as the module's hand-off expects to find them, and the
 * code of the last result it handled itself.
 */
package com.tencent.mm.plugin.gallery.ui;

import android.app.Activity;
import android.content.Intent;

import com.tencent.mm.plugin.gallery.model.GalleryItem;

import java.util.ArrayList;
import java.util.List;

public class AlbumPreviewUI extends Activity {
    public final List<String> selectedPaths = new ArrayList<>();
    public final List<GalleryItem.MediaItem> selectedItems = new ArrayList<>();
    public Integer resultCode;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        this.resultCode = resultCode;
    }
}

/*
 * Stand-in for WeChat's album screen (WeChat is not on these machines): it keeps the selected
 * paths and media items in list fields, as the module's hand-off expects to find them.
 */
package com.tencent.mm.plugin.gallery.ui;

import android.app.Activity;

import com.tencent.mm.plugin.gallery.model.GalleryItem;

import java.util.ArrayList;
import java.util.List;

public class AlbumPreviewUI extends Activity {
    public final List<String> selectedPaths = new ArrayList<>();
    public final List<GalleryItem.MediaItem> selectedItems = new ArrayList<>();
}

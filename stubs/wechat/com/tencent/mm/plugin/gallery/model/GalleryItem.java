/*
 * Stand-in for WeChat's gallery items (WeChat is not on these machines): the Parcelable
 * MediaItem with its static (type, id, path, thumb, mime) factory, which gives a VideoMediaItem
 * for type 2. The video item's short field names are those the module fills by name.
 */
package com.tencent.mm.plugin.gallery.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class GalleryItem {
    private GalleryItem() {
    }

    public static class MediaItem implements Parcelable {
        public int type;
        public long id;
        public String path;
        public String thumb;
        public String mime;

        public static MediaItem a(int type, long id, String path, String thumb, String mime) {
            MediaItem item = type == 2 ? new VideoMediaItem() : new MediaItem();
            item.type = type;
            item.id = id;
            item.path = path;
            item.thumb = thumb;
            item.mime = mime;
            return item;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeInt(type);
            out.writeLong(id);
            out.writeString(path);
            out.writeString(thumb);
            out.writeString(mime);
        }

        public static final Creator<MediaItem> CREATOR = new Creator<MediaItem>() {
            @Override
            public MediaItem createFromParcel(Parcel in) {
                return a(in.readInt(), in.readLong(), in.readString(), in.readString(), in.readString());
            }

            @Override
            public MediaItem[] newArray(int size) {
                return new MediaItem[size];
            }
        };
    }

    public static final class VideoMediaItem extends MediaItem {
        /** Video track mime. */
        public String x;
        /** Audio track mime. */
        public String y;
        /** Duration in ms. */
        public int z;
        public int A;
        public int B;
    }
}

/*
 * Stand-in for WeChat's GalleryCore under the name the module falls back to (WeChat is not on
 * these machines): the static preview list and selected set that the preview screen reads.
 */
package sa3;

import java.util.ArrayList;
import java.util.LinkedHashSet;

public final class p0 {
    public static ArrayList<Object> previewList = new ArrayList<>();
    public static final LinkedHashSet<Object> selected = new LinkedHashSet<>();

    private p0() {
    }

    public static void a(ArrayList<Object> list) {
        previewList = list;
    }

    public static LinkedHashSet<Object> b() {
        return selected;
    }
}

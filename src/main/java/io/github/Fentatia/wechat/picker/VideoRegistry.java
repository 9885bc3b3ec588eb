/*
 * Process-wide map from media path to VideoMeta, capped at 64 entries, which the factory patch
 * consults by path. register builds a new VideoMeta with a fresh id, puts it at the tail of the
 * insertion-ordered map and evicts from the head until the cap holds; get reads under the same
 * lock. Every access to the map synchronizes on the map itself.
 */
package io.github.Fentatia.wechat.picker;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Bounded registry of video metadata keyed by path, keeping only the most recently registered
 * entries.
 */
public final class VideoRegistry {
  private static final int MAX_ENTRIES = 64;
  /**
   * decrementAndGet yields -1001, -1002 and so on, so each registration gets a distinct negative
   * id.
   */
  private static final AtomicLong IDS = new AtomicLong(-1000L);
  private static final Map<String, VideoMeta> BY_PATH = new LinkedHashMap<>();

  private VideoRegistry() {}

  public static VideoMeta register(
      String path, String thumbPath, String mimeType, long durationMs, int width, int height) {
    return register(path, thumbPath, mimeType, null, null, durationMs, width, height);
  }

  public static VideoMeta register(
      String path,
      String thumbPath,
      String mimeType,
      String videoTrackMime,
      String audioTrackMime,
      long durationMs,
      int width,
      int height) {
    // A null or empty path registers nothing and returns null; re-registering a known path still
    // draws a new id.
    if (path == null || path.isEmpty()) return null;
    VideoMeta meta = new VideoMeta(
        path,
        thumbPath,
        mimeType,
        videoTrackMime,
        audioTrackMime,
        durationMs,
        width,
        height,
        IDS.decrementAndGet());
    synchronized (BY_PATH) {
      BY_PATH.remove(path); // Keep LinkedHashMap order fresh.
      BY_PATH.put(path, meta);
      // Eviction drops the head, the least recently registered path; e.g. registering a 65th
      // distinct path removes the first one. get does not refresh the order.
      while (BY_PATH.size() > MAX_ENTRIES) {
        Iterator<String> it = BY_PATH.keySet().iterator();
        if (!it.hasNext()) break;
        it.next();
        it.remove();
      }
    }
    return meta;
  }

  public static VideoMeta get(String path) {
    if (path == null || path.isEmpty()) return null;
    synchronized (BY_PATH) {
      return BY_PATH.get(path);
    }
  }

  /** Test-only reset. */
  static void clearForTest() {
    synchronized (BY_PATH) {
      BY_PATH.clear();
    }
  }

  /**
   * Immutable snapshot whose constructor normalizes its inputs.
   */
  public static final class VideoMeta {
    public final String path;
    public final String thumbPath;
    public final String mimeType;
    public final String videoTrackMime;
    public final String audioTrackMime;
    public final long durationMs;
    public final int width;
    public final int height;
    public final long syntheticId;

    public VideoMeta(
        String path,
        String thumbPath,
        String mimeType,
        String videoTrackMime,
        String audioTrackMime,
        long durationMs,
        int width,
        int height,
        long syntheticId) {
      this.path = path;
      this.thumbPath = thumbPath;
      // A null or empty MIME defaults to video/mp4, and negative duration and sizes become 0,
      // which the patch code treats as unknown.
      this.mimeType = mimeType == null || mimeType.isEmpty() ? "video/mp4" : mimeType;
      this.videoTrackMime = videoTrackMime;
      this.audioTrackMime = audioTrackMime;
      this.durationMs = Math.max(0L, durationMs);
      this.width = Math.max(0, width);
      this.height = Math.max(0, height);
      this.syntheticId = syntheticId;
    }
  }
}

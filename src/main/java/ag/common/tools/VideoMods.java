package ag.common.tools;

/**
 * Transport of the live streams; its name is stored in the "stream_list" preference.
 */
public enum VideoMods {
    /** Multicast/UDP stream through the native receiver. */
    UDP,
    /** Compressed (reduced bitrate) stream. */
    COMPRESS,
    /** HTTP Live Streaming, the default. */
    HLS
}

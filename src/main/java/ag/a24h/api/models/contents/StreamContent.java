/*
 * Declares three stream content kinds as plain enum constants: vod, live, pack_shot.
 */
package ag.a24h.api.models.contents;

public enum StreamContent {
    vod, live, pack_shot
}

/*
 * Stand-in of the service's backend for runs and tests (not part of the app).
 * What the server serves outside the API: generated pictures (images/...), placeholder texts
 * (texts/...), HLS playlists and the clip they name (media/...), and the metrics sink (metrics/...).
 */
package stubserver;

import static stubserver.Json.obj;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

public class Media {
    /** A plain answer: status, content type, bytes. */
    public static class Out {
        final int status;
        final String type;
        final byte[] bytes;
        Out(int status, String type, byte[] bytes) { this.status = status; this.type = type; this.bytes = bytes; }
        static Out text(int status, String type, String s) { return new Out(status, type, s.getBytes(StandardCharsets.UTF_8)); }
    }

    static final int SEGMENT_SECONDS = 10;
    static final Map<String, String> TEXTS = Map.of(
            "agreement", "Пользовательское соглашение\n\nЭто текст-заглушка стенда. Здесь будет пользовательское соглашение сервиса: "
                    + "права и обязанности сторон, порядок оплаты и возврата, ответственность.\n\nНажимая «Принять», вы соглашаетесь с условиями.",
            "terms", "Условия использования\n\nЭто текст-заглушка стенда. Здесь будут условия использования сервиса и описание подписок.",
            "privacy", "Политика конфиденциальности\n\nЭто текст-заглушка стенда. Здесь будет описано, какие данные собирает сервис и как их хранит.",
            "support", "Служба поддержки\n\nТелефон: 8 800 000-00-00\nЭлектронная почта: help@example.invalid",
            "payment", "Оплата\n\nЭто страница-заглушка стенда: на стенде оплата недоступна, платёж не будет завершён.");

    private final State state;
    /** The clip the playlists name (an MPEG-TS made by ffmpeg at start), or null when it could not be made. */
    private final Path clip;
    /** The ad clip the VAST names (an MP4 made by ffmpeg at start), or null. */
    private final Path adClip;
    /** The English audio of the clip (an audio-only MPEG-TS), or null. */
    private final Path enClip;

    Media(State state, Path dir) {
        this.state = state;
        this.clip = makeClip(dir.resolve("clip.ts"), "mpegts");
        this.adClip = makeClip(dir.resolve("ad.mp4"), "mp4");
        this.enClip = makeClip(dir.resolve("clip-en.ts"), "mpegts");
    }

    /** Makes a short test clip with ffmpeg if it is on the PATH and the file is absent; else null. "-en" files are audio only. */
    static Path makeClip(Path file, String format) {
        if (Files.isRegularFile(file)) return file;
        try {
            Files.createDirectories(file.getParent());
            boolean audio = file.getFileName().toString().contains("-en");
            Process p = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi", "-i",
                    "testsrc=size=640x360:rate=25", "-f", "lavfi", "-i", audio ? "sine=frequency=660" : "sine=frequency=440",
                    "-t", String.valueOf(SEGMENT_SECONDS), audio ? "-vn" : "-c:v", audio ? "-sn" : "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac",
                    "-f", format, file.toString()).inheritIO().start();
            if (p.waitFor(120, TimeUnit.SECONDS) && p.exitValue() == 0 && Files.isRegularFile(file)) return file;
            p.destroy();
        } catch (IOException | InterruptedException e) {
            System.out.println("stub: no ffmpeg, the playlists name a clip that answers 404 (" + e.getMessage() + ")");
        }
        return null;
    }

    /** The VAST of the pre-roll: a 10 s MP4 clip, skippable after 5 s; impression and events go to metrics/ad/. */
    static final String VAST = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<VAST version=\"3.0\"><Ad id=\"stand-1\"><InLine>"
            + "<AdSystem>stand</AdSystem><AdTitle>Реклама стенда</AdTitle>"
            + "<Impression id=\"1\">{base}metrics/ad/impression</Impression><Error>{base}metrics/ad/error</Error>"
            + "<Creatives><Creative><Linear skipoffset=\"00:00:05\"><Duration>00:00:10</Duration><TrackingEvents>"
            + "<Tracking event=\"start\">{base}metrics/ad/start</Tracking>"
            + "<Tracking event=\"firstQuartile\">{base}metrics/ad/firstQuartile</Tracking>"
            + "<Tracking event=\"midpoint\">{base}metrics/ad/midpoint</Tracking>"
            + "<Tracking event=\"thirdQuartile\">{base}metrics/ad/thirdQuartile</Tracking>"
            + "<Tracking event=\"complete\">{base}metrics/ad/complete</Tracking>"
            + "<Tracking event=\"skip\">{base}metrics/ad/skip</Tracking>"
            + "<Tracking event=\"error\">{base}metrics/ad/error</Tracking>"
            + "</TrackingEvents><MediaFiles>"
            + "<MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"640\" height=\"360\" bitrate=\"500\">{base}ads/ad.mp4</MediaFile>"
            + "</MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>";

    /** The HTML creative: a 5 s banner that counts down through the page's bridge and then closes. */
    static final String CREATIVE = "<div style=\"font:48px sans-serif;color:#fff\">Реклама стенда</div>"
            + "<script>var t=5;(function tick(){android.event('ad_till_end',t*1000);if(t--<=0)android.close();else setTimeout(tick,1000);})();</script>";

    /** A solid-colour PNG, dark enough under white text yet apart from black; the colour comes from the key, the size from ?w=&h= (default 320x180). */
    static byte[] png(String key, int w, int h) {
        BufferedImage img = new BufferedImage(Math.max(1, Math.min(w, 1920)), Math.max(1, Math.min(h, 1080)), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((key.hashCode() & 0xffff) / 65536f, 0.45f, 0.55f));
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** The answer for a path outside /v2/ and /stub/, or null when it is not ours. */
    Out serve(String method, String path, Map<String, String> query, String body) throws IOException {
        if (path.startsWith("/images/"))
            return new Out(200, "image/png", png(path, num(query.get("w"), 320), num(query.get("h"), 180)));
        if (path.startsWith("/texts/")) {
            String text = TEXTS.get(path.substring(7).replaceAll("\\.txt$", ""));
            return text == null ? null : Out.text(200, "text/plain; charset=utf-8", text);
        }
        if (path.startsWith("/metrics/")) {
            state.metrics.add(obj("time", Json.isoNow(), "method", method, "path", path.substring(9), "query", query, "body", body));
            Object answer = path.equals("/metrics/config") ? obj("android-tv", obj("show_events", false)) : obj("result", true);
            return Out.text(200, "application/json; charset=utf-8", Json.toJson(answer));
        }
        if (state.mediaFailing && path.startsWith("/media/"))
            return Out.text(503, "text/plain; charset=utf-8", "media unavailable");
        if (path.equals("/ads/vast.xml")) return Out.text(200, "application/xml; charset=utf-8", "html".equals(state.adKind)
                ? VAST.replaceAll("<MediaFile .*</MediaFile>", "<MediaFile delivery=\"progressive\" type=\"text/html\" width=\"1280\" height=\"720\">{base}ads/creative.html</MediaFile>") : VAST);
        if (path.equals("/ads/creative.html")) return Out.text(200, "text/html; charset=utf-8", CREATIVE);
        if (path.equals("/ads/ad.mp4") && "broken".equals(state.adKind)) return Out.text(503, "text/plain; charset=utf-8", "ad unavailable");
        if (path.equals("/ads/ad.mp4") && adClip != null) return new Out(200, "video/mp4", Files.readAllBytes(adClip));
        if (path.equals("/media/speedtest.bin")) return new Out(200, "application/octet-stream", new byte[256 * 1024]);
        if (path.startsWith("/media/timings/")) {
            long[] points = new long[30];
            for (int i = 0; i < points.length; i++) points[i] = i * 60L;
            return Out.text(200, "application/json; charset=utf-8", Json.toJson(obj("seek_points", points)));
        }
        if (path.matches("/media/(live|archive|vod|trailer)/[\\w-]+\\.m3u8"))
            return Out.text(200, "application/vnd.apple.mpegurl", query.get("part") == null ? MASTER.replace("{path}", path)
                    : playlist(path.startsWith("/media/live/") ? 3 : 30, "en".equals(query.get("part")) ? "/media/clip-en.ts" : "/media/clip.ts"));
        if (path.equals("/media/clip.ts") && clip != null) return new Out(200, "video/mp2t", Files.readAllBytes(clip));
        if (path.equals("/media/clip-en.ts") && enClip != null) return new Out(200, "video/mp2t", Files.readAllBytes(enClip));
        return null;
    }

    /** The multivariant playlist of a stream: the clip with its own audio, English audio beside it, Russian captions. */
    static final String MASTER = "#EXTM3U\n"
            + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"Основной\",DEFAULT=YES,AUTOSELECT=YES\n"
            + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",LANGUAGE=\"en\",NAME=\"English\",AUTOSELECT=YES,URI=\"{path}?part=en\"\n"
            + "#EXT-X-MEDIA:TYPE=CLOSED-CAPTIONS,GROUP-ID=\"cc\",LANGUAGE=\"ru\",NAME=\"Русские\",INSTREAM-ID=\"CC1\"\n"
            + "#EXT-X-STREAM-INF:BANDWIDTH=1000000,RESOLUTION=640x360,CODECS=\"avc1.64001e,mp4a.40.2\",AUDIO=\"aud\",CLOSED-CAPTIONS=\"cc\"\n"
            + "{path}?part=main\n";

    /** An HLS playlist repeating the clip; live ones are short and open-ended, the others end. */
    static String playlist(int segments, String clip) {
        long seq = segments == 3 ? System.currentTimeMillis() / 1000 / SEGMENT_SECONDS : 0;
        StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + SEGMENT_SECONDS
                + "\n#EXT-X-MEDIA-SEQUENCE:" + seq + "\n#EXT-X-DISCONTINUITY-SEQUENCE:" + seq + "\n");
        // the same clip again and again: each repeat restarts its timestamps
        for (int i = 0; i < segments; i++)
            sb.append(i > 0 ? "#EXT-X-DISCONTINUITY\n" : "").append("#EXTINF:").append(SEGMENT_SECONDS).append(".0,\n").append(clip).append("\n");
        return segments == 3 ? sb.toString() : sb.append("#EXT-X-ENDLIST\n").toString();
    }

    static int num(String s, int def) {
        try {
            return s == null ? def : Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return def;
        }
    }
}

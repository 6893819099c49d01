/*
 * Stand-in weather service, part: the map (issue 7). A plain stand-in, not the real service: the
 * radar, cloud and forecast time indexes (computed from the clock), layer images rendered for the
 * asked box, size, time and variable, the NWS legend for a box, storm cells near a point and a
 * cell's detail, the place nearest to a point, and the five hurricane images at the asked size.
 * Weather here is a made-up field, a function of place and time, so every answer follows from the
 * request.
 */
package wxstub;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


import wxstub.WxService.Reply;

import static wxstub.WxService.num;

class Layers {
    /** NWS alert kinds: name and legend colour. */
    private static final String[][] ALERTS = {{"Tornado Warning", "FF0000"}, {"Severe Thunderstorm Warning", "FFA500"},
            {"Flash Flood Warning", "8B0000"}, {"Winter Storm Warning", "FF69B4"}, {"Heat Advisory", "FF7F50"},
            {"Dense Fog Advisory", "708090"}, {"Wind Advisory", "D2B48C"}, {"Flood Watch", "2E8B57"}};
    private static final String[] DIRS = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
    private static final Pattern HURRICANE = Pattern.compile("/map/hurricane/(\\w+?)_(\\d+)mobile\\.png");

    static void register() {
        WxService.serve("/map/radar/index", (p, ex) -> index("radar", 10, -10, false, null));
        WxService.serve("/map/cloud/index", (p, ex) -> index("cloud", 8, -30, true, null));
        // the forecast index lists its frames latest first
        WxService.serve("/map/futurecast/index", (p, ex) -> index("futurecast", 24, 60, true, req(p, "var")));
        for (String layer : new String[] {"radar", "cloud", "futurecast", "nws"}) {
            WxService.serve("/map/" + layer + "/image", (p, ex) -> image(layer, p));
        }
        WxService.serve("/map/nws/legend", (p, ex) -> legend(p));
        WxService.serve("/map/stormcells", (p, ex) -> stormCells(num(p, "lat"), num(p, "lon"), num(p, "miles")));
        WxService.serve("/map/stormcell", (p, ex) -> stormCellDetail(req(p, "id")));
        WxService.serve("/map/place", (p, ex) -> place(num(p, "lat"), num(p, "lon")));
        WxService.serve("/map/hurricane/", (p, ex) -> hurricane(ex.getRequestURI().getPath()));
    }

    private static String req(Map<String, String> p, String name) {
        String v = p.get(name);
        if (v == null || v.isEmpty()) throw new IllegalArgumentException("missing " + name);
        return v;
    }

    /** Frame times, stepMinutes apart (negative: the past), in the form yyyy-MM-ddTHH:mm:ss GMT, oldest first. */
    private static Reply index(String layer, int frames, int stepMinutes, boolean attribute, String var) {
        long step = Math.abs(stepMinutes) * 60000L, now = System.currentTimeMillis() / step * step;
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        df.setTimeZone(TimeZone.getTimeZone("GMT"));
        StringBuilder xml = new StringBuilder("<" + layer + (var == null ? "" : " var=\"" + var + "\"") + ">");
        for (int i = 0; i < frames; i++) {
            // past layers: oldest first; the forecast: latest first
            long t = stepMinutes < 0 ? now - (frames - 1 - i) * step : now + (frames - i) * step;
            String time = df.format(new Date(t));
            xml.append(attribute ? "<radarfile name=\"" + time + "\"/>" : "<time>" + time + "</time>");
        }
        return Reply.text("text/xml", xml.append("</").append(layer).append(">").toString());
    }

    /** Intensity 0..1 of the made-up weather field at a place and time. */
    private static double field(double lat, double lon, long minutes, int seed) {
        double t = minutes / 60.0;
        return (Math.sin(lat * 1.7 + t * 0.4 + seed) * Math.cos(lon * 1.3 - t * 0.3 + seed * 0.5) + 1) / 2;
    }

    private static long minutes(String time) {
        if (time == null) return System.currentTimeMillis() / 60000;
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        df.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            return df.parse(time).getTime() / 60000;
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException("bad time " + time);
        }
    }

    /** A translucent image of the layer's colour (by variable) over the box, stronger where the field is. */
    private static Reply image(String layer, Map<String, String> p) throws IOException {
        int width = (int) num(p, "width"), height = (int) num(p, "height");
        double north = num(p, "latupper"), south = num(p, "latlower"), lonCenter = num(p, "loncenter");
        double lonSpan = (north - south) * width / Math.max(1, height);
        String var = p.getOrDefault("var", layer);
        int seed = Math.abs(var.hashCode() % 97), hue = java.awt.Color.HSBtoRGB((seed % 12) / 12f, 0.8f, 0.9f) & 0xFFFFFF;
        long minutes = minutes(p.get("time"));
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                double f = field(north - (north - south) * y / height, lonCenter + lonSpan * (x / (double) width - 0.5), minutes, seed);
                img.setRGB(x, y, f < 0.45 ? 0 : ((int) (90 + 150 * f) << 24) | hue);
            }
        }
        return Reply.png(img);
    }

    private static int hash(int a, int b) {
        int h = a * 73856093 ^ b * 19349663;
        h ^= h >>> 13;
        return Math.abs(h * 0x5bd1e995 % 1000003);
    }

    /** The alerts in force over a box: one kind (or none) per whole-degree square the box touches. */
    private static Reply legend(Map<String, String> p) {
        double north = num(p, "latupper"), south = num(p, "latlower"), lon = num(p, "loncenter");
        double halfSpan = (north - south) * num(p, "width") / num(p, "height") / 2;
        Map<String, String> found = new LinkedHashMap<>();
        for (int la = (int) Math.floor(south); la <= (int) Math.floor(north); la++) {
            for (int lo = (int) Math.floor(lon - halfSpan); lo <= (int) Math.floor(lon + halfSpan); lo++) {
                int h = hash(la, lo) % (ALERTS.length * 4);
                if (h < ALERTS.length) found.put(ALERTS[h][0], ALERTS[h][1]);
            }
        }
        StringBuilder xml = new StringBuilder("<legend>");
        found.forEach((name, color) -> xml.append("<item color=\"").append(color).append("\" name=\"").append(name).append("\"/>"));
        return Reply.text("text/xml", xml.append("</legend>").toString());
    }

    private static double miles(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 3959 * 2 * Math.asin(Math.sqrt(a));
    }

    /** Storm cells sit on a half-degree grid where the field is strong; those within the miles are listed. */
    private static Reply stormCells(double lat, double lon, double miles) {
        StringBuilder json = new StringBuilder("[");
        int span = (int) Math.ceil(miles / 34) + 1;
        for (int i = (int) Math.round(lat * 2) - span; i <= Math.round(lat * 2) + span; i++) {
            for (int j = (int) Math.round(lon * 2) - span * 2; j <= Math.round(lon * 2) + span * 2; j++) {
                if (hash(i, j) % 4 != 0 || miles(lat, lon, i / 2.0, j / 2.0) > miles) continue;
                int h = hash(j, i), dir = h % 8, speed = 10 + h % 40;
                double move = speed / 2.0 / 69.0;
                json.append(json.length() > 1 ? "," : "").append(String.format(java.util.Locale.US,
                        "{\"id\":\"C%d_%d\",\"lat\":\"%.2f\",\"lon\":\"%.2f\",\"projlat\":\"%.2f\",\"projlon\":\"%.2f\",\"icon\":\"%d\",\"attributes\":\"id=C%d_%d\"}",
                        i, j, i / 2.0, j / 2.0, i / 2.0 + move * Math.cos(dir * Math.PI / 4), j / 2.0 + move * Math.sin(dir * Math.PI / 4),
                        h % 7, i, j));
            }
        }
        return Reply.text("application/json", json.append("]").toString());
    }

    /** A cell's detail lines, worked out from its id (its grid square); the first entry is a header. */
    private static Reply stormCellDetail(String id) {
        Matcher m = Pattern.compile("C(-?\\d+)_(-?\\d+)").matcher(id);
        if (!m.matches()) throw new IllegalArgumentException("no cell " + id);
        int i = Integer.parseInt(m.group(1)), j = Integer.parseInt(m.group(2)), h = hash(j, i);
        List<String> lines = new ArrayList<>();
        lines.add("cell " + id);
        lines.add(String.format(java.util.Locale.US, "Storm cell %s at %.2f, %.2f", id, i / 2.0, j / 2.0));
        lines.add("Moving " + DIRS[h % 8] + " at " + (10 + h % 40) + " mph");
        lines.add("Top " + (20 + h % 30) + ",000 ft, max reflectivity " + (40 + h % 25) + " dBZ");
        lines.add(h % 7 >= 4 ? "Hail likely: " + (h % 7 * 12) + "%" : "");
        lines.add("Level " + (h % 7));
        StringBuilder json = new StringBuilder("[");
        for (String l : lines) json.append(json.length() > 1 ? "," : "").append('"').append(l).append('"');
        return Reply.text("application/json", json.append("]").toString());
    }

    /** The listed place nearest to the point, if it lies within 100 miles; no match otherwise. */
    private static Reply place(double lat, double lon) {
        Places.Place p = Places.nearest(lat, lon);
        String match = p == null || miles(lat, lon, p.lat, p.lon) > 100 ? ""
                : "<match city=\"" + p.city + "\" state=\"" + p.state + "\" label=\"" + p.label() + "\" lat=\"" + p.lat + "\" lon=\"" + p.lon + "\"/>";
        return Reply.text("text/xml", "<matches>" + match + "</matches>");
    }

    /** A basin's track chart, resolution wide and three quarters of it high. */
    private static Reply hurricane(String path) throws IOException {
        Matcher m = HURRICANE.matcher(path);
        if (!m.matches()) return new Reply(404, "text/plain", "no such image".getBytes(StandardCharsets.UTF_8));
        int width = Integer.parseInt(m.group(2)), height = width * 3 / 4, seed = Math.abs(m.group(1).hashCode());
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // sea blue, with the storm's track as a red band across the chart
                double track = height * (0.7 - 0.4 * x / width) + Math.sin(x * 6.0 / width + seed) * height / 10;
                img.setRGB(x, y, Math.abs(y - track) < Math.max(2, height / 40) ? 0xD02020 : 0x1F4E8C + (seed % 5) * 0x080800);
            }
        }
        return Reply.png(img);
    }
}

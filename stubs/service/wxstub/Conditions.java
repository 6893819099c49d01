/*
 * Stand-in weather service, part: current conditions, NWS alerts, lightning, place search and the
 * signed-in account's saved locations (issue 4). A plain stand-in, not the real service: weather
 * is made up from the coordinates and the clock (US units), places come from places.txt, saved
 * locations are kept in memory per account.
 */
package wxstub;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import wxstub.WxService.Reply;

import static wxstub.WxService.jsonEsc;
import static wxstub.WxService.num;
import static wxstub.WxService.status;

/**
 * Answers the weather routes with values computed from the request's coordinates and the UTC clock
 * rather than from observations. stormy() marks about a third of points, and only those get alert
 * bulletins, lightning and a stormy sky. Saved locations are per-account lists held in memory and
 * reached through the session token from Accounts. The first location in a list is reported as the
 * default, and location ids count up from 1000 across all accounts.
 */
class Conditions {
    private static final String[] COMPASS = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
    private static final String[] SKY = {"Clear", "Partly Cloudy", "Mostly Cloudy", "Cloudy", "Rain"};
    private static final Map<String, List<Saved>> saved = new ConcurrentHashMap<>();
    private static final AtomicInteger nextId = new AtomicInteger(1000);

    private static final class Saved {
        final int id;
        final String label, lat, lon;

        Saved(int id, String label, String lat, String lon) {
            this.id = id;
            this.label = label;
            this.lat = lat;
            this.lon = lon;
        }
    }

    static void register() {
        WxService.serve("/wx/conditions", (p, ex) -> Reply.xml(conditions(num(p, "lat"), num(p, "lon"), ZonedDateTime.now(ZoneOffset.UTC))));
        WxService.serve("/wx/alerts", (p, ex) -> {
            String[] latlon = p.getOrDefault("latlon", "").split(":");
            return Reply.xml(alerts(Double.parseDouble(latlon[0]), Double.parseDouble(latlon[1]), "true".equals(p.get("text"))));
        });
        WxService.serve("/wx/lightning", (p, ex) -> Reply.xml(lightning(num(p, "lat"), num(p, "lon"), ZonedDateTime.now(ZoneOffset.UTC))));
        WxService.serve("/wx/search", (p, ex) -> {
            StringBuilder sb = new StringBuilder("<location-match>");
            for (Places.Place pl : Places.search(p.get("name")))
                sb.append(String.format(Locale.US, "<match label=\"%s\" lat=\"%.2f\" lon=\"%.2f\" city=\"%s\"/>",
                        WxService.esc(pl.label()), pl.lat, pl.lon, WxService.esc(pl.city)));
            return Reply.xml(sb.append("</location-match>").toString());
        });
        WxService.serve("/wx/locations", (p, ex) -> {
            List<Saved> list = savedOf(p);
            if (list == null) return status("DB300", "Your session has ended; sign in again.");
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < list.size(); i++) {
                Saved s = list.get(i);
                sb.append(i == 0 ? "" : ",").append("{\"statusCode\":\"DB100\",\"locationID\":").append(s.id)
                        .append(",\"label\":\"").append(jsonEsc(s.label)).append("\",\"latitude\":").append(s.lat)
                        .append(",\"longitude\":").append(s.lon).append(",\"displayOrder\":").append(i)
                        .append(",\"isDefaultLocation\":").append(i == 0 ? 1 : 0).append(",\"isAlertConfigured\":0}");
            }
            return Reply.json("{\"root\":[" + sb + "]}");
        });
        WxService.serve("/wx/locations/edit", (p, ex) -> {
            List<Saved> list = savedOf(p);
            if (list == null) return status("DB300", "Your session has ended; sign in again.");
            synchronized (list) {
                if ("add".equals(p.get("action"))) {
                    String lat = String.valueOf(num(p, "latitude")), lon = String.valueOf(num(p, "longitude"));
                    Saved s = new Saved(nextId.getAndIncrement(), p.getOrDefault("label", lat + "," + lon), lat, lon);
                    list.add(s);
                    return Reply.json("{\"root\":[{\"statusCode\":\"DB100\",\"locationID\":" + s.id + "}]}");
                }
                if ("remove".equals(p.get("action"))) {
                    String id = p.getOrDefault("locationid", "");
                    if (list.removeIf(s -> String.valueOf(s.id).equals(id))) return status("DB100", "Removed.");
                    return status("DB301", "No saved location " + id + ".");
                }
            }
            return status("DB302", "Unknown action.");
        });
    }

    /** The saved locations of the account whose session token the request carries, or null without a session. */
    private static List<Saved> savedOf(Map<String, String> p) {
        String account = Accounts.accountOf(p.get("sessiontoken"));
        return account == null ? null : saved.computeIfAbsent(account, a -> new ArrayList<>());
    }

    /** Stormy points (about a third of them) have bulletins and lightning. */
    static boolean stormy(double lat, double lon) {
        return Math.floorMod(Math.round(lat * 10) * 7 + Math.round(lon * 10) * 13, 3) == 0;
    }

    /** The hourly observation (at :52) last made before now, in UTC. */
    private static ZonedDateTime observed(ZonedDateTime now) {
        ZonedDateTime obs = now.withMinute(52).withSecond(0).withNano(0);
        return obs.isAfter(now) ? obs.minusHours(1) : obs;
    }

    /**
     * Temperature comes from a rough latitude and solar-declination formula with a daily sine
     * swing. A stormy point always gets sky index 4, which shows as Snow at 32°F or below and as
     * Thunderstorm otherwise.
     */
    static String conditions(double lat, double lon, ZonedDateTime now) {
        ZonedDateTime obs = observed(now);
        int hour = obs.getHour(), seed = Math.floorMod(Math.round(lat * 100) * 31 + Math.round(lon * 100) * 17 + obs.getDayOfYear() * 13, 1000);
        double solar = Math.floorMod(hour * 60 + obs.getMinute() + Math.round(lon * 4), 1440) / 60.0;
        double decl = 23.44 * Math.sin(2 * Math.PI * (284 + obs.getDayOfYear()) / 365);
        double cosH = -Math.tan(Math.toRadians(lat)) * Math.tan(Math.toRadians(decl));
        double halfDay = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cosH)))) / 15;
        boolean day = solar > 12 - halfDay && solar < 12 + halfDay;
        double mean = 95 - 1.1 * Math.abs(lat) + 0.8 * decl * Math.signum(lat) + (seed % 7 - 3);
        long temp = Math.round(mean + 10 * Math.sin(2 * Math.PI * (solar - 9) / 24));
        int humidity = 35 + seed % 60, wind = (seed / 7 + hour) % 18, dir = (seed + hour) % 8;
        boolean storm = stormy(lat, lon);
        int skyIndex = storm ? 4 : (seed / 3 + hour / 3) % 5;
        String sky = skyIndex == 4 ? (temp <= 32 ? "Snow" : storm ? "Thunderstorm" : "Rain") : SKY[skyIndex];
        String icon = sky.equals("Clear") ? (day ? "Sunny" : "Clear_Night") : sky.equals("Mostly Cloudy") ? "Mostly_Cloudy_Day"
                : sky.equals("Thunderstorm") ? "TStorm" : sky.replace(' ', '_');
        long feels = temp < 50 && wind > 3 ? Math.round(35.74 + 0.6215 * temp - 35.75 * Math.pow(wind, 0.16) + 0.4275 * temp * Math.pow(wind, 0.16))
                : temp > 80 ? temp + (humidity - 40) / 10 : temp;
        double altimeter = 29.80 + Math.floorMod(seed * 7 + hour, 60) / 100.0, before = 29.80 + Math.floorMod(seed * 7 + hour - 1, 60) / 100.0;
        String tendency = altimeter > before ? "R" : altimeter < before ? "F" : "S";
        Places.Place place = Places.nearest(lat, lon);
        StringBuilder sb = new StringBuilder("<current-conditions>");
        el(sb, "city", place.label());
        el(sb, "attribution", place.city + " Airport");
        el(sb, "time", obs.format(DateTimeFormatter.ofPattern("HH:mm")));
        el(sb, "dateabbr", obs.format(DateTimeFormatter.ofPattern("EEE M/d/yyyy", Locale.US)));
        el(sb, "temperature", temp);
        el(sb, "feels-like", feels);
        el(sb, "high-today", Math.round(mean + 10));
        el(sb, "low-today", Math.round(mean - 10));
        el(sb, "sky-conditions", sky);
        el(sb, "daylight", day ? 1 : 0);
        el(sb, "icon-select", skyIndex);
        el(sb, "wci-icon-name", icon);
        el(sb, "dew-point", Math.round(temp - (100 - humidity) / 5.0));
        el(sb, "relative-humidity", humidity);
        el(sb, "altimeter", String.format(Locale.US, "%.2f", altimeter));
        el(sb, "pressure-tendency", tendency);
        el(sb, "wind-speed", wind);
        el(sb, "wind-direction", COMPASS[dir]);
        el(sb, "wind-direction-degrees", dir * 45);
        el(sb, "precip-today", String.format(Locale.US, "%.2f", skyIndex == 4 ? (seed % 40 + 5) / 100.0 : 0.0));
        el(sb, "visibility", skyIndex == 4 ? 3 : skyIndex == 3 ? 8 : 10);
        el(sb, "sunrise", clock(12 - halfDay));
        el(sb, "sunset", clock(12 + halfDay));
        return sb.append("</current-conditions>").toString();
    }

    /** Bulletins for a stormy point (a warning, and a flood watch where it is wet), with their texts when asked. */
    static String alerts(double lat, double lon, boolean texts) {
        StringBuilder sb = new StringBuilder("<nws>");
        if (stormy(lat, lon)) {
            String at = String.format(Locale.US, "%.2f,%.2f", lat, lon), place = Places.nearest(lat, lon).label();
            int month = ZonedDateTime.now(ZoneOffset.UTC).getMonthValue();
            boolean winter = Math.abs(lat) > 35 && (month >= 11 || month <= 3) == lat > 0;
            String[][] bulletins = {{winter ? "Winter Storm Warning" : "Severe Thunderstorm Warning", "W"}, {"Flood Watch", "F"}};
            int n = Math.floorMod(Math.round(lat * 10), 2) + 1;
            for (int i = 0; i < n; i++) {
                String id = bulletins[i][1] + Math.abs(at.hashCode());
                sb.append("<alert name=\"").append(bulletins[i][0]).append("\" textid=\"").append(id).append("\" key=\"").append(at).append("\"/>");
                if (texts)
                    sb.append("<text id=\"").append(id).append("\"><![CDATA[").append(bulletins[i][0].toUpperCase(Locale.US))
                            .append(" IN EFFECT FOR ").append(place.toUpperCase(Locale.US)).append(" (").append(at)
                            .append(").\nTake shelter and follow the advice of local officials.\n]]></text>");
            }
        }
        return sb.append("</nws>").toString();
    }

    /** Flashes round a stormy point; where they are and how many moves with the minute. */
    static String lightning(double lat, double lon, ZonedDateTime now) {
        StringBuilder sb = new StringBuilder("<lightning>");
        if (stormy(lat, lon)) {
            int m = now.getMinute();
            // The flashes depend only on the point and the current minute. There are 2 to 5 of
            // them, each placed 0.05 to 0.23 degrees from the point.
            for (int i = 0; i < 2 + m % 4; i++) {
                double angle = Math.toRadians(i * 97 + m * 11), dist = 0.05 + (i * 37 + m) % 10 / 50.0;
                sb.append(String.format(Locale.US, "<flash lat=\"%.3f\" lon=\"%.3f\" count=\"%d\"/>",
                        lat + dist * Math.sin(angle), lon + dist * Math.cos(angle), 1 + (i + m) % 5));
            }
        }
        return sb.append("</lightning>").toString();
    }

    private static String clock(double hours) {
        int minutes = (int) Math.round(hours * 60);
        return String.format(Locale.US, "%d:%02d %s", (minutes / 60 + 11) % 12 + 1, minutes % 60, minutes < 720 ? "AM" : "PM");
    }

    private static void el(StringBuilder sb, String name, Object value) {
        sb.append('<').append(name).append('>').append(WxService.esc(String.valueOf(value))).append("</").append(name).append('>');
    }

}

/*
 * A plain stand-in's place list for the weather service (read from places.txt beside this file):
 * the places a name search finds and the nearest place to a point.
 */
package wxstub;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

class Places {
    static final class Place {
        final String city, state, stateName;
        final double lat, lon;

        Place(String[] f) {
            city = f[0];
            state = f[1];
            stateName = f[2];
            lat = Double.parseDouble(f[3]);
            lon = Double.parseDouble(f[4]);
        }

        /** "Springfield, IL". */
        String label() {
            return city + ", " + state;
        }
    }

    private static List<Place> places;

    static synchronized List<Place> all() {
        if (places == null) {
            try {
                List<Place> list = new ArrayList<>();
                for (String line : Files.readAllLines(Paths.get("stubs/service/wxstub/places.txt"), StandardCharsets.UTF_8))
                    if (!line.isBlank() && !line.startsWith("#")) list.add(new Place(line.split("\\|")));
                places = list;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return places;
    }

    /** The listed place closest to the point. */
    static Place nearest(double lat, double lon) {
        Place best = null;
        double bestDist = Double.MAX_VALUE;
        for (Place p : all()) {
            double dx = (Math.floorMod(Math.round((p.lon - lon) * 100) + 18000, 36000) - 18000) / 100.0 * Math.cos(Math.toRadians((p.lat + lat) / 2)), dy = p.lat - lat;
            double d = dx * dx + dy * dy;
            if (d < bestDist) {
                bestDist = d;
                best = p;
            }
        }
        return best;
    }

    /** Places whose "city, ST" or "city, State" holds the name ("springfield", "Austin,Texas"); none for a blank name. */
    static List<Place> search(String name) {
        List<Place> found = new ArrayList<>();
        String q = norm(name == null ? "" : name);
        if (q.isEmpty()) return found;
        for (Place p : all())
            if (norm(p.city + "," + p.state).contains(q) || norm(p.city + "," + p.stateName).contains(q)) found.add(p);
        return found;
    }

    private static String norm(String s) {
        return s.trim().toLowerCase(Locale.US).replaceAll("\\s*,\\s*", ",");
    }
}

/* Stand-in weather service, part: the web pages: hourly, 10-day, news, SMS signup (issue 6).
 * A plain stand-in for the service's page server: each page is simple HTML built from the request
 * (coordinates and units, session token and phone number) and a small made-up climate model. */
package wxstub;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class Pages {
    private static final String[] SKY = {"Sunny", "Partly cloudy", "Cloudy", "Showers", "Thunderstorms", "Snow"};
    /** The number each account signed up for SMS alerts with. */
    private static final Map<String, String> smsNumbers = new ConcurrentHashMap<>();

    static void register() {
        WxService.serve("/pages/hourly", (p, ex) -> html(forecast(p, true)));
        WxService.serve("/pages/10day", (p, ex) -> html(forecast(p, false)));
        WxService.serve("/pages/news", (p, ex) -> html(news(LocalDate.now())));
        WxService.serve("/pages/sms_signup", (p, ex) -> html(sms(p, "POST".equals(ex.getRequestMethod()))));
    }

    private static WxService.Reply html(String body) {
        return WxService.Reply.text("text/html", "<html><head><meta name=\"viewport\" content=\"width=device-width\"></head><body>"
                + body + "</body></html>");
    }

    /** Hourly (24 rows from now) or 10-day (high/low per day) forecast for lat, lon; metric=1 gives Celsius. */
    private static String forecast(Map<String, String> p, boolean hourly) {
        double lat = Double.parseDouble(p.get("lat")), lon = Double.parseDouble(p.get("lon"));
        boolean metric = "1".equals(p.get("metric"));
        String unit = metric ? "&deg;C" : "&deg;F";
        StringBuilder sb = new StringBuilder("<h3>").append(hourly ? "Hourly" : "10-Day").append(" forecast for ")
                .append(String.format("%.3f, %.3f", lat, lon)).append("</h3><table border=\"1\">");
        LocalDateTime now = LocalDateTime.now().withMinute(0).withSecond(0).withNano(0);
        for (int i = 0; i < (hourly ? 24 : 10); i++) {
            LocalDateTime t = hourly ? now.plusHours(i) : now.plusDays(i);
            double dayMean = 28 - 0.45 * Math.abs(lat) + 3 * Math.sin(t.getDayOfYear() / 58.0 + lon / 40);
            String sky = SKY[(int) Math.floorMod((long) (lat * 7 + lon * 3) + t.getDayOfYear() * 5L + (hourly ? t.getHour() / 6 : 0), 6L)];
            if (dayMean > 2 && sky.equals("Snow")) sky = "Rain";
            sb.append("<tr><td>").append(t.format(DateTimeFormatter.ofPattern(hourly ? "EEE h a" : "EEE MMM d"))).append("</td><td>").append(sky).append("</td><td>");
            if (hourly) {
                sb.append(temp(dayMean + 6 * Math.sin((t.getHour() - 9) * Math.PI / 12), metric)).append(unit);
            } else {
                sb.append("High ").append(temp(dayMean + 6, metric)).append(unit).append(" / Low ").append(temp(dayMean - 6, metric)).append(unit);
            }
            sb.append("</td></tr>");
        }
        return sb.append("</table>").toString();
    }

    private static long temp(double celsius, boolean metric) {
        return Math.round(metric ? celsius : celsius * 9 / 5 + 32);
    }

    /** The news page for the day: headlines of the season on that date. */
    private static String news(LocalDate day) {
        int m = day.getMonthValue();
        boolean tropics = m >= 6 && m <= 11;
        String season = m == 12 || m <= 2 ? "Winter" : m <= 5 ? "Spring" : m <= 8 ? "Summer" : "Autumn";
        return "<h3>Weather news, " + day.format(DateTimeFormatter.ofPattern("EEEE, MMMM d, yyyy")) + "</h3><ul>"
                + "<li>" + season + " outlook: what the coming weeks may bring</li>"
                + "<li>" + (tropics ? "Atlantic hurricane season: tropics watch" : "Cold air outbreaks: staying safe in the cold") + "</li>"
                + "<li>Day " + day.getDayOfYear() + " of " + day.getYear() + ": " + (day.lengthOfYear() - day.getDayOfYear()) + " days left in the year</li></ul>";
    }

    /**
     * The signup form for the session's account and phone number (the one it signed up with when none
     * is given); without a known session the user is asked to sign in. A signup keeps the number.
     */
    private static String sms(Map<String, String> p, boolean submitted) {
        String token = p.getOrDefault("sessiontoken", "");
        String account = Accounts.accountOf(token);
        if (account == null) {
            return "<h3>SMS weather alerts</h3><p>Please sign in to your account to sign up for SMS alerts.</p>";
        }
        // A '+' in the raw query decodes to a space; a phone number has none of its own.
        String phone = p.getOrDefault("phonenumber", "").replace(' ', '+');
        if (phone.isEmpty()) phone = smsNumbers.getOrDefault(account, "");
        if (submitted && !phone.isEmpty()) {
            smsNumbers.put(account, phone);
            return "<h3>SMS weather alerts</h3><p>Signed up: alerts will be sent to " + WxService.esc(phone) + ".</p>";
        }
        return "<h3>SMS weather alerts</h3><form method=\"post\" action=\"sms_signup\">"
                + "<input type=\"hidden\" name=\"sessiontoken\" value=\"" + WxService.esc(token) + "\">"
                + "<p>Phone number: <input type=\"tel\" name=\"phonenumber\" value=\"" + WxService.esc(phone) + "\"></p>"
                + (phone.isEmpty() ? "<p>Enter your mobile number to receive alerts.</p>" : "<p>Alerts will be sent to " + WxService.esc(phone) + ".</p>")
                + "<input type=\"submit\" value=\"Sign up\"></form>";
    }
}

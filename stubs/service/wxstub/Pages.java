/* Stand-in weather service, part: the web pages: hourly, 10-day, news, SMS signup (issue 6). */
package wxstub;

class Pages {
    static void register() {
    }
}

/* Stand-in weather service, part: current conditions, alerts, lightning, search and account locations (issue 4). */
package wxstub;

class Conditions {
    static void register() {
    }
}

/* Stand-in weather service, part: the map: layer indexes and images, legends, storm cells, nearest place, hurricane images (issue 7). */
package wxstub;

class Layers {
    static void register() {
    }
}

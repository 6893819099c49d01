/* Stand-in weather service, part: launch and account (issue 3): app config, ad, verify login, register. */
package wxstub;

class Accounts {
    static void register() {
    }
}

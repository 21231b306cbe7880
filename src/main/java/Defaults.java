/**
 * defaults always holds {2, 39}. The local table is unused.
 */
interface Defaults {
    int[] defaults = initDefaults();
    // Used when the MIDlet properties name no login server.
    String loginServer = GameConfig.loginServerUrl;
    String loginServerWap = GameConfig.loginServerUrl;

    static int[] initDefaults() {
        int[] table = { 5385734, 1563722, 3089843, 7677363, 15505182 };
        return new int[]{2, 39};
    }
}

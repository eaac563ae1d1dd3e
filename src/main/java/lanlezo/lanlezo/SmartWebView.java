package lanlezo.lanlezo;

// Upload settings read by MainActivity's file chooser
public class SmartWebView {
    public static boolean ASWP_FUPLOAD = true;
    public static boolean ASWP_CAMUPLOAD = true;
    public static boolean ASWP_ONLYCAM = false;
    public static boolean ASWP_MULFILE = true;
    public static String ASWV_F_TYPE = "*/*";
}

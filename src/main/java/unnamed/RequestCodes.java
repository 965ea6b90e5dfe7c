package unnamed;

/**
 * Permission request and activity result codes. They stay clear of the file chooser's (200, 600,
 * 10000), the privilege requests (3000-3002) and the wallet's (20000, 20001).
 */
public class RequestCodes {

    public static final int LOCATION = 1001;
    public static final int SELECT_IMAGE = 1002;
    public static final int SCAN_OIL_PIC = 1003;
    public static final int SCAN_DASH_BOARD = 1004;
    public static final int SCAN_PLATE_NUMBER = 1005;
    public static final int CAPITAL_APPLY = 1006;
    public static final int SCAN_QRCODE = 1007;
    public static final int APP_DOWNLOAD = 1008;
    public static final int QRCODE_RESULT = 1009;
    public static final int CAMERA = 1010;
    /**
     * The in-app camera is started under this code and its result is read under CAMERA.
     */
    public static final int REQUEST_CAMERA = CAMERA;
    public static final int PICK_IMAGE = 1011;
    public static final int REQUEST_WEB_PERMISSION = 1012;

    public static final String QRCODE_EXTRA = "qrcode_result";
}

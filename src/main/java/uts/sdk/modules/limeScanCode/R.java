package uts.sdk.modules.limeScanCode;

public final class R {

    private R() {
    }

    /**
     * Drawable资源类
     */
    public static final class drawable {
        /**
         * 关闭图标
         */
        public static int close = 2131230814;

        /**
         * 手电筒图标-关闭
         */
        public static int flashlight_off = 2131230950;

        /**
         * 手电筒图标-打开
         */
        public static int flashlight_on = 2131230951;

        /**
         * 扫描线图标
         */
        public static int icon_scan_line = 2131230967;

        /**
         * 灯关闭图标
         */
        public static int light_close = 2131230975;

        /**
         * 灯打开图标
         */
        public static int light_open = 2131230976;

        /**
         * 图片图标
         */
        public static int photo = 2131230994;

        /**
         * 图片打开图标
         */
        public static int photo_open = 2131230995;

        /**
         * 扫描图标
         */
        public static int scan = 2131231058;

        private drawable() {
        }
    }

    /**
     * ID资源类
     */
    public static final class id {
        /**
         * 返回按钮
         */
        public static int btn_back = 2131296375;

        /**
         * 闪光灯按钮
         */
        public static int btn_flash = 2131296383;

        /**
         * 相册按钮
         */
        public static int btn_gallery = 2131296384;

        /**
         * 扫描按钮
         */
        public static int btn_scan = 2131296390;

        /**
         * 相机中心引导
         */
        public static int camera_center_guide = 2131296397;

        /**
         * 相机容器
         */
        public static int camera_container = 2131296398;

        /**
         * 相机预览
         */
        public static int camera_preview = 2131296399;

        /**
         * 底部容器
         */
        public static int footer_container = 2131296544;

        /**
         * 顶部容器
         */
        public static int header_container = 2131296564;

        /**
         * 根容器
         */
        public static int root_container = 2131296763;

        /**
         * 扫描遮罩
         */
        public static int scan_overlay = 2131296774;

        private id() {
        }
    }

    /**
     * Layout资源类
     */
    public static final class layout {
        /**
         * 扫描相机Activity布局
         */
        public static int lime_scan_camera_activity = 2131492950;

        private layout() {
        }
    }

    /**
     * 原始资源类（音频等）
     */
    public static final class raw {
        /**
         * 扫描音频
         */
        public static int scan_audio = 2131689476;

        private raw() {
        }
    }

}

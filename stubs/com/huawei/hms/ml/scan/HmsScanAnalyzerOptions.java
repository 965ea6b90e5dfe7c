// Stands in for HUAWEI Scan Kit (com.huawei.hms.ml.scan.HmsScanAnalyzerOptions): which code kinds
// the scan screen looks for.
package com.huawei.hms.ml.scan;

public class HmsScanAnalyzerOptions {
    /** HmsScan type flags OR-ed together. */
    public final int mode;

    private HmsScanAnalyzerOptions(int mode) {
        this.mode = mode;
    }

    public static class Creator {
        private int mode;

        public Creator setHmsScanTypes(int type, int... moreTypes) {
            mode = type;
            for (int t : moreTypes) {
                mode |= t;
            }
            return this;
        }

        /** The stand-in scan screen has a single look, whatever the view type. */
        public Creator setViewType(int viewType) {
            return this;
        }

        public HmsScanAnalyzerOptions create() {
            return new HmsScanAnalyzerOptions(mode);
        }
    }
}

// Stands in for HUAWEI Scan Kit (com.huawei.hms.ml.scan.HmsScanAnalyzerOptions): which code kinds
// the scan screen looks for.
package com.huawei.hms.ml.scan;

public class HmsScanAnalyzerOptions {
    /** HmsScan type flags OR-ed together. */
    public final int mode;
    public final int viewType;

    private HmsScanAnalyzerOptions(int mode, int viewType) {
        this.mode = mode;
        this.viewType = viewType;
    }

    public static class Creator {
        private int mode;
        private int viewType;

        public Creator setHmsScanTypes(int type, int... moreTypes) {
            mode = type;
            for (int t : moreTypes) {
                mode |= t;
            }
            return this;
        }

        public Creator setViewType(int viewType) {
            this.viewType = viewType;
            return this;
        }

        public HmsScanAnalyzerOptions create() {
            return new HmsScanAnalyzerOptions(mode, viewType);
        }
    }
}

package uts.sdk.modules.limeScan

/**
 * A scanner behind scanCode; LScanManager does it with HUAWEI Scan Kit.
 */
interface HMScanManager {
    fun scanCode(options: ScanCodeOption)
}

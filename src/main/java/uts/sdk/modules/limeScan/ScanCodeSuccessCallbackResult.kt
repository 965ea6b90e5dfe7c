/*
 * Holds the data handed to a successful scan's success and complete callbacks; the manager fills
 * result, scanType and errMsg and leaves charSet, path and rawData empty.
 */
package uts.sdk.modules.limeScan

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class ScanCodeSuccessCallbackResult(

  /**
   * 字符集
   */
    @JsonNotNull var charSet: String,

    @JsonNotNull var path: String,
    /**
     * 原始数据
     */
    @JsonNotNull var rawData: String,

    /**
     * 识别结果
     */
    @JsonNotNull var result: String,

    /**
     * 条码类型
     */
    @JsonNotNull var scanType: String,

    @JsonNotNull var errMsg: String

) : UTSObject()

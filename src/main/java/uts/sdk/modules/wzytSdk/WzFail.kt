/*
 * Pairs an error code with its WzErrors message, or an empty message for unknown codes.
 */
package uts.sdk.modules.wzytSdk

open class WzFail(errCode: Number) {
    lateinit var errCode:Number;
    lateinit var errMsg:String;
    init {
       this.errCode = errCode;
       this.errMsg = WzErrors.get(errCode) ?: "";
    }
}

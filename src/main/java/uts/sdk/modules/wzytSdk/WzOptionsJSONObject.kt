/*
 * Holds launch options received from the JavaScript side; wzSDKLaunchByJs copies its four strings
 * into WzOptions and forwards both callbacks.
 */
package uts.sdk.modules.wzytSdk

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class WzOptionsJSONObject:UTSJSONObject(){
	
	public var env: String? = null;
	
  public var amapKey_Android: String? = null;
    
	public var amapKey_iOS: String? = null;
  
	public var token: String? = null;
  
  //成功回调
	public var success: UTSCallback? = null;
    
	//失败回调
	public var fail: UTSCallback? = null;
}

package uts.sdk.modules.wzytSdk

import io.dcloud.uts.UTSObject

/**
 * 启动参数
 */
open class WzOptions(
    //SDK运行环境,可以选择DEBUG、UAT、RELEASE环境之一
	public var env: String? = null,
	//Android端和iOS端需要分别配置对应的高德地图的key
	public var amapKey_Android: String? = null,
    
	public var amapKey_iOS: String? = null,
    
	//认证token
	public var token: String? = null,
    
	//成功回调
	public var success: (()->Unit)? = null,
    
	//失败回调
	public var fail: ((fail:WzFail)->Unit)? = null
):UTSObject(){}

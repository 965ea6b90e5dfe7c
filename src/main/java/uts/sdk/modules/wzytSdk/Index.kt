/*
 * Checks the launch options, maps the env text to an SdkEnv, initialises the SDK with the app
 * context and map key, and launches it on the current activity. Results go back through success or
 * a WzFail whose code is a WzErrors key, and wzSDKLaunchByJs adapts the JSON-side options.
 */
package uts.sdk.modules.wzytSdk

import cn.lorlavel.wzlibrary.WzSdk
import cn.lorlavel.wzlibrary.model.SdkEnv

import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts._uA

val WzErrors:Map<Number,String> = Map<Number, String>(_uA(
	_uA(9010001, "启动异常"),
	_uA(9020001, "启动失败：缺失env参数"),
	_uA(9020002, "启动失败：缺失amapKey_Android参数"),
	_uA(9020003, "启动失败：缺失amapKey_iOS参数"),
	_uA(9020004, "启动失败：缺失token参数")
))

val wzSDKLaunch = fun(options: WzOptions): Unit {
	try {
		// Missing or empty values are rejected. amapKey_iOS is not checked, so 9020003 is not raised
		// here.
		if (options.env.isNullOrEmpty()) {
			options.fail?.invoke(WzFail(9020001));
			return;
		} else if (options.amapKey_Android.isNullOrEmpty()) {
			options.fail?.invoke(WzFail(9020002));
			return;
		} else if (options.token.isNullOrEmpty()) {
			options.fail?.invoke(WzFail(9020004));
			return;
		}
		// Any env other than exactly DEBUG or UAT, including lowercase text, runs as RELEASE.
		var env = SdkEnv.RELEASE;
		if (options.env == "DEBUG") {
			env = SdkEnv.DEBUG;
		} else if (options.env == "UAT") {
			env = SdkEnv.UAT;
		}
		WzSdk.init(UTSAndroid.getAppContext(), env);
		WzSdk.setAMapKey(options.amapKey_Android);
		WzSdk.initPrivacyAgree();
		WzSdk.launch(UTSAndroid.getUniActivity(), options.token)
		options.success?.invoke();
	} catch (err: Throwable) {
		// Any throwable in the try block, including one thrown from success, is reported as
		// 9010001.
		options.fail?.invoke(WzFail(9010001));
	}
}

fun wzSDKLaunchByJs(options: WzOptionsJSONObject) {
	wzSDKLaunch(WzOptions(options.env, options.amapKey_Android, options.amapKey_iOS, options.token, {
		options.success?.invoke();
	}, { err ->
		options.fail?.invoke(err);
	}));
}

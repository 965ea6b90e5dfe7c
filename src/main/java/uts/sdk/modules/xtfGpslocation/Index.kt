/*
 * Wraps the GpsTool library as functions that script code can call: checking and requesting
 * location permissions, checking the GPS provider, opening location settings, and starting or
 * stopping location updates. There are two parallel paths. onStartLoc → start →
 * MyOnLocationListener reports plain numbers (state, lat, lng, speed, altitude), while onStartLocs
 * → starts → MyOnLocationDataListener wraps the same values in LoctionData with a message. State
 * is 0 for a last-known fix, 1 for a live fix, and 2 for failure or missing permission. The ByJs
 * functions at the end turn UTSCallback objects into Kotlin lambdas for these paths.
 */
package uts.sdk.modules.xtfGpslocation

import android.content.Context
import android.content.Intent
import android.location.LocationManager

import com.xtf.gps.GpsTool

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSNumber
import io.dcloud.uts.console
import io.dcloud.uts._uA
import io.dcloud.uts.numberEquals
import io.dcloud.uts.parseFloat
import io.dcloud.uts.split

/**
 * Needs a current uni activity; the !! throws NullPointerException when there is none.
 */
val isHavePermision = fun(permission:String):Boolean{
    return UTSAndroid.checkSystemPermissionGranted(UTSAndroid.getUniActivity()!!,_uA(permission))
}

/**
 * Returns true at once, without prompting, when the permission is already granted. Otherwise the
 * grant handler reports true without looking at allRight or grantedList, and the deny handler
 * reports false.
 */
val requestPermison = fun(permission:String, callback:(suc:Boolean) -> Unit ){
    if(isHavePermision(permission)){
        callback(true)
        return
    }
    UTSAndroid.requestSystemPermission(
        UTSAndroid.getUniActivity()!!,
        _uA(permission),
        fun(allRight:Boolean, grantedList:UTSArray<String>){
            callback(true)
        },
        fun(denied:Boolean, doNotAskAgain:UTSArray<String>){
            callback(false)
        }
    )
}
/**
 * 判断Gps开关是否打开
 */
val isProviderEnabled:()-> Boolean=fun(): Boolean {
    // Only the GPS provider is checked, so the result is false even when network location is
    // available.
    val locationManager = UTSAndroid.getAppContext()!!.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
}
/**
 * 跳转到设置页 打开GPS
 */
val openLocSetting:()->Unit= fun() {
    //动作为：设置-位置信息
    val intent = Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS)
    // The new-task flag is needed because the activity is started from the application Context
    // rather than from an Activity.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    UTSAndroid.getAppContext()!!.startActivity(intent)
}
/**
 * 开始获取定位
 */
val onStartLoc = fun (data:LocData,callback:(state:Number,lat:Number,lng:Number,speed:Number,altitude:Number)->Unit){
    console.log("onStartLoc")
    // Starts at once when fine location is held; otherwise it asks first and starts only if the
    // request reports success.
    if(isHavePermision("android.permission.ACCESS_FINE_LOCATION")){
        start(data,callback)
    }else{
        requestPermison("android.permission.ACCESS_FINE_LOCATION",fun(suc){
            if(suc){
                start(data,callback)
            }else{
                // When permission is refused the callback gets state 2 with every coordinate set
                // to 0, and start is never reached.
                return callback(2,0,0,0,0)//没有gps权限
            }
        })
    }
}
/**
 * 开始获取定位，结果以 LoctionData 返回
 */
val onStartLocs = fun (data:LocData,callback:(data:LoctionData)->Unit){
    console.log("onStartLoc")
    if(isHavePermision("android.permission.ACCESS_FINE_LOCATION")){
        starts(data,callback)
    }else{
        requestPermison("android.permission.ACCESS_FINE_LOCATION",fun(suc){
            if(suc){
                starts(data,callback)
            }else{
                return callback(LoctionData("failed no permission",2,0,0,0,0))//没有gps权限
            }
        })
    }
}
/**
 * Reports each fix with state 1. When data.time is 0, the first fix calls stop(false), which ends
 * location updates but leaves any foreground service started by start running.
 */
class MyOnLocationListener(private val callback:(state:Number,lat:Number,lng:Number,speed:Number,altitude:Number)->Unit,private val data:LocData):GpsTool.OnLocationListener1{
    override fun onGetLocation(lat:Double, lng: Double, speed: Double, altitude: Double) {
        callback(1, UTSNumber.from(lat),UTSNumber.from(lng), UTSNumber.from(speed), UTSNumber.from(altitude))
        //time 为 0 时只定位一次
        if(numberEquals(data.time, 0)){
            stop(false)
        }
    }
    /**
     * The GPS on/off state is only logged and never passed to the callback.
     */
    override fun onGpsState(on:Boolean, msg:String){
        console.log(msg)
    }
}
/**
 * Same behaviour as MyOnLocationListener, but each fix is delivered as LoctionData with message
 * "success" and state 1.
 */
class MyOnLocationDataListener(private val callback:(data:LoctionData)->Unit,private val data:LocData):GpsTool.OnLocationListener1{
    override fun onGetLocation(lat: Double, lng: Double, speed: Double, altitude: Double) {
        callback(LoctionData("success",1, UTSNumber.from(lat),UTSNumber.from(lng), UTSNumber.from(speed), UTSNumber.from(altitude)))
        //time 为 0 时只定位一次
        if(numberEquals(data.time, 0)){
            stop(false)
        }
    }
    override fun onGpsState(on:Boolean, msg:String){
        console.log(msg)
    }
}
/**
 * Fills null fields of data in place, so the caller's LocData object is changed. For example, an
 * empty LocData becomes time 0 and distance 0 (one fix), backgroud false, and getLastFast true, so
 * the last known point is reported with state 0 and then live updates begin.
 */
val start = fun (data:LocData,callback:(state:Number,lat:Number,lng:Number,speed:Number,altitude:Number)->Unit){
    console.log("start")
    if(data.title==null){
        data.title = "location"
    }
    if(data.content==null){
        data.content = "location is running"
    }
    if(data.time==null){
        data.time = 0
    }
    if(data.distance==null){
        data.distance = 0
    }
    if(data.notifationIconName==null){
        data.notifationIconName = "icon"
    }
    if(data.backgroud==null){
        data.backgroud = false
    }
    if(data.getLastFast==null){
        data.getLastFast = true
    }
    // getLastLocation checks permission again and queues its own task on the main dispatcher,
    // separate from the update task below.
    if(data.getLastFast== true){
        getLastLocation(callback)
    }
    UTSAndroid.getDispatcher("main").async({ _ ->
        GpsTool.init(UTSAndroid.getUniActivity()!!)
        // time and distance are truncated to Int, so a time of 2.9 is passed as 2.
        GpsTool.startLocations(data.time!!.toInt(),data.distance!!.toInt(),MyOnLocationListener(callback,data))
    }, null)
    //开启后台定位
    if(data.backgroud== true){
        //判断是否有后台定位权限
        if(!isHavePermision("android.permission.ACCESS_BACKGROUND_LOCATION")){
            // This return comes after the update task has already been queued, so foreground
            // updates still run; only the service is skipped, and state 2 is sent.
            return callback(2,0,0,0,0)//没有后台定位权限
        }
        // Resources.getIdentifier returns 0 when the package has no drawable with this name, and
        // that 0 is passed on as the notification icon.
        val iconId = UTSAndroid.getAppContext()!!.getResources().getIdentifier(data.notifationIconName,"drawable",UTSAndroid.getAppContext()!!.getPackageName())
        GpsTool.startService(UTSAndroid.getUniActivity()!!,data.title!!,data.content!!,iconId)

    }
}
/**
 * Mirrors start step for step, but every result, including the background-permission failure, is
 * delivered as LoctionData with a message.
 */
val starts = fun (data:LocData,callback:(data:LoctionData)->Unit){
    console.log("start")
    if(data.title==null){
        data.title = "location"
    }
    if(data.content==null){
        data.content = "location is running"
    }
    if(data.time==null){
        data.time = 0
    }
    if(data.distance==null){
        data.distance = 0
    }
    if(data.notifationIconName==null){
        data.notifationIconName = "icon"
    }
    if(data.backgroud==null){
        data.backgroud = false
    }
    if(data.getLastFast==null){
        data.getLastFast = true
    }
    if(data.getLastFast == true){
        getLastLocations(callback)
    }
    UTSAndroid.getDispatcher("main").async({ _ ->
        GpsTool.init(UTSAndroid.getUniActivity()!!)
        GpsTool.startLocations(data.time!!.toInt(),data.distance!!.toInt(),MyOnLocationDataListener(callback,data))
    }, null)
    //开启后台定位
    if(data.backgroud== true){
        //判断是否有后台定位权限
        if(!isHavePermision("android.permission.ACCESS_BACKGROUND_LOCATION")){
            return callback(LoctionData("failed no backgroud permission",2, 0,0, 0, 0))//没有后台定位权限
        }
        val iconId = UTSAndroid.getAppContext()!!.getResources().getIdentifier(data.notifationIconName,"drawable",UTSAndroid.getAppContext()!!.getPackageName())
        GpsTool.startService(UTSAndroid.getUniActivity()!!,data.title!!,data.content!!,iconId)

    }
}

/**
 * 请求定位权限，android sdk28 以上还需另外请求后台定位权限
 */
val requestBackgroundLocPer = fun (){
    // Asks for fine location first. Background location is requested only after fine is granted,
    // and only above API 28, where it is a separate permission.
    if(!isHavePermision("android.permission.ACCESS_FINE_LOCATION")){
        requestPermison("android.permission.ACCESS_FINE_LOCATION",fun(suc){
            if(suc){
                if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.P) {
                    // The result of the background request is ignored.
                    requestPermison("android.permission.ACCESS_BACKGROUND_LOCATION",fun(suc){
        
                    })
                }
            }
        })
        // When fine location was missing, any background request happens only inside the callback
        // above, so the check below is skipped.
        return
    }
    // Reached only when fine location is already held; the background permission is requested only
    // if it is missing.
    if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.P) {
        if(!isHavePermision("android.permission.ACCESS_BACKGROUND_LOCATION")){
            requestPermison("android.permission.ACCESS_BACKGROUND_LOCATION",fun(suc){
        
            })
        }
    }
}
/**
 * Location updates always stop; the foreground service stops only when the flag is true. Any
 * exception from either call is caught and discarded, so no error reaches the caller.
 */
val stop = fun(isHaveServiceFlag:Boolean){
    try{
        GpsTool.stopLocation()
        if(isHaveServiceFlag){
            GpsTool.stopService(UTSAndroid.getUniActivity()!!)
        }
    }catch(e:Exception){

    }
   
}
/**
 * 获取最后一个定位点
 */
fun getLastLocation(callback:(state:Number,lat:Number,lng:Number,speed:Number,altitude:Number)->Unit){
    // Same permission gate as onStartLoc. Without permission the reply is state 2 with zeros.
    console.log("onStartLoc")
    if(isHavePermision("android.permission.ACCESS_FINE_LOCATION")){
        getLast(callback)
        return
    }
    requestPermison("android.permission.ACCESS_FINE_LOCATION",fun(suc){
        if(suc){
            getLast(callback)
        }else{
            callback(2,0,0,0,0)//没有gps权限
        }
    })
}
fun getLastLocations(callback:(data:LoctionData)->Unit){
    console.log("onStartLoc")
    if(isHavePermision("android.permission.ACCESS_FINE_LOCATION")){
        getLasts(callback)
        return
    }
    requestPermison("android.permission.ACCESS_FINE_LOCATION",fun(suc){
        if(suc){
            getLasts(callback)
        }else{
            callback(LoctionData("failed no permission",2,0,0,0,0))//没有gps权限
        }
    })
}
/**
 * GpsTool.getLastLocation returns a comma-separated string whose first four fields are read as
 * lat, lng, speed and altitude. For example, "31.2,121.5,0,4" gives callback(0,31.2,121.5,0,4),
 * while a first field of 0 gives state 2 with the parsed values.
 */
fun getLast(callback:(state:Number,lat:Number,lng:Number,speed:Number,altitude:Number)->Unit){
    UTSAndroid.getDispatcher("main").async({ _ ->
        GpsTool.init(UTSAndroid.getUniActivity()!!)
        
        val latlng = GpsTool.getLastLocation()
        val parts = latlng.split(",")
        //首个字段为 0 视为没有取到定位
        if(!numberEquals(parseFloat(parts[0]), 0)){
            callback(0,parseFloat(parts[0]),parseFloat(parts[1]),parseFloat(parts[2]),parseFloat(parts[3]))
        }else{
            callback(2,parseFloat(parts[0]),parseFloat(parts[1]),parseFloat(parts[2]),parseFloat(parts[3]))
        }
    }, null)
}
/**
 * Same parsing as getLast, inside a try. A string with fewer than four fields, or an exception
 * thrown by the callback, is discarded and the caller gets no reply.
 */
fun getLasts(callback:(data:LoctionData)->Unit){
    UTSAndroid.getDispatcher("main").async({ _ ->
        GpsTool.init(UTSAndroid.getUniActivity()!!)
        
        val latlng = GpsTool.getLastLocation()
        console.log(latlng)
        val parts = latlng.split(",")
        try{
            //首个字段为 0 视为没有取到定位
            if(!numberEquals(parseFloat(parts[0]), 0)){
                callback(LoctionData("success last",0,parseFloat(parts[0]),parseFloat(parts[1]),parseFloat(parts[2]),parseFloat(parts[3])))
            }else{
                callback(LoctionData("failed",2,parseFloat(parts[0]),parseFloat(parts[1]),parseFloat(parts[2]),parseFloat(parts[3])))
            }
        }catch(e:Exception){

        }
        
    }, null)
}
fun isHavePermisionByJs(permission:String):Boolean = isHavePermision(permission)
/**
 * The wrapping lambda is cached on callback.fnJS, so later calls with the same UTSCallback reuse
 * it. The cast assumes the cached lambda takes a single Boolean.
 */
fun requestPermisonByJs(permission:String,callback:UTSCallback):Unit = requestPermison(permission,(if (callback.fnJS != null) {
    callback.fnJS
} else {
    callback.fnJS = fun(granted:Boolean){callback.invoke(granted)}
    callback.fnJS
}) as (granted:Boolean)->Unit)
fun isProviderEnabledByJs():Boolean = isProviderEnabled()
fun openLocSettingByJs(){openLocSetting()}
/**
 * The callback receives the state code first, then lat, lng, speed and altitude as separate
 * arguments.
 */
fun getLastLocationByJs(callback:UTSCallback) = getLastLocation((if (callback.fnJS != null) {
    callback.fnJS
} else {
    callback.fnJS = fun(type:Number,lat:Number,lng:Number,speed:Number,alt:Number){callback.invoke(type,lat,lng,speed,alt)}
    callback.fnJS
}) as (type:Number,lat:Number,lng:Number,speed:Number,alt:Number)->Unit)
fun getLastLocationsByJs(callback:UTSCallback) = getLastLocations((if (callback.fnJS != null) {
    callback.fnJS
} else {
    callback.fnJS = fun(locData:LoctionData){callback.invoke(locData)}
    callback.fnJS
}) as (data:LoctionData)->Unit)
/**
 * The JSON fields are copied into LocData in the constructor order title, content,
 * notifationIconName, time, distance, backgroud, getLastFast. The defaults are filled in later by
 * start.
 */
fun onStartLocByJs(data:LocDataJSONObject,callback:UTSCallback) = onStartLoc(LocData(data.title,data.content,data.notifationIconName,data.time,data.distance,data.backgroud,data.getLastFast),(if (callback.fnJS != null) {
    callback.fnJS
} else {
    callback.fnJS = fun(type:Number,lat:Number,lng:Number,speed:Number,alt:Number){callback.invoke(type,lat,lng,speed,alt)}
    callback.fnJS
}) as (type:Number,lat:Number,lng:Number,speed:Number,alt:Number)->Unit)
fun onStartLocsByJs(data:LocDataJSONObject,callback:UTSCallback) = onStartLocs(LocData(data.title,data.content,data.notifationIconName,data.time,data.distance,data.backgroud,data.getLastFast),(if (callback.fnJS != null) {
    callback.fnJS
} else {
    callback.fnJS = fun(locData:LoctionData){callback.invoke(locData)}
    callback.fnJS
}) as (data:LoctionData)->Unit)
fun requestBackgroundLocPerByJs() = requestBackgroundLocPer()
/**
 * removeNotifation is passed on as the flag that also stops the foreground service.
 */
fun stopByJs(removeNotifation:Boolean) = stop(removeNotifation)
/**
 * Calls start directly, skipping the fine-location check and request that onStartLocByJs performs
 * first.
 */
fun startByJs(data:LocDataJSONObject,callback:UTSCallback) = start(LocData(data.title,data.content,data.notifationIconName,data.time,data.distance,data.backgroud,data.getLastFast),(if (callback.fnJS != null) {
    callback.fnJS
} else {
    callback.fnJS = fun(type:Number,lat:Number,lng:Number,speed:Number,alt:Number){callback.invoke(type,lat,lng,speed,alt)}
    callback.fnJS
}) as (type:Number,lat:Number,lng:Number,speed:Number,alt:Number)->Unit)
/**
 * Calls starts directly, without the permission request made by onStartLocsByJs.
 */
fun startsByJs(data:LocDataJSONObject,callback:UTSCallback) = starts(LocData(data.title,data.content,data.notifationIconName,data.time,data.distance,data.backgroud,data.getLastFast),(if (callback.fnJS != null) {
    callback.fnJS
} else {
    callback.fnJS = fun(locData:LoctionData){callback.invoke(locData)}
    callback.fnJS
}) as (data:LoctionData)->Unit)

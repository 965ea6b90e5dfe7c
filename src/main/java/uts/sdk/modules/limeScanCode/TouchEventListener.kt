/*
 * Turns raw touch events on an Android view into named gesture events sent to one callback.
 * onTouch routes each action to a handler, and the handlers share the start point, last press
 * time, pending long-press timer and swipe direction, which ACTION_DOWN refreshes. The 800 ms
 * long-press timer is cancelled by any later move, up or cancel.
 */
package uts.sdk.modules.limeScancode

import android.view.MotionEvent
import android.view.View

import io.dcloud.uts.Date
import io.dcloud.uts.Math
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uO
import io.dcloud.uts.clearTimeout
import io.dcloud.uts.compareTo
import io.dcloud.uts.minus
import io.dcloud.uts.setTimeout

open class TouchEventListener(
	callback : (event:String, domEvent:MotionEvent, detail : UTSJSONObject) -> Unit
):View.OnTouchListener {
	private var startX: Number = 0; // 记录触摸起始X坐标
	private var startY: Number = 0; // 记录触摸起始Y坐标
	private var doubleClickTime: Number = 0; // 上次按下的时间，用于检测双击
	private var longPressTimer: Number = 0 // 用于长按定时器ID
	private var swipeMinDiff: Number = 40
	private var swipeDirection = ""
	private var callbackFun:(event:String, domEvent:MotionEvent, detail : UTSJSONObject) -> Unit = callback;
	override fun onTouch(view: View, event: MotionEvent): Boolean {
		val now = Date().getTime();
		when (event.action) {
			MotionEvent.ACTION_DOWN -> {
				// 当手指触摸屏幕时
				handleTouchDown(event, now);
			}
			MotionEvent.ACTION_MOVE -> {
				// 当手指滑动时
				handleTouchMove(event);
			}
			MotionEvent.ACTION_UP -> {
				// 当手指离开屏幕时
				handleTouchUp(event, now);
			}
			MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_OUTSIDE -> {
				// 当触摸事件被取消或超出范围时
				handleTouchCancel(event);
			}
		}
		// Consuming ACTION_DOWN is what makes Android deliver the following MOVE and UP events to
		// this listener.
		return true; // 返回true表示事件已被完全处理
	}
	// 处理触摸开始（ACTION_DOWN）事件
	private fun handleTouchDown(event: MotionEvent, currentTime: Number) {
		// 记录触摸起点坐标
		startX = event.getX(); 
		startY = event.getY();
		// swipeDirection is only cleared here, so once a direction is set, swipe is reported again
		// on every later move of the same gesture, even below the threshold.
		swipeDirection = ""
		// 触发 touchstart 事件，通知外部开始触摸
		callbackFun.invoke("touchStart", event, UTSJSONObject());
		// 计算与上次点击的时间间隔
		val tapLength = currentTime - doubleClickTime;
		// 如果两次点击间隔在0~300毫秒之间，则认为是双击
		if (tapLength > 0 && tapLength <= 300) {
			// With downs at 1000 and 1250 ms the gap is 250, so doubleClick fires; on the first
			// press doubleClickTime is 0, so the gap is the full clock time and nothing fires.
			callbackFun.invoke("doubleClick", event, UTSJSONObject());
		}
		doubleClickTime = currentTime; // 更新上次点击时间
		// 清除之前可能设置的长按定时器
		clearTimeout(longPressTimer);
		// 设置长按定时器，800毫秒后触发 "longPress" 事件
		// The framework recycles event after this call, so the long press gets its own copy.
		val pressEvent = MotionEvent.obtain(event);
		longPressTimer = setTimeout(fun(){
			callbackFun.invoke("longPress", pressEvent, UTSJSONObject());
		}, 800);
	}
	// 处理触摸结束（ACTION_UP）事件
	private fun handleTouchUp(event: MotionEvent, currentTime: Number) {
	    clearTimeout(longPressTimer); // 清除长按定时器
	    // 触发 touchend 事件，通知外部触摸结束
	    callbackFun.invoke("touchEnd", event, UTSJSONObject());
		// doubleClickTime still holds this gesture's down time, so this is the press duration:
		// down at 1000 and up at 1120 gives 120, above 50, so click fires.
		val tapLength = currentTime - doubleClickTime;
		// 计算触摸时长，如果超过50毫秒则认为是点击
		if (tapLength > 50) {
			callbackFun.invoke("click", event, UTSJSONObject());
		}
	}
	// 处理触摸移动（ACTION_MOVE）事件
	private fun handleTouchMove(event: MotionEvent) {
		val currentX = event.getX(); // 当前触摸的X坐标
		val currentY = event.getY(); // 当前触摸的Y坐标
		// 计算水平和垂直方向的位移绝对值
		val deltaX = Math.abs(currentX - startX);
		// Example: start (100,100) and current (40,110) give deltaX 60, which is above deltaY 10
		// and above 40, so the direction becomes left.
		val deltaY = Math.abs(currentY - startY);
		// 判断滑动方向并构建滑动方向字符串
		if (deltaX > deltaY && deltaX > swipeMinDiff) {
		    // 水平方向滑动更大且超过最小滑动阈值
		    swipeDirection = if (startX > currentX) { "left" } else { "right" };
		} else if (deltaY > deltaX && deltaY > swipeMinDiff) {
		    // 垂直方向滑动更大且超过最小滑动阈值
		    swipeDirection = if (startY < currentY) { "down" } else { "up" };
		}
		// 如果有滑动方向信息，则触发 "swipe" 事件，并传递详细信息
		if (swipeDirection != "") {
			// 传递X坐标、Y坐标及方向
			callbackFun.invoke("swipe", event, _uO(
				"x" to currentX,
				"y" to currentY,
				"deltaX" to deltaX,
				"deltaY" to deltaY,
				"direction" to swipeDirection
			));
		}
		// 触发 "touchMove" 事件，通知外部触摸移动
		callbackFun.invoke("touchMove", event, UTSJSONObject());
		clearTimeout(longPressTimer);// 清除长按定时器
	}
	// 处理触摸取消（ACTION_CANCEL）事件
	private fun handleTouchCancel(event: MotionEvent) {
	    callbackFun.invoke("touchCancel", event, UTSJSONObject());
	    clearTimeout(longPressTimer); // 清除长按定时器
	}
}

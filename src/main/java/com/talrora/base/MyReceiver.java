/*
 * Handles push-agent callbacks: a new token is stored in ForegroundService's static huawei_token
 * field, a pass-through message closes any open dial screen through EventBus and opens a fresh
 * one, and notification events cancel the matching notification before the event reaches the base
 * receiver.
 */
package com.talrora.base;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.huawei.android.pushagent.PushReceiver;
import com.huawei.android.pushagent.api.PushEventReceiver;
import com.talrora.activity.Activity_Dial;

import org.simple.eventbus.EventBus;

/**
 * 华为推送事件接收器
 */
public class MyReceiver extends PushEventReceiver {

    /**
     * 获取到推送token时回调，保存token
     */
    @Override
    public void onToken(Context context, String token, Bundle extras) {
        String belongId = extras.getString("belongId");
        String content = "获取token和belongId成功，token = " + token + ",belongId = " + belongId;
        ForegroundService.huawei_token=token;
    }
    /**
     * 收到透传消息时，关闭已有的拨号界面并重新打开拨号界面
     */
    @Override
    public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
        // The event carries the tag closedial, which a subscriber must match to receive it.
        EventBus.getDefault().post("closedial","closedial");
        Intent intent=new Intent(context, Activity_Dial.class);
        // Needed because a receiver's context is not an activity, and starting an activity from
        // outside one requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

        // 判断消息回调是否消耗接口, 如果消耗,则onevent不会回调
        return false;
    }

    /**
     * 接收系统事件下发的动作的时候,执行本方法， 其中事件有如下几种： NOTIFICATION_OPENED 通知栏的消息被打开
     * NOTIFICATION_CLICK_BTN通知栏的按钮点击事件 PLUGINRSP 上报数据到agent插件的结果
     */
    @Override
    public void onEvent(Context context, PushReceiver.Event event, Bundle extras) {
        if (PushReceiver.Event.NOTIFICATION_OPENED.equals(event) || PushReceiver.Event.NOTIFICATION_CLICK_BTN.equals(event)) {
            int notifyId = extras.getInt("pushNotifyId", 0);
            // A missing id reads as 0 and is skipped, as there is no notification to cancel.
            if (0 != notifyId) {
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                manager.cancel(notifyId);
            }
            String content = "收到通知附加消息： " + extras.getString("pushMsg");
        } else if (PushReceiver.Event.PLUGINRSP.equals(event)) {
            extras.getInt("reportType", -1);
            extras.getBoolean("isReportSuccess", false);
        }
        // Every event, handled here or not, is passed on to the base receiver.
        super.onEvent(context, event, extras);
    }

    public void showPushMessage(int type, String msg) {
    }
}

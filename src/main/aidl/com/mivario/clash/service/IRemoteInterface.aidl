package com.mivario.clash.service;

import com.mivario.clash.service.ICallbackInterface;
import com.mivario.clash.service.IEventInterface;
import com.mivario.clash.service.IResultInterface;
import com.mivario.clash.service.models.NotificationParams;
import com.mivario.clash.service.models.VpnOptions;

interface IRemoteInterface {
    void invokeAction(String data, ICallbackInterface callback);
    long getRunTime();
    void setCrashlytics(boolean enable);
    void updateNotificationParams(in NotificationParams params);
    void startService(in VpnOptions options, long runTime, IResultInterface result);
    void stopService(IResultInterface result);
    void setEventListener(IEventInterface listener);
}

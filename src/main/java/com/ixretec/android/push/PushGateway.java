package com.ixretec.android.push;

import android.support.annotation.NonNull;

import com.google.inject.ImplementedBy;

import java.util.List;
import java.util.Map;

@ImplementedBy(PushGatewayImpl.class)
public interface PushGateway {
    //юзеру алерт пуш
    void sendAlertPush(String userId, String message);

    //Отправить пуш;
    //destinationChannels - список целей (юзеры/группы)
    //params - парамсы пуш комманды,
    //обязательно должен быть PushHandler.KEY_RECEIVER
    void sendActionPush(List<String> destinationChannels, @NonNull Map<String, Object> params);

    //аналог sendActionPush(...), но пушится одному абоненту
    void sendActionPush(String userId, Map<String, Object> params);
}

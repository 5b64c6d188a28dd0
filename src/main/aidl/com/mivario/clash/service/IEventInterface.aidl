package com.mivario.clash.service;

import com.mivario.clash.service.IAckInterface;

interface IEventInterface {
    void onEvent(String id, in byte[] byteArray, boolean end, IAckInterface ack);
}

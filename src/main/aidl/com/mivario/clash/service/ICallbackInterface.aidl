package com.mivario.clash.service;

import com.mivario.clash.service.IAckInterface;

interface ICallbackInterface {
    void onChunk(in byte[] byteArray, boolean end, IAckInterface ack);
}

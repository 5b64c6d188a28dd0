package com.mivario.clash.service;

interface IAckInterface {
    void acknowledge();
}

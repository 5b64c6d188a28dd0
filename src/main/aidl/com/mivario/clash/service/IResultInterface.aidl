package com.mivario.clash.service;

interface IResultInterface {
    void onResult(long data);
}

package com.mivario.clash.service.models;

parcelable NotificationParams;

package com.huawei.nce.neresentryservice.model;

/**
 * 加密缓存项：密文及其生成时间
 */
public class DevTypeAndTime {
    private char[] chs;

    private long timeStamp;

    public char[] getChs() {
        return chs;
    }

    public void setChs(char[] chs) {
        this.chs = chs;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }
}

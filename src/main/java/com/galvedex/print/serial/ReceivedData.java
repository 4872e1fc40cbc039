/*
 * Captures one chunk read from a serial port, copying only the first length bytes of the caller's
 * buffer and stamping the time of capture.
 */
package com.galvedex.print.serial;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * @ClassName：ReceivedData
 * @Describe: 接收数据(串口返回数据)
 */
public class ReceivedData {
    public String source = ""; // 来源
    public byte[] data = null; //数据
    public int length;
    public String time = ""; // 时间

    public ReceivedData(String source, byte[] data, int length) {
        this.source = source;
        // A private copy lets the reader reuse its buffer; data must hold at least length bytes.
        this.data = new byte[length];
        this.length = length;
        for (int i = 0; i < length; i++) {
            this.data[i] = data[i];
        }
        System.out.println("--xxx---" + Arrays.toString(this.data));
        SimpleDateFormat TimeDataFormat = new SimpleDateFormat("hh:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
        time = TimeDataFormat.format(curDate);
    }
}

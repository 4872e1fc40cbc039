/*
 * Singleton that sets up and opens the printer serial port and hands each received chunk to
 * SerialReader. initPort picks the device path from the phone model and fixes the baud rate before
 * asking SerialManager to open the port. The order matters because the port-name and baud-rate
 * setters refuse changes once the port is open.
 */
package com.galvedex.print.serial;

import android.annotation.SuppressLint;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.galvedex.printerlib.util.LogUtils;

/**************************************************
 * @ClassName: SerialControl
 * @Description:
 **************************************************/

@SuppressLint("LongLogTag")
public class SerialControl extends SerialHelper {

    public static final String TAG = "IminPrintUtils_SerialControl";

    public static SerialControl instance;

    /**
     * Creation is locked on the class so concurrent first calls share one instance.
     */
    public static SerialControl getInstance() {
        synchronized (SerialControl.class) {
            if (instance == null) {
                instance = new SerialControl();
            }
        }
        return instance;
    }

    @Override
    public void onSerialInit(ReceivedData comRawData) {
        if (comRawData != null) {
            LogUtils.d(TAG, "SerialControl   serialInit:======");
            SerialReader.getInstance().onDataReceived(comRawData);
        }
    }

    /**
     * 初始化串口
     */
    public void initPort() {
        Log.d(TAG, "  serialInit:======");

        String mModel = Build.MODEL;

        Log.i(TAG, "  initPort sModel= " + mModel);

        SerialManager.prepare();
        SerialManager.reset();
        // Only the exact model string M2-Pro uses ttyS0; every other model falls back to ttyMT1.
        if (TextUtils.equals("M2-Pro", mModel)) {
            this.setPortName("/dev/ttyS0");
        } else {
            this.setPortName("/dev/ttyMT1");
        }

        this.setBaudRateText("115200");//波特率
        SerialManager.openPort(this);
        Log.d(TAG, "  initPort:" + this.isOpen());

    }

    /**
     * 发送状态查询
     */
    public void sendStatus() {
        SerialManager.prepare();
        SerialManager.sendStatus(this);
    }


}

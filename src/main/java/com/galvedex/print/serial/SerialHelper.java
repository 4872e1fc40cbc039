/*
 * Base for serial-port printer links: it opens a port into input and output streams, writes bytes,
 * and runs background threads that read replies and resend data. Each chunk ReadThread reads
 * becomes a ReceivedData, which goes to the optional listener and then to the subclass's
 * onSerialInit hook. A static statusOk flag, shared by every instance, gates all writes. It stays
 * false until a one-byte status reply of 0x12 is read, so the port must be open and a status reply
 * must arrive before write sends anything. Port name and baud rate must be set before open.
 */
package com.galvedex.print.serial;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.serialport.SerialPort;
import android.util.Log;

import com.galvedex.print.listener.DataListener;
import com.galvedex.printerlib.IminPrintUtils;
import com.galvedex.printerlib.print.PrintUtils;
import com.galvedex.printerlib.util.LogUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidParameterException;
import java.util.Arrays;

/**
 * @ClassName：SerialHelper
 * @Describe: Android串口通的基础类主要是实现一些串口数据收发功能，串口参数的获取，串口的开启和关闭等功能。
 */
public abstract class SerialHelper {
    public SerialPort serialPort;
    public OutputStream outputStream;
    public InputStream inputStream;
    public String portName = "/dev/ttyMT1";
    public int baudRate = 115200;// 波特率
    /**
     * Set by open and cleared by close; while true the port-name and baud-rate setters reject
     * changes.
     */
    public boolean opened = false;
    /**
     * Payload that SendThread sends on each cycle; defaults to the single byte 0x30.
     */
    public byte[] data = {0x30};

    /**
     * Static, so one status reply opens or shuts writing for every SerialHelper; volatile because
     * ReadThread sets it while other threads read it in write.
     */
    public static volatile boolean statusOk = false;//查询返回的状态是正确，用来判断打印机是否存在
    public byte[] printerStatusCommand = {0x10, 0x04, 0x01};//查询状态指令


    /**
     * Milliseconds SendThread sleeps between sends.
     */
    public int delay = 500;//发送命令时间间隔

    public String logTag = "IminPrintUtils_SPI SerialHelper";

    public int counter = 0;//计数query

    public byte[] paperStatusCommand = {0x1D, 0x72, 0x30};
    public DataListener listener;

    /**
     * Only records the target; nothing is opened until open is called.
     */
    public SerialHelper(String sPort, int iBaudRate) {
        portName = sPort;
        baudRate = iBaudRate;
    }

    public SerialHelper(String sPort, String sBaudRate) {
        // Throws NumberFormatException if the text is not a decimal integer.
        this(sPort, Integer.parseInt(sBaudRate));
    }

    public SerialHelper() {// 默认
        this("/dev/ttyMT1", "115200");
    }

    public SerialHelper(String sPort) {
        this(sPort, "115200");
    }

    /**
     * 打开串口
     *
     * @throws SecurityException
     * @throws IOException
     * @throws InvalidParameterException
     */
    public void open() throws SecurityException, IOException,
            InvalidParameterException {
        LogUtils.d(logTag, "open: sPort= " + portName + ", iBaudRate= "
                + baudRate);

        // If this constructor throws, opened stays false and the stream fields keep their previous
        // values.
        serialPort = new SerialPort(new File(portName), baudRate, 0);
        outputStream = serialPort.getOutputStream();
        inputStream = serialPort.getInputStream();
        opened = true;
    }

    /**
     * 关闭串口
     */
    public void close() {
        // Only the port is closed and dropped; the stream fields keep their references, and opened
        // turns false so the setters work again.
        if (serialPort != null) {
            serialPort.close();
            serialPort = null;
        }
        opened = false;
    }

    /**
     * 发送数据:
     *
     * @param bOutArray bOutArray
     */
    public void write(byte[] bOutArray) {
        try {
            // Bytes are silently dropped while statusOk is false; errors such as a null stream
            // before open are caught and only printed.
            if (statusOk) {
                outputStream.write(bOutArray);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 发送hex数据
     *
     * @param sHex sHex
     */
    public void writeHexString(String sHex) {
        // Hex text is converted by HexUtils, then goes through the same statusOk-gated write.
        write(HexUtils.hexToBytes(sHex));

    }

    /**
     * 发送字节数据
     *
     * @param bb bb
     */
    public void writeBytes(byte[] bb) {
        write(bb);
    }

    /**
     * 读取数据到bb
     *
     * @param bb bb
     * @return 读取的长度，无数据时为-1
     */
    public int read(byte[] bb) {
        // Returns -1 when the stream is missing, has nothing available, reads nothing or throws;
        // otherwise returns the count of bytes placed at the start of bb.
        int len;
        if (inputStream == null) {
            return -1;
        } else {
            try {
                // Checking available first keeps this call from blocking when no reply is waiting.
                if (inputStream.available() <= 0) {
                    return -1;
                } else {
                    len = inputStream.read(bb);
                    if (len <= 0) {
                        return -1;
                    }
                    LogUtils.d(logTag, "read text :"
                            + Arrays.toString(Arrays.copyOf(bb, (len > 0 ? len
                            : 1))) + " len : " + len);
                }
            } catch (Exception e) {
                LogUtils.d(logTag, "isSpiPrinter ret SpiPrinter Exception = "
                        + e.getMessage());
                return -1;
            }
        }
        if (bb == null) {
            return 0;
        }
        return len;
    }

    /**
     * 发送字符串数据
     *
     * @param sTxt sTxt
     */
    public void writeString(String sTxt) {
        byte[] outByte;
        try {
            // Text is encoded as GB18030 before the gated write; an unsupported charset is printed
            // and nothing is sent.
            outByte = sTxt.getBytes("GB18030");
            this.write(outByte);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();

        }

    }

    /**
     * 获取baudRate
     *
     * @return iBaud
     */
    public int getBaudRate() {
        return baudRate;
    }

    /**
     * 设置baudRate
     *
     * @param iBaud iBaud
     * @return 设置是否成功
     */
    public boolean setBaudRate(int iBaud) {
        // Refused while open because the rate is only applied when open builds the SerialPort.
        if (opened) return false;
        else {
            baudRate = iBaud;
            return true;
        }
    }

    /**
     * 设置baudRate
     *
     * @param baudRate baudRate
     * @return 设置是否成功
     */
    public boolean setBaudRateText(String baudRate) {
        return setBaudRate(Integer.parseInt(baudRate));
    }

    /**
     * 获取portName
     *
     * @return sPort
     */
    public String getPortName() {
        return portName;
    }

    /**
     * 设置portName
     *
     * @param sPort sPort
     * @return 设置是否成功
     */
    public boolean setPortName(String sPort) {
        if (opened) return false;
        else {
            portName = sPort;
            return true;
        }
    }

    /**
     * 串口是否打开
     *
     * @return isOpened
     */
    public boolean isOpen() {
        return opened;
    }

    /**
     * 获取data
     *
     * @return data
     */
    public byte[] getData() {
        return data;
    }

    /**
     * 设置data
     *
     * @param data data
     */
    public void setData(byte[] data) {
        this.data = data;

    }

    /**
     * 设置data
     *
     * @param sData sData
     */
    public void setDataText(String sData) {
        // Uses the platform default charset, unlike writeString.
        this.data = sData.getBytes();
    }

    /**
     * 设置data
     *
     * @param sHex sHex
     */
    public void setDataHex(String sHex) {
        this.data = HexUtils.hexToBytes(sHex);
    }

    /**
     * 获取delay
     *
     * @return delay
     */
    public int getDelay() {
        return delay;
    }

    /**
     * 设置delay
     *
     * @param iDelay iDelay
     */
    public void setDelay(int iDelay) {
        this.delay = iDelay;
    }


    /**
     * 开始
     */
    public void onStart() {
    }

    /**
     * 停止
     */
    public void onStop() {
    }

    public void setListener(DataListener listener) {
        this.listener = listener;
    }

    public abstract void onSerialInit(ReceivedData comRawData);


    /**
     * Repeats write(getData()) every delay ms while not paused; it starts paused, so wakeUp must
     * be called before anything is sent.
     */
    public class SendThread extends Thread {
        public boolean paused = true;//默认暂停

        @Override
        public void run() {
            super.run();
            while (!isInterrupted()) {
                synchronized (this) {
                    // Looping here, rather than waiting once, sends the thread back to waiting if
                    // it wakes while paused is still true.
                    while (paused) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            return; // interrupted while paused: the thread ends
                        }
                    }
                }
                // getData is read each cycle, so setData changes the next send; pause only takes
                // effect after the current send and sleep finish.
                write(getData());
                SystemClock.sleep(delay);
            }
        }

        /**
         * 暂停
         */
        public synchronized void pause() {
            paused = true;
        }

        /**
         * 唤醒
         */
        public synchronized void wakeUp() {
            paused = false;
            // notify wakes the run loop, which waits on this same thread object.
            notify();
        }
    }

    /**
     * 读取返回数据线程
     */
    public class ReadThread extends Thread {
        /**
         * Reused for every read, which is why ReceivedData copies its bytes; a reply longer than
         * 128 bytes arrives over several reads.
         */
        public byte[] buffer;
        public int len;

        public ReadThread() {
            buffer = new byte[128];
            len = -1;
        }

        @Override
        public void run() {
            super.run();

            // The loop ends only when a Throwable is caught, which also ends the thread.
            while (true) {
                try {
                    if (inputStream != null) {
                        if (inputStream.available() > 0) {
                            // read()函数是阻塞式的，在有输入数据之前，会一直阻塞等待
                            len = inputStream.read(buffer);


                            LogUtils.d(logTag, "SPI 8888 sendStatus run:  mInputStream==null ===>" + inputStream.available()
                                    + "  ," + "串口返回    " + Arrays.toString(Arrays.copyOf(buffer, (len > 0 ? len : 1)))
                                    + "  ，获取事务打印结果队列==》");

                            if (len > 0) {


                                // Example: a one-byte reply 0x12 gives length 1 and data {0x12},
                                // which sets statusOk below.
                                ReceivedData comRawData = new ReceivedData(getPortName(), buffer, len);

                                // The listener is told before onSerialInit runs and before
                                // statusOk changes.
                                if (listener != null) {

                                    listener.onDataReceived(comRawData);
                                }
                                onSerialInit(comRawData);
                                // Only a status reply, one byte, moves the gate: 0x12 opens it, any
                                // other status shuts it; longer replies to other commands leave it.
                                if (comRawData.length == 1 && comRawData.data[0] == 0x12) {
                                    statusOk = true;
                                } else if (comRawData.length == 1) {
                                    statusOk = false;
                                }


                            }
                        }
                    } else {
                        // Waits for open to supply a stream before checking again.
                        SystemClock.sleep(300);//这里延时300ms
                    }

                    // Polls every 10 ms while transPrintMap holds entries and every 50 ms when it
                    // is empty.
                    if (IminPrintUtils.transPrintMap.size() > 0) {
                        SystemClock.sleep(10);
                    } else {
                        SystemClock.sleep(50);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                    return;
                }
            }
        }
    }

    public final int msgRead = 100;
    public final int msgPoll = 200;
    public final int msgIdle = 300;

    /**
     * Runs on the main thread; msgRead drains available bytes, msgPoll re-arms itself, and msgIdle
     * does nothing.
     */
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case msgRead:
                    readAvailable();
                    break;
                case msgPoll:
                    try {
                        // Returning here stops the poll cycle, since no new poll is queued.
                        if (inputStream == null) return;
                        inputStream.available();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Removing pending poll messages first keeps a single poll queued, repeating
                    // every 30 ms.
                    handler.removeMessages(msgPoll);
                    handler.sendEmptyMessageDelayed(msgPoll, 30);
                    break;
                case msgIdle:
                default:
                    break;
            }

            super.handleMessage(msg);
        }
    };

    void sendStatusCommand() {
        // The status query goes out through PrintUtils rather than write, so write's statusOk
        // check does not apply, and its reply is what can set statusOk.
        PrintUtils.getInstance().printSPISelfBytePrint(printerStatusCommand);
        Log.d(logTag, "sendStatus: bOutArray = " + Arrays.toString(printerStatusCommand));
    }

    /**
     * Reads up to 512 bytes on the main thread. When any arrive, it clears queued reads and polls
     * and schedules one poll 20 ms later. The bytes themselves are not passed on.
     */
    private void readAvailable() {
        try {
            byte[] rBuffer = new byte[512];
            int retCnt = inputStream.read(rBuffer);
            if (retCnt > 0) {
                String strResult = new String(rBuffer);
                if (strResult.length() > 0) {
                    handler.removeMessages(msgRead);
                    handler.removeMessages(msgPoll);
                    handler.sendEmptyMessageDelayed(msgPoll, 20);
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads is to its end and joins the lines with their line breaks removed, so "a\nb" yields
     * "ab". On an error it returns whatever was read so far. The reader is closed on both paths.
     */
    public String readStream(InputStream is, String charsetName) {
        BufferedReader reader = null;
        StringBuilder builder = new StringBuilder();
        try {
            reader = new BufferedReader(new InputStreamReader(is, charsetName));
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (reader != null) reader.close();
            } catch (IOException ignored) {
            }
        }
        return builder.toString();
    }


}

package stubs;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the USB printer (or CH34x) behind a UsbDeviceConnection: a Robolectric shadow, used
 * through {@code @Config(shadows = ShadowPrinterConnection.class)}. OUT bulk transfers and control
 * transfers reach {@link #printer}; IN bulk transfers take its replies, -1 at once when it has
 * none (as a device's timed-out transfer).
 */
@Implements(UsbDeviceConnection.class)
public class ShadowPrinterConnection {
    public static volatile PrinterStandIn printer = new PrinterStandIn();
    /** The connections opened and not yet closed. */
    public static final Set<UsbDeviceConnection> open = ConcurrentHashMap.newKeySet();
    @RealObject
    private UsbDeviceConnection connection;

    @Implementation
    protected void __constructor__(UsbDevice device) {
        Shadow.invokeConstructor(UsbDeviceConnection.class, connection, ClassParameter.from(UsbDevice.class, device));
        open.add(connection);
    }

    @Implementation
    protected void close() {
        open.remove(connection);
    }

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        return true;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface intf) {
        return true;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN)
            return printer.reply(buffer, offset, length);
        printer.receive(buffer, offset, length);
        return length;
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        synchronized (printer) {
            printer.controls.add(new int[]{requestType, request, value, index});
        }
        return printer.controlResult;
    }

    /**
     * A USB device as the system lists it: one configuration and one interface of the given class
     * (7 = printer), with a bulk IN and a bulk OUT endpoint when endpoints is true.
     */
    public static UsbDevice device(String name, int vid, int pid, int interfaceClass, boolean endpoints) {
        UsbInterface intf = new UsbInterface(0, 0, "printer", interfaceClass, 1, 2);
        intf.setEndpoints(endpoints ? new UsbEndpoint[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)} : new UsbEndpoint[0]);
        UsbConfiguration config = new UsbConfiguration(1, "config", 0x80, 50);
        config.setInterfaces(new UsbInterface[]{intf});
        return new UsbDevice.Builder("/dev/bus/usb/001/" + name, vid, pid, 0, 0, 0, "maker", name, "1.0",
                new UsbConfiguration[]{config}, "SN-" + name, false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
    }
}

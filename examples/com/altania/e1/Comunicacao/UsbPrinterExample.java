/*
 * Runs the library's USB printer path under Robolectric. Two devices are registered with the
 * shadow UsbManager, the library is started through its startup provider, and a permission grant
 * is broadcast for the T80 device. The test then prints the connection state held in the static
 * Conexao and ConUSB fields, writes a query and reads the reply, and detaches the device. Last, it
 * drives the CH34x driver's baud-rate setup and prints the control transfers recorded by the
 * printer behind ShadowPrinterConnection. Each broadcast goes through send, so its receivers have
 * run before the next line reads state.
 */
package com.altania.e1.Comunicacao;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import androidx.startup.InitializationProvider;

import com.altania.e1.Balanca.drivers.driverCH34x;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.PrinterStandIn;
import stubs.ShadowPrinterConnection;

/**
 * The host's part, under Robolectric: attach a printer (the stand-in) and another device, start
 * the library through androidx.startup's provider, answer the permission request as the system
 * would, then write, read and unplug.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPrinterConnection.class)
public class UsbPrinterExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UsbManager usb = app.getSystemService(UsbManager.class);
        PrinterStandIn printer = ShadowPrinterConnection.printer;
        // Its vendor and product ids are the T80 entry in dsImpressora.MODELOS, so
        // Utilidades.isAltaniaPrinter names it "T80".
        UsbDevice t80 = ShadowPrinterConnection.device("T80", 0x0416, 0x5012, 7, true);
        // These vendor and product ids match no entry in dsImpressora.MODELOS.
        UsbDevice serial = ShadowPrinterConnection.device("ch340", 0x1A86, 0x7523, 0xFF, true);
        // The second argument grants permission for the device in the shadow manager.
        shadowOf(usb).addOrUpdateUsbDevice(serial, true);
        shadowOf(usb).addOrUpdateUsbDevice(t80, true);

        // Creating the provider under this authority runs its onCreate, which is how
        // androidx.startup runs the library's initializers.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.altania.e1.androidx-startup");
        // Delivers the reply that the system would send after the user accepts, with the granted
        // flag set to true.
        send(app, new Intent("com.altania.e1.USB_PERMISSION").putExtra(UsbManager.EXTRA_DEVICE, t80)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));

        System.out.println("connected model:   " + ConUSB.getModeloConectado());
        System.out.println("Conexao:           tipo=" + Conexao.getTipo() + " tipoExterna=" + Conexao.getTipoExterna()
                + " model=" + Conexao.getParam1());
        System.out.println("printer received:  " + PrinterStandIn.hex(printer.received()));

        // Goes through Conexao.escrever, which writes only when tipo is 1 (USB) and otherwise
        // returns -1.
        Conexao.escrever(new byte[]{0x10, 0x04, 0x01});
        // The reply is then read back from Conexao.getPrtData on the next lines.
        ConUSB.ler(false);
        System.out.println("wrote DLE EOT 1:   printer received " + PrinterStandIn.hex(printer.received()));
        System.out.println("reply in Conexao:  " + PrinterStandIn.hex(Conexao.getPrtData()));

        send(app, new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, t80));
        System.out.println("after detach:      tipo=" + Conexao.getTipo() + ", " + ConUSB.getModeloConectado());

        // Each recorded control transfer is printed from its elements 2 and 3.
        new driverCH34x().setBaudRate(serial, usb.openDevice(serial), 9600);
        for (int[] write : printer.controls)
            System.out.printf("CH34x 9600 baud:   0x%04X=0x%04X%n", write[2], write[3]);
    }

    /**
     * Robolectric queues the broadcast's delivery on the main looper. Idling the looper runs the
     * receivers now, so the caller can read their effects on the next line.
     */
    private static void send(Application app, Intent intent) {
        app.sendBroadcast(intent.setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }
}

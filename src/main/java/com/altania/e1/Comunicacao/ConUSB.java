package com.altania.e1.Comunicacao;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.startup.Initializer;

import com.altania.e1.Impressora.Config.dsImpressora;
import com.altania.e1.Impressora.Impressoras.ImplementacaoTermica;
import com.altania.e1.Impressora.Termica;
import com.altania.e1.Impressora.Utilidades.Utilidades;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Classe responsável pela comunicação USB com Impressoras térmicas no E1
 *
 */
public final class ConUSB implements Initializer<UsbManager> {
    private static final String TAG = "ConUSB";
    private static final String ACTION_USB_PERMISSION = "com.altania.e1.USB_PERMISSION";

    /**
     * All state is static, so one printer connection exists per process. create() must run first
     * because it sets usbManager and mContext.
     */
    private static boolean initialized = false;

    private static UsbManager usbManager;
    private static PendingIntent permissionIntent; // PendingIntent para autorização
    private static BroadcastReceiver usbReceiver; // Listener p autorização e attach/detach do dispositivo
    private static Context mContext;

    private static UsbDevice device; // Obter device (usado logo em seguida para requestPermission)
    private static UsbInterface intf; // Interface USB
    private static UsbEndpoint inEndpoint; // Entrada (buffer -> CPU)
    private static UsbEndpoint outEndpoint; // Saída (CPU -> buffer)
    private static UsbDeviceConnection usbConnection; // Conexão USB, resultado da autorização + setUpDevice()
    private static String permissionModel; // Modelo que foi identificado como plugado, otimização p usb state
    private static String connectedModel; // Modelo que foi conectado (requestPermission), dispositivo em uso

    public static void setModeloConectado(String modeloConectado) {
        connectedModel = modeloConectado;
    }

    public static String getModeloConectado() {
        // Returns placeholder text, never null, when no model is set.
        return (connectedModel != null) ? connectedModel : "Nenhum dispositivo conectado";
    }

    public static void AbrirAuto() {
        // Does nothing, and shows no message, unless ImplementacaoTermica.isUnlocked() is true.
        if (ImplementacaoTermica.isUnlocked()) {
            abrirAuto(true);
        }
    }

    /**
     * Opens only the first supported device found. At startup showAlert is false, so finding none
     * shows no message.
     */
    private static void abrirAuto(boolean showAlert) {
        // Obter lista de dispositivos USB conectados
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();

        Log.d(TAG, String.format("Found %d devices", deviceList.size()));

        // Iterar pela lista checando cada dispositivo
        while (deviceIterator.hasNext()) {
            UsbDevice dev = deviceIterator.next();

            String modelo = Utilidades.isAltaniaPrinter(dev); // Conferir se modelo é suportado pela biblioteca

            if (modelo != null) {
                Log.d(TAG, "connecting device...");

                Toast.makeText(mContext, "Dispositivo detectado: " + modelo, Toast.LENGTH_SHORT).show();

                // Para dispositivos já plugados inicialmente se já existe a permissão concedida
                abrirAttached(dev, modelo);
                return;
            }
        }

        // Apenas alertar o usuário quando a chamada for manual (AbrirAuto())
        if (showAlert)
            Toast.makeText(mContext, "Nenhuma impressora USB Altania encontrada", Toast.LENGTH_SHORT).show();
    }

    /**
     * Abrir conexão USB de uma impressora térmica
     *
     * @param modelo Modelo de impressora a ser conectado
     * @return Código de erro
     */
    static int abrir(String modelo) {
        // Clears the previous interface and endpoints so the null checks in setUpDevice() do not
        // pass on stale values.
        cleanUSB();

        // Obter lista de dispositivos USB conectados
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();

        Log.d(TAG, String.format("Found %d devices", deviceList.size()));

        // Obter informações do modelo a ser conectado (PID, VID etc.)
        dsImpressora.infoHW printerInfo = Utilidades.getPrinterInfo(modelo);

        // Conferir se modelo é suportado pela biblioteca
        if (printerInfo == null) {
            Log.e(TAG, String.format("[%s] is not support by E1", modelo));
            return -3;
        }

        // Iterar pela lista checando cada dispositivo
        while (deviceIterator.hasNext()) {
            device = deviceIterator.next();

            // Conferir se o dispositivo é o que está sendo conectado
            if (device.getVendorId() == printerInfo.VID && device.getProductId() == printerInfo.PID) {

                if (Utilidades.isPrinter(device)) {

                    permissionModel = modelo;

                    setModeloConectado(modelo);

                    // Returning 0 only means permission was requested. The connection is set up
                    // later, in setUpDevice(), when the permission broadcast arrives granted. -3
                    // means an unsupported model and -21 no matching device attached.
                    usbManager.requestPermission(device, permissionIntent);
                    Log.d(TAG, String.format("[%s] found, requesting permission...", modelo));
                    return 0;
                }
            }
        }

        Log.e(TAG, String.format("[%s] is not connected/powered on", modelo));
        return -21;
    }

    private static void abrirAttached(UsbDevice dev, String modelo) {
        cleanUSB();

        device = dev;

        permissionModel = modelo;

        setModeloConectado(modelo);

        usbManager.requestPermission(device, permissionIntent);
        Log.d(TAG, String.format("[%s] found, requesting permission...", modelo));
    }

    private static void setUpDevice() {
        usbConnection = null;

        // Tentar abrir uma conexão USB
        usbConnection = usbManager.openDevice(device);

        if (usbConnection == null) {
            Log.e(TAG, "Unable to open USB connection");

            Toast.makeText(mContext, "Impossível abrir conexão USB", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            // Configurar interface para transmitir bytes
            int intfCount = device.getInterfaceCount();
            for (int i = 0; i < intfCount; i++) {
                UsbInterface aux = device.getInterface(i);
                // The first interface of the USB printer class is used.
                if (aux.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                    intf = aux;
                    break;
                }
            }

            // Abortar em caso de não ter "interface de impressão" para esse dispositivo
            if (intf == null) {
                Log.e(TAG, "Device has no printer interface");

                Toast.makeText(mContext, "Dispositivo não tem interface de impressora", Toast.LENGTH_SHORT).show();
                return;
            }

            // Declarar endpoints (vide notação na definição)
            int endpCount = intf.getEndpointCount();
            // If several bulk endpoints share a direction, the last one listed wins.
            for (int i = 0; i < endpCount; i++) {
                UsbEndpoint aux = intf.getEndpoint(i);
                if (aux.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && aux.getDirection() == UsbConstants.USB_DIR_IN) {
                    inEndpoint = aux;
                } else if (aux.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && aux.getDirection() == UsbConstants.USB_DIR_OUT) {
                    outEndpoint = aux;
                }
            }

            // Abortar em caso de qualquer endpoint não ser encontrado
            if (inEndpoint == null || outEndpoint == null) {
                Log.e(TAG, "Interface has no endpoints for I/O");

                Toast.makeText(mContext, "Dispositivo não tem endpoints para E/S", Toast.LENGTH_SHORT).show();
                return;
            }

            usbConnection.close(); // the connection opened above is replaced by a new one
            usbConnection = usbManager.openDevice(device);

            // Reivindicar a interface
            if (!usbConnection.claimInterface(intf, true)) {
                Log.e(TAG, "Error trying to claim interface");

                Toast.makeText(mContext, "Erro ao tentar reinvidicar interface (claim)", Toast.LENGTH_SHORT).show();
                return;
            }

            connectedModel = permissionModel;

            // The detach handler only closes the connection when getTipoExterna() returns 1, the
            // value set here.
            Conexao.setTipoExterna(1);
            Conexao.setTipo(Conexao.getTipoExterna());
            Conexao.setParam1(permissionModel);
            Conexao.setParam2(0);

            // Inicializar impressora
            dsImpressora.infoHW printerInfo = Utilidades.getPrinterInfo(permissionModel);

            // isUsb() and getId() carry these values only while InicializaImpressora() runs. If it
            // throws, the reset below is skipped.
            setId((printerInfo == null) ? -1 : printerInfo.id);
            setUsb(true);

            Termica.InicializaImpressora();

            setUsb(false);
            setId(-1);

            Log.d(TAG, "Successfully opened USB connection");

            Toast.makeText(mContext, "Conexão USB aberta com sucesso", Toast.LENGTH_SHORT).show();

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Error trying to open USB connection", e);

            Toast.makeText(mContext, "Erro ao tentar abrir conexão USB", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fechar conexão USB da impressora
     */
    static void fechar() {
        if (device != null)
            Log.d(TAG, "disconnecting device " + device);
        if (connectedModel != null)
            Log.d(TAG, String.format("device model: [%s]", connectedModel));

        // Drains pending input before release. With nothing to read this takes six reads of 1000
        // ms, about 6 s. If no connection was opened, the null connection throws here and in
        // ler(), both caught, and cleanUSB() still runs.
        int r = ler(true);
        Log.d(TAG, String.format("Cleaned %d bytes from inEndpoint", r));

        try {
            usbConnection.releaseInterface(intf);

            usbConnection.close();

        } catch (Exception e) {
            e.printStackTrace();

            Log.e(TAG, "Error trying to close USB connection", e);
        }

        cleanUSB();

        Log.d(TAG, "Successfully closed USB connection");
    }

    /**
     * This only drops references and does not close the connection, so callers close first when
     * one is open.
     */
    private static void cleanUSB() {
        Log.d(TAG, "Clearing USB settings...");

        usbConnection = null;
        outEndpoint = null;
        inEndpoint = null;
        intf = null;
        device = null;
        connectedModel = null;
        permissionModel = null;
    }

    /**
     * Enviar comandos (bytes) via USB
     *
     * @param dados Sequência de bytes a ser enviado
     */
    static int escrever(byte[] dados) {
        try {
            // Transferir sequência de bytes para o buffer de impressão sem tempo limite
            int count = usbConnection.bulkTransfer(outEndpoint, dados, dados.length, 0);

            Log.d(TAG, String.format("Wrote %d bytes to outEndpoint", count));
            return count;

        } catch (Exception e) {
            e.printStackTrace();

            Log.e(TAG, "Error trying to write", e);
            return -1;
        }
    }

    /**
     * Ler dados enviados pela USB
     *
     * @param flush Se flush for true, os dados lidos são descartados
     */
    static int ler(boolean flush) {
        try {
            byte[] read = new byte[16 * 1024];

            // Ler disponível do buffer em tempo limite (ms)
            int count = usbConnection.bulkTransfer(inEndpoint, read, read.length, 1000);

            // Tentar novamente até 5 vezes caso nada esteja disponível
            if (count == 0) {
                for (int i = 0; i < 5; i++) {
                    // Ler disponível do buffer em tempo limite (ms)
                    count = usbConnection.bulkTransfer(inEndpoint, read, read.length, 1000);
                    if (count != 0)
                        break;
                }
            }

            Log.d(TAG, String.format("Flush? %s", flush ? "true" : "false"));

            if (!flush && count > 0) {
                // Apenas copiar os dados, não a variável inteira
                byte[] data = new byte[count];

                System.arraycopy(read, 0, data, 0, count);

                Conexao.setPrtData(data);
            }

            Log.d(TAG, String.format("Read %d bytes from inEndpoint", count));
            return count;

        } catch (Exception e) {
            e.printStackTrace();

            Log.e(TAG, "Error trying to read", e);
            return -1;
        }
    }

    /**
     * Inicialização
     *
     * @param context Contexto inicial (método) da aplicação
     * @return Gerenciador USB
     */
    @SuppressLint("WrongConstant")
    @NonNull
    @Override
    public UsbManager create(@NonNull Context context) {
        // Only the first call registers the receiver, and later calls return null.
        if (initialized) {
            Log.e(TAG, "Class already initialized!");
            return null;
        }

        Log.d(TAG, "Initializing class...");

        // Configurar broadcast para autorização/detecção de dispositivo USB
        usbReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                Log.d(TAG, String.format("Action: %s", (action != null) ? action : "null"));

                // Caso seja uma autorização, conectar o dispositivo
                if (ACTION_USB_PERMISSION.equals(action)) {
                    synchronized (this) {
                        // device is overwritten from the intent even when permission is denied.
                        device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                            if (device != null) {

                                // Dispositivo foi autorizado ao usuário

                                Log.d(TAG, "permission granted for device " + device);

                                Toast.makeText(mContext, "Permissão concedida", Toast.LENGTH_SHORT).show();

                                setUpDevice();
                            }
                        }
                        // não conceder a permissão...
                        else {
                            Log.d(TAG, "permission denied for device " + device);

                            Toast.makeText(mContext, "Permissão negada", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                // Caso um dispositivo tenha sido conectado, tentar abrir automaticamente
                else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {

                    UsbDevice dev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    // A device is opened on attach only when Conexao.getTipo() is 0.
                    if (Conexao.getTipo() == 0) {
                        String modelo = Utilidades.isAltaniaPrinter(dev); // Conferir se modelo é suportado pela biblioteca

                        if (modelo != null) {
                            Log.d(TAG, "connecting device...");

                            Toast.makeText(mContext, "Dispositivo detectado: " + modelo, Toast.LENGTH_SHORT).show();

                            // Conectar modelo detectado
                            abrirAttached(dev, modelo);
                        }
                    }
                }
                // Caso um dispositivo tenha sido desconectado (de qualquer forma), limpar
                else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {

                    UsbDevice dev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    if (Conexao.getTipoExterna() == 1) {

                        // Only the device matching connectedModel triggers a close, and other
                        // detaches are ignored.
                        if (Utilidades.isCurrentPrinter(dev, connectedModel)) {
                            Log.d(TAG, "disconnecting device...");

                            Toast.makeText(mContext, "Desconectando " + connectedModel, Toast.LENGTH_SHORT).show();

                            ConUSB.fechar();

                            Conexao.cleanConnection(true);
                        }
                    }
                }
            }
        };

        // Obter gerenciador de dispositivos USB conectados
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

        // Setting the package makes the intent explicit, which Android 14 requires for a mutable
        // PendingIntent.
        Intent permissionRequest = new Intent(ACTION_USB_PERMISSION);
        permissionRequest.setPackage(context.getPackageName());

        // Flags do PendingIntent e registro do receiver conforme a versão do Android
        if (Build.VERSION.SDK_INT >= 34) {
            // FLAG_MUTABLE lets the system add EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED to the
            // broadcast. From API 31 a mutability flag is mandatory.
            permissionIntent = PendingIntent.getBroadcast(context, 0, permissionRequest, PendingIntent.FLAG_MUTABLE);

            context.registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);

        } else {
            permissionIntent = PendingIntent.getBroadcast(context, 0, permissionRequest, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? PendingIntent.FLAG_MUTABLE : 0);

            // RECEIVER_NOT_EXPORTED exists from API 33, and apps targeting API 34 must pass an
            // export flag when registering.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(usbReceiver, filter);
            }
        }

        // mContext must be set before abrirAuto() because it shows Toasts. initialized is set
        // last, so an exception above leaves it false.
        mContext = context;

        Log.d(TAG, "Successfully initialized");

        // Conferir se já existe algum dispositivo conectado no início da aplicação
        abrirAuto(false);

        initialized = true;

        return usbManager;
    }

    @NonNull
    @Override
    public List<Class<? extends Initializer<?>>> dependencies() {
        return Collections.emptyList();
    }

    // <editor-fold desc="auxiliares">
    private static boolean usb = false;
    private static int id = -1;

    public static boolean isUsb() {
        return usb;
    }

    private static void setUsb(boolean usb) {
        ConUSB.usb = usb;
    }

    public static int getId() { return id; }

    private static void setId(int id) {
        ConUSB.id = id;
    }
    // </editor-fold>
}

package com.altania.e1.Comunicacao;

/**
 * Estado da conexão com a impressora, único por processo
 */
public final class Conexao {
    private static int tipo = 0; // 0 = nenhuma conexão, 1 = USB
    private static int tipoExterna = 0;
    private static String param1 = ""; // Modelo
    private static int param2 = 0;
    private static byte[] prtData = new byte[0]; // Último retorno lido da impressora

    public static int getTipo() { return tipo; }

    public static void setTipo(int tipo) { Conexao.tipo = tipo; }

    public static int getTipoExterna() { return tipoExterna; }

    public static void setTipoExterna(int tipoExterna) { Conexao.tipoExterna = tipoExterna; }

    public static String getParam1() { return param1; }

    public static void setParam1(String param1) { Conexao.param1 = param1; }

    public static void setParam2(int param2) { Conexao.param2 = param2; }

    public static byte[] getPrtData() { return prtData; }

    public static void setPrtData(byte[] prtData) { Conexao.prtData = prtData; }

    /**
     * Volta ao estado sem conexão
     *
     * @param externa Se true, a conexão externa (USB) também é esquecida
     */
    public static void cleanConnection(boolean externa) {
        tipo = 0;
        if (externa)
            tipoExterna = 0;
        param1 = "";
        param2 = 0;
        prtData = new byte[0];
    }

    /**
     * Enviar bytes pela conexão aberta, conforme o tipo
     *
     * @return Bytes escritos, ou -1 sem conexão
     */
    public static int escrever(byte[] dados) {
        return (tipo == 1) ? ConUSB.escrever(dados) : -1;
    }
}

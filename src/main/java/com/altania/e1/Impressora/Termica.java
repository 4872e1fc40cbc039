package com.altania.e1.Impressora;

import com.altania.e1.Impressora.Impressoras.ImplementacaoTermica;

/**
 * Comandos da impressora térmica
 */
public final class Termica {

    /**
     * Inicializar a impressora (ESC @) na conexão aberta
     *
     * @return Bytes escritos, ou código de erro negativo
     */
    public static int InicializaImpressora() {
        return ImplementacaoTermica.InicializaImpressora();
    }
}

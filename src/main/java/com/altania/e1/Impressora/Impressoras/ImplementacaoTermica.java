package com.altania.e1.Impressora.Impressoras;

import com.altania.e1.Comunicacao.ConUSB;
import com.altania.e1.Comunicacao.Conexao;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Executa uma operação de impressora por vez
 */
public final class ImplementacaoTermica {
    private static final ReentrantLock trava = new ReentrantLock();

    /**
     * @return true enquanto nenhuma operação ocupa a impressora
     */
    public static boolean isUnlocked() {
        return !trava.isLocked();
    }

    public static int InicializaImpressora() {
        trava.lock();
        try {
            // Só a rota USB existe; um modelo sem id (-1) não é inicializado
            if (!ConUSB.isUsb() || ConUSB.getId() < 0)
                return -2;
            return Conexao.escrever(new byte[]{0x1B, 0x40});
        } finally {
            trava.unlock();
        }
    }
}

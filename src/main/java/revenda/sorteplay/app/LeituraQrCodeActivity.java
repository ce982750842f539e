package revenda.sorteplay.app;

import android.app.Activity;
import android.content.Intent;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

/**
 * Lógica de leitura do QR Code: abre o leitor (zxing-android-embedded) e devolve o texto lido.
 */
public class LeituraQrCodeActivity {

    public void iniciaLeitura(Activity activity) {
        new IntentIntegrator(activity).initiateScan();
    }

    /** O texto lido, ou null quando o resultado não é do leitor ou a leitura foi cancelada. */
    public String textoLido(int requestCode, int resultCode, Intent data) {
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        return result == null ? null : result.getContents();
    }
}

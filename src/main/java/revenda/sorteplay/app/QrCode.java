package revenda.sorteplay.app;

/** AppInterface only creates it; the reading logic lives in LeituraQrCodeActivity. */
public class QrCode {
}

package revenda.sorteplay.app.sdk;

/** Declared by DeviceListActivity as a field type; nothing calls it. */
public class PrinterCommand {
}

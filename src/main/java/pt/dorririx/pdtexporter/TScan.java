package pt.dorririx.pdtexporter;

/**
 * One pending reading. Gson sends it as the upload's "inventory" object, so the field names are the
 * names on the wire.
 */
public class TScan {
    public String barcode;
    public double qtd;
    public String data;
    public int armazem;

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public double getQtd() {
        return qtd;
    }

    public void setQtd(double qtd) {
        this.qtd = qtd;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public int getArmazem() {
        return armazem;
    }

    public void setArmazem(int armazem) {
        this.armazem = armazem;
    }
}

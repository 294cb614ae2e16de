/*
 * Plain holder for one contagens row, filled by getCurrentContagem.
 */
package pt.dorririx.pdtexporter;

public class TContagem {
    public int id;
    public int armazem;
    public int aberto;
    public int qtd_leituras;
}

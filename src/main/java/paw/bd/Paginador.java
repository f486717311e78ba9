/*
 * Splits a record count into fixed-size pages and works out page numbers for navigation links.
 * Pages are numbered from 1, and 0 means there is no such page.
 */
package paw.bd;

public class Paginador {
    private int numRegistros;
    private int tamanioPagina;
    private int numPaginas;

    public Paginador(int numRegistros, int tamanioPagina) {
        this.numRegistros = numRegistros;
        this.tamanioPagina = tamanioPagina;
        // Ceiling division: 23 records in pages of 10 give 2 + 1 = 3 pages. A page size of 0
        // throws ArithmeticException.
        numPaginas = numRegistros / tamanioPagina + (numRegistros % tamanioPagina > 0 ? 1 : 0);
    }

    public int getNumRegistros() {
        return numRegistros;
    }

    public int getNumPaginas() {
        return numPaginas;
    }

    public int getTamanioPagina() {
        return tamanioPagina;
    }

    public int siguiente(int paginaActual) {
        return (paginaActual >= 1 && paginaActual < numPaginas) ? paginaActual + 1 : 0;
    }

    public int anterior(int paginaActual) {
        return (paginaActual > 1 && paginaActual <= numPaginas) ? paginaActual - 1 : 0;
    }

    public int[] adyacentes(int paginaActual) {
        return adyacentes(paginaActual, 5);
    }

    /**
     * Returns the aligned block of page numbers that contains the current page, or null when the
     * page is out of range. With 12 pages, 5 shown and page 7, desde = (6 / 5) * 5 + 1 = 6 and the
     * block is 6..10. Page 12 gives desde 11 and tam 2, so the block is 11..12.
     */
    public int[] adyacentes(int paginaActual, int numeroDePaginasMostradas) {
        if (paginaActual < 1 || paginaActual > numPaginas) {
            return null;
        }

        int desde = 1;
        int tam = numeroDePaginasMostradas;
        if (numPaginas < numeroDePaginasMostradas) {
            tam = numPaginas;
        } else {
            desde = ((paginaActual - 1) / numeroDePaginasMostradas) * numeroDePaginasMostradas + 1;

            tam = numPaginas - desde + 1;

            if (tam > numeroDePaginasMostradas) {
                tam = numeroDePaginasMostradas;
            }
        }

        int[] pags = new int[tam];
        for (int i = 0; i < tam; i++) {
            pags[i] = desde + i;
        }
        return pags;
    }
}

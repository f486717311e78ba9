-- Tablas que usan GestorBD y GestorBDPedidos. Se crean solo si no existen, asi que se conservan
-- las filas guardadas.

CREATE TABLE IF NOT EXISTS Articulo (
    codigo VARCHAR(20) PRIMARY KEY,
    nombre VARCHAR(100) NOT NULL,
    PVP DOUBLE NOT NULL,
    tipo VARCHAR(50) NOT NULL,
    fabricante VARCHAR(50) NOT NULL,
    foto VARCHAR(100),
    descripcion VARCHAR(1000)
);

CREATE TABLE IF NOT EXISTS Cliente (
    codigo VARCHAR(20) PRIMARY KEY,
    CIF VARCHAR(20) NOT NULL,
    nombre VARCHAR(100) NOT NULL,
    calle VARCHAR(100) NOT NULL,
    CP CHAR(5) NOT NULL,
    ciudad VARCHAR(50) NOT NULL,
    email VARCHAR(100),
    provincia VARCHAR(50) NOT NULL,
    tfno VARCHAR(20),
    userName VARCHAR(50)
);

CREATE TABLE IF NOT EXISTS Usuario (
    userName VARCHAR(50) PRIMARY KEY,
    password VARCHAR(128) NOT NULL
);

CREATE TABLE IF NOT EXISTS RolesUsuario (
    userName VARCHAR(50) NOT NULL,
    rol VARCHAR(20) NOT NULL,
    PRIMARY KEY (userName, rol)
);

CREATE TABLE IF NOT EXISTS RecuerdoContrasenia (
    userName VARCHAR(50) NOT NULL,
    codigo VARCHAR(100) PRIMARY KEY,
    fecha DATETIME NOT NULL
);

CREATE TABLE IF NOT EXISTS Zona (
    codigo VARCHAR(20) PRIMARY KEY,
    nombre VARCHAR(50) NOT NULL
);

CREATE TABLE IF NOT EXISTS Almacen (
    codigo VARCHAR(20) PRIMARY KEY,
    calle VARCHAR(100) NOT NULL,
    ciudad VARCHAR(50) NOT NULL,
    CP CHAR(5) NOT NULL,
    provincia VARCHAR(50) NOT NULL,
    zona VARCHAR(20) NOT NULL,
    coordX VARCHAR(20) NOT NULL,
    coordY VARCHAR(20) NOT NULL
);

CREATE TABLE IF NOT EXISTS CodigoPostal (
    CPMIN CHAR(5) NOT NULL,
    CPMAX CHAR(5) NOT NULL,
    provincia VARCHAR(50) NOT NULL,
    zona VARCHAR(20) NOT NULL
);

CREATE TABLE IF NOT EXISTS Festivo (
    fecha DATE PRIMARY KEY
);

CREATE TABLE IF NOT EXISTS Oferta (
    codigoArticulo VARCHAR(20) PRIMARY KEY,
    descuento DOUBLE NOT NULL
);

CREATE TABLE IF NOT EXISTS Oferta3x2 (
    codigoArticulo VARCHAR(20) PRIMARY KEY,
    aComprar INT NOT NULL,
    aPagar INT NOT NULL
);

CREATE TABLE IF NOT EXISTS ClientePreferente (
    codigoCliente VARCHAR(20) PRIMARY KEY,
    descuento DOUBLE NOT NULL,
    incrFact DOUBLE
);

CREATE TABLE IF NOT EXISTS Facturacion (
    anio INT NOT NULL,
    codigoCliente VARCHAR(20) NOT NULL,
    importe DOUBLE NOT NULL,
    PRIMARY KEY (anio, codigoCliente)
);

CREATE TABLE IF NOT EXISTS NumDoc (
    anio INT PRIMARY KEY,
    num INT NOT NULL
);

CREATE TABLE IF NOT EXISTS Stock (
    codigo VARCHAR(20) PRIMARY KEY,
    codigoArticulo VARCHAR(20) NOT NULL,
    codigoAlmacen VARCHAR(20) NOT NULL,
    cantidad INT NOT NULL
);

CREATE TABLE IF NOT EXISTS ReservaStock (
    codigoLinea VARCHAR(20) NOT NULL,
    codigoStock VARCHAR(20) NOT NULL,
    cantidad INT NOT NULL
);

CREATE TABLE IF NOT EXISTS Reposicion (
    codigo VARCHAR(20) PRIMARY KEY,
    codigoArticulo VARCHAR(20) NOT NULL,
    codigoAlmacen VARCHAR(20) NOT NULL,
    cantidad INT NOT NULL,
    fechaEntrada DATETIME NOT NULL
);

CREATE TABLE IF NOT EXISTS ReservaReposicion (
    codigoLinea VARCHAR(20) NOT NULL,
    codigoReposicion VARCHAR(20) NOT NULL,
    cantidad INT NOT NULL
);

CREATE TABLE IF NOT EXISTS TransitoMercancia (
    origen VARCHAR(20) NOT NULL,
    destino VARCHAR(20) NOT NULL,
    fecha DATETIME NOT NULL,
    codigoLinea VARCHAR(20) NOT NULL,
    cantidad INT NOT NULL,
    codigoArticulo VARCHAR(20) NOT NULL
);

-- Lo que queda de cada stock y de cada reposicion una vez descontadas sus reservas
CREATE OR REPLACE VIEW StockPrevisto AS
    SELECT codigo, codigoArticulo, codigoAlmacen,
           cantidad - IFNULL((SELECT SUM(ReservaStock.cantidad) FROM ReservaStock
                              WHERE ReservaStock.codigoStock = Stock.codigo), 0) AS stockPrevisto
    FROM Stock;

CREATE OR REPLACE VIEW ReposicionPrevista AS
    SELECT codigo, codigoArticulo, codigoAlmacen,
           cantidad - IFNULL((SELECT SUM(ReservaReposicion.cantidad) FROM ReservaReposicion
                              WHERE ReservaReposicion.codigoReposicion = Reposicion.codigo), 0) AS cantidadPrevista,
           fechaEntrada
    FROM Reposicion;

CREATE TABLE IF NOT EXISTS PedidoEnRealizacion (
    codigo VARCHAR(20) PRIMARY KEY,
    fechaInicio DATETIME NOT NULL,
    codigoCliente VARCHAR(20) NOT NULL
);

CREATE TABLE IF NOT EXISTS LineaEnRealizacion (
    codigo VARCHAR(20) PRIMARY KEY,
    codigoArticulo VARCHAR(20) NOT NULL,
    cantidad INT NOT NULL,
    precio DOUBLE NOT NULL,
    fechaEntregaDeseada DATETIME,
    codigoPedido VARCHAR(20) NOT NULL
);

CREATE TABLE IF NOT EXISTS Pedido (
    codigo VARCHAR(20) PRIMARY KEY,
    codigoCliente VARCHAR(20) NOT NULL,
    fechaCierre DATETIME NOT NULL,
    calle VARCHAR(100) NOT NULL,
    CP CHAR(5) NOT NULL,
    ciudad VARCHAR(50) NOT NULL,
    provincia VARCHAR(50) NOT NULL,
    cursado BOOLEAN NOT NULL
);

CREATE TABLE IF NOT EXISTS Linea (
    codigo VARCHAR(20) PRIMARY KEY,
    codigoPedido VARCHAR(20) NOT NULL,
    codigoArticulo VARCHAR(20) NOT NULL,
    cantidad INT NOT NULL,
    precioBase DOUBLE NOT NULL,
    fechaEntregaDeseada DATETIME,
    fechaEntregaPrevista DATETIME,
    fechaEntregaReal DATETIME,
    fechaRecepcion DATETIME,
    precioReal DOUBLE NOT NULL
);

CREATE TABLE IF NOT EXISTS PedidoAnulado (
    codigo VARCHAR(20) PRIMARY KEY,
    fechaCierre DATETIME NOT NULL,
    fechaAnulacion DATETIME NOT NULL,
    codigoCliente VARCHAR(20) NOT NULL
);

CREATE TABLE IF NOT EXISTS LineaAnulada (
    codigo VARCHAR(20) PRIMARY KEY,
    codigoArticulo VARCHAR(20) NOT NULL,
    cantidad INT NOT NULL,
    codigoPedido VARCHAR(20) NOT NULL
);

-- Schema lokalnej databazy PC Kasa (projekt EKO); prikazy oddelene bodkociarkou na konci riadka.
CREATE TABLE ADRESA (
  XX                     VARCHAR2(255) PRIMARY KEY,
  DICDU                  VARCHAR2(255),
  EMAIL                  VARCHAR2(255),
  FAX                    VARCHAR2(255),
  ICDPH                  VARCHAR2(255),
  ICO                    VARCHAR2(255),
  LIEH_EVC               VARCHAR2(255),
  MESTO                  VARCHAR2(255),
  NAZOV1                 VARCHAR2(255),
  NAZOV2                 VARCHAR2(255),
  PSC                    VARCHAR2(255),
  REGISTER               VARCHAR2(255),
  STAT                   VARCHAR2(255),
  TELEFON                VARCHAR2(255),
  TYP                    VARCHAR2(255),
  ULICA                  VARCHAR2(255),
  XID                    DATE,
  XUD                    DATE
);

CREATE TABLE C_KP (
  XX                     VARCHAR2(255) PRIMARY KEY,
  NAZOV                  VARCHAR2(255),
  XID                    DATE,
  XUD                    DATE
);

CREATE TABLE C_POPISY (
  KOD                    VARCHAR2(255),
  POPIS                  VARCHAR2(255),
  XID                    DATE,
  XUD                    DATE
);

CREATE TABLE C_RVM (
  XP                     VARCHAR2(255),
  XX                     VARCHAR2(255),
  TYP                    VARCHAR2(1),
  XID                    DATE,
  XUD                    DATE
);

CREATE TABLE C_SKLADY (
  XX                     VARCHAR2(255) PRIMARY KEY,
  NAZOV                  VARCHAR2(255),
  XID                    DATE,
  XUD                    DATE
);

CREATE TABLE C_SKZARZLAV (
  XX                     VARCHAR2(255) PRIMARY KEY,
  DNI1                   NUMBER,
  DNI2                   NUMBER,
  DNI3                   NUMBER,
  ZLAVA1                 NUMBER,
  ZLAVA2                 NUMBER,
  ZLAVA3                 NUMBER,
  XID                    DATE,
  XUD                    DATE
);

CREATE TABLE C_STATY (
  XX                     VARCHAR2(255) PRIMARY KEY,
  NAZOV                  VARCHAR2(255),
  XID                    DATE,
  XUD                    DATE
);

CREATE TABLE C_STR (
  XX                     VARCHAR2(255) PRIMARY KEY,
  NAZOV                  VARCHAR2(255),
  XID                    DATE,
  XUD                    DATE
);

CREATE TABLE C_ZAK (
  XX                     VARCHAR2(255) PRIMARY KEY,
  NAZOV                  VARCHAR2(255),
  XID                    DATE,
  XUD                    DATE
);

CREATE TABLE ECR_ZAK (
  XP                     VARCHAR2(255),
  XX                     VARCHAR2(255) PRIMARY KEY,
  ADRESA                 VARCHAR2(255),
  DATUM_DO               DATE,
  DATUM_OD               DATE,
  EMAIL                  VARCHAR2(255),
  FIRMA                  VARCHAR2(255),
  MESTO                  VARCHAR2(255),
  NARODENINY             DATE,
  NAZOV                  VARCHAR2(255),
  POBOCKA                VARCHAR2(255),
  POZNAMKA               VARCHAR2(4000),
  PSC                    VARCHAR2(255),
  STAT                   VARCHAR2(255),
  TALOS_REZIM            VARCHAR2(1),
  TELEFON                VARCHAR2(255),
  ULICA                  VARCHAR2(255),
  ZASLAT_PONUKY          VARCHAR2(255),
  ZLAVA                  NUMBER,
  ZRUSIT_ZLAVY           VARCHAR2(255),
  XID                    DATE,
  XUD                    DATE
);

CREATE TABLE EXTDOKH (
  XC                     NUMBER,
  XX                     VARCHAR2(255) PRIMARY KEY,
  CISLO                  VARCHAR2(255),
  DATUM                  DATE,
  PDA                    VARCHAR2(255),
  POZNAMKA               VARCHAR2(4000),
  STAV                   VARCHAR2(1),
  XID                    DATE,
  XUD                    DATE
);

CREATE TABLE EXTDOKR (
  XH                     VARCHAR2(255),
  XN                     NUMBER,
  XX                     VARCHAR2(255) PRIMARY KEY,
  KOD                    VARCHAR2(255),
  MN                     NUMBER,
  POZNAMKA               VARCHAR2(4000),
  XID                    DATE,
  XUD                    DATE
);

CREATE TABLE FIRMY (
  XX                     VARCHAR2(255) PRIMARY KEY,
  ADRESA                 VARCHAR2(255),
  C_KODBUCTU             VARCHAR2(255),
  CENSKUP                VARCHAR2(255),
  DANURAD                VARCHAR2(255),
  DEFAULT_DF             VARCHAR2(255),
  DEFAULT_DL             VARCHAR2(255),
  DEFAULT_HD             VARCHAR2(255),
  DELIVERY_ADDR1         VARCHAR2(255),
  DELIVERY_ADDR2         VARCHAR2(255),
  DELIVERY_CITY          VARCHAR2(255),
  DELIVERY_COMPANY       VARCHAR2(255),
  DELIVERY_COUNTRY       VARCHAR2(255),
  DELIVERY_FIRSTNAME     VARCHAR2(255),
  DELIVERY_LASTNAME      VARCHAR2(255),
  DELIVERY_POST          VARCHAR2(255),
  DICDU                  VARCHAR2(255),
  DL_PORADIE             VARCHAR2(255),
  DNIS                   NUMBER,
  DO                     VARCHAR2(1),
  DRUH_STATU             VARCHAR2(255),
  EMAIL                  VARCHAR2(255),
  EVIDCIS                VARCHAR2(255),
  F                      VARCHAR2(255),
  FAX                    VARCHAR2(255),
  FIRMA                  VARCHAR2(255),
  ICDPH                  VARCHAR2(255),
  ICO                    VARCHAR2(255),
  KLUC1                  VARCHAR2(255),
  KLUC2                  VARCHAR2(255),
  KLUC3                  VARCHAR2(255),
  KRAJ                   VARCHAR2(255),
  LIEH_DP                VARCHAR2(255),
  LIEH_EVC               VARCHAR2(255),
  LIEH_IDD               VARCHAR2(255),
  MESTO                  VARCHAR2(255),
  NAZOV1                 VARCHAR2(255),
  NAZOV2                 VARCHAR2(255),
  NEAKTIVNA              VARCHAR2(1),
  OBCHZAST               VARCHAR2(255),
  ODBSKUP                VARCHAR2(255),
  OKRES                  VARCHAR2(255),
  PENALE                 NUMBER,
  PERIODA_FAP            VARCHAR2(255),
  POBOCKA                VARCHAR2(255),
  POZNAMKA               VARCHAR2(4000),
  PSC                    VARCHAR2(255),
  REGISTER               VARCHAR2(255),
  ROZDIEL_MAX_FAP        NUMBER,
  ROZDIEL_MAX_PR         NUMBER,
  SALDO_DPS              NUMBER,
  SALDO_KON              VARCHAR2(1),
  SALDO_LPS              NUMBER,
  SALDO_MAIL             VARCHAR2(255),
  SALDO_MAX              NUMBER,
  SKALIAS                VARCHAR2(255),
  SPUHRADY               VARCHAR2(255),
  SS                     VARCHAR2(255),
  STAT                   VARCHAR2(255),
  TELEFON                VARCHAR2(255),
  TRASA                  VARCHAR2(255),
  ULICA                  VARCHAR2(255),
  ZLAVA                  NUMBER,
  ZLAVAPR                NUMBER,
  ZLAVATYP               VARCHAR2(1),
  XID                    DATE,
  XUD                    DATE
);

CREATE TABLE FO_KOSIK (
  XD                     VARCHAR2(255),
  XO                     VARCHAR2(255),
  XX                     VARCHAR2(255) PRIMARY KEY,
  DATUM                  DATE,
  KASA                   VARCHAR2(255),
  KOD                    VARCHAR2(255),
  MN                     NUMBER,
  OSC                    VARCHAR2(255),
  PREDAVAC               VARCHAR2(255),
  UZATVORENE             DATE,
  ZMAZANY                VARCHAR2(1)
);

CREATE TABLE PCKASADOKD (
  XC                     NUMBER,
  XH                     VARCHAR2(255),
  XN                     NUMBER,
  XX                     VARCHAR2(255) PRIMARY KEY,
  BDPH                   NUMBER,
  DPH                    NUMBER,
  FLG_DPH                VARCHAR2(1),
  SADZBA_DPH             NUMBER,
  SDPH                   NUMBER
);

CREATE TABLE PCKASADOKH (
  XC                     NUMBER,
  XID                    DATE,
  XIO                    VARCHAR2(255),
  XP                     VARCHAR2(255),
  XUD                    DATE,
  XUO                    VARCHAR2(255),
  XX                     VARCHAR2(255) PRIMARY KEY,
  BKP                    VARCHAR2(255),
  CAS                    NUMBER,
  CDOK                   NUMBER,
  DA                     NUMBER,
  DANDOKLAD              NUMBER,
  DATUM                  DATE,
  DB                     NUMBER,
  DC                     NUMBER,
  DD                     NUMBER,
  DE                     NUMBER,
  DF                     NUMBER,
  DFISK                  DATE,
  DODLIST                NUMBER,
  DSUMA                  NUMBER,
  DWHEXPORT              DATE,
  FAKTPOVODNA            VARCHAR2(255),
  FAKTSS                 VARCHAR2(255),
  FAKTUCET               VARCHAR2(255),
  FAKTURA                VARCHAR2(255),
  FAKTVS                 VARCHAR2(255),
  FAKTXX                 VARCHAR2(255),
  FIK                    VARCHAR2(255),
  FIRMA                  VARCHAR2(255),
  FLGODPIS               VARCHAR2(255),
  FLGSTAV                VARCHAR2(1),
  KARTAKOD               VARCHAR2(255),
  KARTAOSC               VARCHAR2(255),
  KARTASTR               VARCHAR2(255),
  KARTATRANS             VARCHAR2(255),
  KARTATYP               VARCHAR2(255),
  KASA                   VARCHAR2(255),
  NSUMA                  NUMBER,
  P_BANKA                NUMBER,
  P_FOOD                 NUMBER,
  P_HOTOVOST             NUMBER,
  P_POUKAZKA             NUMBER,
  P_STRLISTOK            NUMBER,
  PARAGON_CISLO          NUMBER,
  PARAGON_DATUM          DATE,
  POBOCKA                VARCHAR2(255),
  POZNAMKA               VARCHAR2(4000),
  SKLAD                  VARCHAR2(255),
  SUMA                   NUMBER,
  TYPDOKLADU             VARCHAR2(1),
  VYSTUP                 VARCHAR2(255),
  ZAOKR                  NUMBER,
  ZL_F                   NUMBER,
  ZMAZANY                VARCHAR2(1),
  ZREBID                 VARCHAR2(255),
  ZREBKOD                VARCHAR2(255)
);

CREATE TABLE PCKASADOKP (
  XC                     NUMBER,
  XH                     VARCHAR2(255),
  XN                     NUMBER,
  XX                     VARCHAR2(255) PRIMARY KEY,
  AC                     VARCHAR2(50),
  KARTADRUH              VARCHAR2(30),
  KARTAKOD               VARCHAR2(50),
  PIN                    VARCHAR2(1),
  PLATBADRUH             VARCHAR2(1),
  PLATBAXX               VARCHAR2(255),
  POPIS                  VARCHAR2(80),
  SUMA                   NUMBER,
  TID                    VARCHAR2(11)
);

CREATE TABLE PCKASADOKR (
  XC                     NUMBER,
  XH                     VARCHAR2(255),
  XID                    DATE,
  XIO                    VARCHAR2(255),
  XN                     NUMBER,
  XX                     VARCHAR2(255) PRIMARY KEY,
  AKCIA                  VARCHAR2(255),
  BLOKTYP                VARCHAR2(1),
  BLOKXX                 VARCHAR2(255),
  CENA                   NUMBER,
  CENA_T                 NUMBER,
  CENNIK                 NUMBER,
  CENSKUP                VARCHAR2(255),
  CM_BDPH                NUMBER,
  CM_CENN                NUMBER,
  CM_JEDN                NUMBER,
  CM_SUMA                NUMBER,
  DOTACIA                VARCHAR2(1),
  EKASA_KTG              VARCHAR2(1),
  EKASA_ORIGDOK          VARCHAR2(255),
  FLG_DPH                VARCHAR2(1),
  INA_CENA               VARCHAR2(1),
  KOD                    VARCHAR2(255),
  KP                     VARCHAR2(255),
  MN                     NUMBER,
  MNNZ                   NUMBER,
  OBPXX                  VARCHAR2(255),
  POZNAMKA               VARCHAR2(4000),
  PREDAVAC               VARCHAR2(255),
  SADZBA_DPH             NUMBER,
  STR                    VARCHAR2(255),
  SUMA                   NUMBER,
  VYR_CISLO              VARCHAR2(255),
  ZAK                    VARCHAR2(255),
  ZARUKA                 DATE,
  ZL_T                   NUMBER,
  ZL_TA                  NUMBER,
  ZL_TB                  NUMBER,
  ZL_TS                  NUMBER,
  ZL_TYP                 VARCHAR2(1),
  ZL_TZ                  NUMBER,
  ZLAVA                  NUMBER,
  ZLAVAZAKL              NUMBER,
  ZMAZANY                VARCHAR2(1),
  ZNAZOV                 VARCHAR2(255)
);

CREATE TABLE PCKASAHOTH (
  XID                    DATE,
  XUD                    DATE,
  XX                     VARCHAR2(255) PRIMARY KEY,
  SADA                   VARCHAR2(30),
  KLAVESY                VARCHAR2(10),
  NAZOV                  VARCHAR2(100),
  TYP                    VARCHAR2(1),
  FARBA                  NUMBER
);

CREATE TABLE PCKASAHOTR (
  XID                    DATE,
  XUD                    DATE,
  XX                     VARCHAR2(255) PRIMARY KEY,
  XH                     VARCHAR2(255),
  SADA                   VARCHAR2(30),
  XN                     NUMBER,
  PRIKAZ                 VARCHAR2(20),
  HODNOTA                VARCHAR2(2000)
);

CREATE TABLE PCKASALOG (
  XX                     VARCHAR2(255) PRIMARY KEY,
  CAS                    DATE,
  EXPORTOVANE            VARCHAR2(1),
  KOD                    VARCHAR2(30),
  UROVEN                 NUMBER(1),
  NAZOV                  VARCHAR2(250),
  TEXT                   VARCHAR2(4000),
  KASA                   VARCHAR2(30),
  POKLADNIK              VARCHAR2(30),
  PRECITANE              VARCHAR2(1)
);

CREATE TABLE PCKASATERMINAL (
  XX                     VARCHAR2(255) PRIMARY KEY,
  AC                     VARCHAR2(20),
  CAS                    DATE,
  CHYBA                  VARCHAR2(10),
  DOKUMENT               VARCHAR2(2000),
  EXPORTOVANE            VARCHAR2(1),
  KASA                   VARCHAR2(255),
  OPERACIA               VARCHAR2(50),
  POKLADNIK              VARCHAR2(255),
  URCENIE                VARCHAR2(1)
);

CREATE TABLE PCKASAUCTY (
  XD                     DATE,
  XN                     NUMBER,
  XX                     VARCHAR2(255) PRIMARY KEY,
  H_KASA                 VARCHAR2(255),
  H_POKLADNIK            VARCHAR2(255),
  H_POZNAMKA             VARCHAR2(4000),
  H_UCET                 NUMBER,
  H_ZAKAZNIK             VARCHAR2(255),
  H_ZAKMENO              VARCHAR2(255),
  H_ZAKTYP               VARCHAR2(255),
  KOD                    VARCHAR2(255),
  MN                     NUMBER,
  POZNAMKA               VARCHAR2(4000),
  PREDAVAC               VARCHAR2(255),
  VYR_CISLO              VARCHAR2(255),
  ZARUKA                 DATE,
  ZMAZANE                VARCHAR2(1),
  ZNAZOV                 VARCHAR2(255)
);

CREATE TABLE SKDISP (
  DISP                   NUMBER,
  KOD                    VARCHAR2(255),
  SKLAD                  VARCHAR2(255),
  XID                    DATE,
  XUD                    DATE
);

CREATE TABLE SKZLAV (
  DRUH                   VARCHAR2(255),
  ODBSKUP                VARCHAR2(255),
  ZLAVA                  NUMBER,
  XID                    DATE,
  XUD                    DATE
);

CREATE TABLE TN_PRM (
  XID                    DATE,
  XUD                    DATE,
  XX                     VARCHAR2(255) PRIMARY KEY,
  HODNOTA                VARCHAR2(4000)
);

CREATE TABLE TOVARY (
  XC                     NUMBER,
  XID                    DATE,
  XIO                    VARCHAR2(255),
  XUD                    DATE,
  XUO                    VARCHAR2(255),
  XX                     VARCHAR2(255) PRIMARY KEY,
  BALENIE                NUMBER,
  COLSADZ                VARCHAR2(255),
  DRUH                   VARCHAR2(255),
  EKASA_KTG              VARCHAR2(1),
  FLG_JEDLOSOSEBOU       VARCHAR2(255),
  FO_MENU                VARCHAR2(1),
  KATEGORIA              VARCHAR2(1),
  KV_TD                  VARCHAR2(255),
  MJ                     VARCHAR2(255),
  MJ2                    VARCHAR2(255),
  MJ2KOEF                NUMBER,
  MJBAL                  VARCHAR2(255),
  MJCELE                 VARCHAR2(1),
  NAZOV                  VARCHAR2(255),
  NAZOVPLU               VARCHAR2(255),
  NEAKTIVNA              VARCHAR2(1),
  OBAL                   VARCHAR2(255),
  RECPOPL                NUMBER,
  SADZBA_DPH             NUMBER,
  VAROVANIE              VARCHAR2(4000),
  VYRCISLO               VARCHAR2(1),
  ZARUKA                 NUMBER,
  ZARZLAV                VARCHAR2(255),
  ZNACKA                 VARCHAR2(255)
);

CREATE TABLE TOVBARCODE (
  XC                     NUMBER,
  XID                    DATE,
  XIO                    VARCHAR2(255),
  XUD                    DATE,
  XUO                    VARCHAR2(255),
  XX                     VARCHAR2(255) PRIMARY KEY,
  BALENIE                VARCHAR2(1),
  BARCODE                VARCHAR2(255),
  HLAVNY                 VARCHAR2(1),
  KOD                    VARCHAR2(255),
  POZNAMKA               VARCHAR2(4000)
);

CREATE TABLE TOVCENY (
  XC                     NUMBER,
  XID                    DATE,
  XIO                    VARCHAR2(255),
  XUD                    DATE,
  XX                     VARCHAR2(255) PRIMARY KEY,
  ADRESA                 VARCHAR2(255),
  ADRTYP                 VARCHAR2(255),
  AKCIA                  VARCHAR2(255),
  CENSKUP                VARCHAR2(255),
  CM_BDPH                NUMBER,
  CM_SDPH                NUMBER,
  DATUM_DO               DATE,
  DATUM_OD               DATE,
  FIRMA                  VARCHAR2(255),
  KOD                    VARCHAR2(255),
  MARZA                  NUMBER,
  POBOCKA                VARCHAR2(255),
  PREPOCET               VARCHAR2(1),
  SADZBA_DPH             NUMBER,
  TYPCENY                VARCHAR2(1),
  ZAOKRBD                VARCHAR2(1),
  ZAOKRSD                VARCHAR2(1),
  ZL_BAL                 NUMBER,
  ZL_T                   NUMBER,
  ZL_TYP                 VARCHAR2(1)
);

CREATE TABLE POKLADNICI (
  XX                     VARCHAR2(30) PRIMARY KEY,
  MENO                   VARCHAR2(100),
  HESLO                  VARCHAR2(50),
  KARTA                  VARCHAR2(50),
  PRAVA                  VARCHAR2(500),
  XID                    DATE,
  XUD                    DATE
);

CREATE TABLE C_PLATBY (
  XX                     VARCHAR2(30) PRIMARY KEY,
  DRUH                   VARCHAR2(1),
  PODTYP                 VARCHAR2(1),
  NAZOV                  VARCHAR2(40),
  PONUKNUT               VARCHAR2(1),
  PORADIE                NUMBER,
  NEAKTIVNA              VARCHAR2(1),
  XID                    DATE,
  XUD                    DATE
);

CREATE TABLE AKCIEN (
  XX                     VARCHAR2(30) PRIMARY KEY,
  NAZOV                  VARCHAR2(100),
  DATUM_OD               DATE,
  DATUM_DO               DATE,
  NEAKTIVNA              VARCHAR2(1),
  POCET                  NUMBER,
  BONUS_TYP              VARCHAR2(1),
  BONUS_POCET            NUMBER,
  BONUS_ZLAVA            NUMBER(5,2),
  BONUS_CENA             NUMBER(12,2),
  BONUS_KOD              VARCHAR2(30),
  BONUS_KUPON_KOD        NUMBER(4),
  BONUS_KUPON_TEXT       VARCHAR2(500),
  KUPON_MASKA            VARCHAR2(13),
  XID                    DATE,
  XUD                    DATE
);

CREATE TABLE AKCIENR (
  XX                     VARCHAR2(255) PRIMARY KEY,
  XH                     VARCHAR2(30),
  KOD                    VARCHAR2(30),
  XID                    DATE,
  XUD                    DATE
);

CREATE TABLE TN_SCHEMA (
  PROJEKT                VARCHAR2(30),
  VERZIA                 VARCHAR2(20)
);

INSERT INTO C_PLATBY(XX,DRUH,PODTYP,NAZOV,PONUKNUT,PORADIE) VALUES('KARTA','B',NULL,'Platobná karta','A',1);
INSERT INTO C_PLATBY(XX,DRUH,PODTYP,NAZOV,PONUKNUT,PORADIE) VALUES('STRAVNE','D',NULL,'Stravné lístky',NULL,2);

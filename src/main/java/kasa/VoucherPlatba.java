package kasa;

import java.math.BigDecimal;
import java.util.Date;

import kasa.device.FiskalPay;
import kasa.device.TerminalResultPay;
import kasa.library.Nat;
import kasa.library.TngUtilities;

public class VoucherPlatba
{
    //Hodnoty pre pin použitý pri kartovej platbe
    public static char PIN_NONE = '\u0000';   //pin nepoužitý alebo nezistený
    public static char PIN_USED = 'A';        //pin použitý
    public static char PIN_UNUSED = 'N';      //pin nepoužitý

    // // // // // // // // // //

    public PlatbaDef platbaDef;
    public BigDecimal suma;

    /** EFT cashback */
    public BigDecimal cashback;

    private String notice;

    public String xx;

    private String tid, ac, cardCode, cardBrand;       //kartová platba: terminal číslo, autorizačný kód, číslo karty, značka karty
    private char cardPinUsed = PIN_NONE;               //kartová platba: či sa použil pin

    private boolean asZlava;                //true, ak platba sa realizuje ako dodatočná zľava (napr. karta Talos)


    private String descriptionDisplay;      //poznámka pre zobrazenie na obrazovke
    private String descriptionPrint;        //poznámka pre tlač na účtenku

    private String barcode;                 //zadaný čiarový kod

    // // // // // // // // // //

    private static final String MASTERCARD = "MASTERCARD";
    private static final String MC = "MC";
    private static final String BANK_CARD_UNKNOWN = "BANK CARD";

    // // // // // // // // // //

    /** Pôvodná suma pred vynulovaním v resetSuma, obnoví sa v unresetSuma */
    private BigDecimal sumaOriginal;

    // // // // // // // // // //

    public VoucherPlatba(PlatbaDef platbaDef, BigDecimal suma)
    {
        this.platbaDef = platbaDef;
        this.suma = suma;
        setNotice(null);
    }

    public VoucherPlatba(String xx, PlatbaDef platbaDef, BigDecimal suma, String notice, String tid, String ac, String cardCode, String cardBrand, char cardPinUsed)
    {
        //Ak máme cardBrand, poznámku v tvare {..} nepoužívame
        if (cardBrand != null && notice != null)
        {
            if (notice.startsWith("{") && notice.endsWith("}"))
            {
                notice = null;
            }
        }

        //dynamicky tieto akcii budeme donastavovať
        asZlava = false;

        this.xx = xx;
        this.platbaDef = platbaDef;
        this.suma = suma;
        this.notice = notice;
        this.tid = tid;
        this.ac = ac;
        this.cardCode = cardCode;
        this.cardBrand = cardBrand;
        this.cardPinUsed = cardPinUsed;
        if (isTerminalBankCard())
        {
            createTerminalDescriptions();
        }
        else
        {
            descriptionDisplay = notice;      //non-terminal typ
            descriptionPrint = TngUtilities.strExt(platbaDef.nazov, ": ", notice);
        }
    }

    private VoucherPlatba()
    {
    }

    // // // // // // // // // //

    /** Vytvorí kópiu platby (bez xx, cashback a pôvodnej sumy). */
    public VoucherPlatba createCopy()
    {
        VoucherPlatba vp = new VoucherPlatba();
        vp.platbaDef = this.platbaDef;
        vp.suma = this.suma;
        vp.notice = this.notice;
        vp.tid = this.tid;

        vp.ac = this.ac;
        vp.cardCode = this.cardCode;
        vp.cardBrand = this.cardBrand;
        vp.cardPinUsed = this.cardPinUsed;

        vp.asZlava = this.asZlava;

        vp.descriptionDisplay = this.descriptionDisplay;
        vp.descriptionPrint = this.descriptionPrint;

        vp.barcode = this.barcode;
        return vp;
    }

    // // // // // // // // // //

    public static VoucherPlatba createHotovost(BigDecimal suma)
    {
        if (suma.signum() >= 0)
        {
            return new VoucherPlatba(PlatbaDef.HOTOVOST_PRIJATA /*nie nullptr*/, suma);
        }
        else
        {
            return new VoucherPlatba(PlatbaDef.HOTOVOST_VYDANA /*nie nullptr*/, suma);
        }
    }

    public static VoucherPlatba createFoodPlatba(BigDecimal suma)
    {
        return new VoucherPlatba(PlatbaDef.FOOD_KARTA /*nie nullptr*/, suma);
    }

    //--Misc funkcie-----------------------------------------------

    public FiskalPay createFiskalPay()
    {
        return new FiskalPay(descriptionPrint, this.suma, this.platbaDef.druh);
    }

    // // // // // // // // // //

    public String getName()
    {
        return platbaDef.nazov;
    }

    public String getDescriptionDisplay()
    {
        return descriptionDisplay;
    }

    public String getDescriptionPrint()
    {
        return descriptionPrint;
    }

    public BigDecimal getAmount()
    {
        return suma;
    }

    public char getDruh()
    {
        return platbaDef.druh;
    }

    public boolean isHotovost()
    {
        return platbaDef.isHotovost();
    }

    public boolean isTerminalBankCard()
    {
        if (!platbaDef.isBankovaKarta())
        {
            return false;
        }
        return this.ac != null;
    }

    public BigDecimal getSumaWithoutCashback()
    {
        if (this.cashback == null)
        {
            return this.suma;
        }
        return this.suma.subtract(this.cashback);
    }

    //--akcie cez talos-------------------------------------------

    //Talos karta
    public void setTalos(String cardAndName, BigDecimal zostatok, boolean asZlava)
    {
        this.asZlava = asZlava;
        this.cardBrand = "TALOS";
        this.notice = null;
        this.descriptionDisplay = cardAndName;
        this.descriptionPrint = platbaDef.nazov + ": " + Nat.x("Nový stav je %1", TngUtilities.price(zostatok));
    }

    public void setTalosAuthCode(String ac)
    {
        this.ac = ac;
    }

    public void clearTalosAuthCode()
    {
        this.ac = null;
    }

    //COOP-karta zlava
    public void setCoopKartaZlava(String ac, String cardAndName, BigDecimal zostatok)
    {
        this.asZlava = true;
        this.cardBrand = "COOP";
        this.ac = ac;
        this.notice = null;
        this.descriptionDisplay = cardAndName;
        this.descriptionPrint = platbaDef.nazov + ": " + Nat.x("Nový stav je %1", TngUtilities.price(zostatok));
    }

    //COOP-karta podielov
    public void setCoopKartaPodiel(String ac, String cardAndName, BigDecimal zostatok)
    {
        this.asZlava = true;
        this.cardBrand = "COOP";
        this.ac = ac;
        this.notice = null;
        this.descriptionDisplay = cardAndName;
        this.descriptionPrint = platbaDef.nazov + ": " + Nat.x("Nový stav je %1", TngUtilities.price(zostatok));
    }

    //COOP bonus
    public void setCoopBonus(String ac, String kartadruh, String popis, boolean asZlava)
    {
        this.asZlava = asZlava;
        this.cardBrand = kartadruh;
        this.ac = ac;
        this.notice = popis;
        this.descriptionDisplay = popis;
        this.descriptionPrint = popis;
    }

    //--coop dkarta-----------------------------------------------

    public void setCoopDkarta(String dkartaKod, String ac, Date platiDo, String region, BigDecimal zostatok)
    {
        this.asZlava = false;

        this.cardBrand = "COOP";
        this.ac = ac;
        this.cardCode = dkartaKod;
        this.notice = region;
        this.descriptionDisplay = Nat.x("Nový stav %1; platí do %2; región %3", TngUtilities.price(zostatok), TngUtilities.dateOrDateTimeToStr(platiDo), region);
        this.descriptionPrint = platbaDef.nazov + ": " + Nat.x("Nový stav je %1", TngUtilities.price(zostatok));
    }

    //--other----------------------------------------------

    public boolean asZlava()
    {
        return this.asZlava;
    }

    // // // // // // // // // //

    public void setTerminalAutorization(TerminalResultPay res)
    {
        tid = res.terminalId;
        cardBrand = res.cardBrand;
        cardCode = compactCardCode(res.cardCode);

        ac = res.authCode;
        cardPinUsed = (res.pinUsed == null) ? PIN_NONE : 
                        (res.pinUsed.booleanValue() ? PIN_USED : PIN_UNUSED);

        notice = null;

        if (TngUtilities.isEmpty(cardBrand))
        {
            cardBrand = BANK_CARD_UNKNOWN;
        }
        else if (MC.equals(cardBrand))
        {
            cardBrand = MASTERCARD;
        }
        cardBrand = cardBrand.toUpperCase();

        createTerminalDescriptions();
    }

    private void createTerminalDescriptions()
    {
        descriptionDisplay = cardBrand + " " + cardCode + " AC:" + ac + " TID:" + tid
                                + " PIN:" +  ((cardPinUsed == PIN_USED) ? "ok" :
                                                ((cardPinUsed == PIN_UNUSED) ? "no" : "--"));
        descriptionPrint = descriptionDisplay;
    }

    ////////////////////////

    public String getTid()
    {
        return tid;
    }

    public String getCardCode()
    {
        return cardCode;
    }

    public String getCardBrand()
    {
        return cardBrand;
    }

    public String getAuthCode()
    {
        return this.ac;
    }

    public char getCardPinUsed()
    {
        return this.cardPinUsed;
    }

    public String getNotice()
    {
        return notice;
    }

    ////////////////////////

    public void setNotice(String notice)
    {
        this.notice = notice;
        this.descriptionDisplay = notice;
        this.descriptionPrint = TngUtilities.strExt(platbaDef.nazov, ": ", notice);
    }

    public boolean hasTerminalAuthCode()
    {
        return (platbaDef.isBankovaKarta() || platbaDef.isStravnaKarta()) && ac != null;
    }

    // // // // // // // // // //

    public String getBarcode()
    {
        return barcode;
    }

    public boolean hasBarcode()
    {
        return barcode != null;
    }

    public void setBarcode(String barcode)
    {
        this.barcode = barcode;
    }

    // // // // // // // // // //

    //Odstráni medzery a zlúči opakované hviezdičky
    private String compactCardCode(String cardCode)
    {
        if (TngUtilities.isEmpty(cardCode))
        {
            return "***";
        }

        StringBuilder h = new StringBuilder(cardCode.length());
        boolean lastIsAsterisk = false;
        for (int i = 0; i < cardCode.length(); i++)
        {
            char c = cardCode.charAt(i);
            if (c == ' ')
            {
                continue;
            }
            if (c == '*' && lastIsAsterisk)
            {
                continue;
            }
            lastIsAsterisk = (c == '*');
            h.append(c);
        }

        if (h.length() == 0)
        {
            return "***";
        }
        else
        {
            return h.toString();
        }
    }

    // // // // // // // // // //

    public void resetSuma()
    {
        this.sumaOriginal = this.suma;
        this.suma = KasaUtilities.SUMA_ZERO;
    }

    public void unresetSuma()
    {
        if (suma.signum() == 0 && sumaOriginal != null)
        {
            suma = sumaOriginal;
            sumaOriginal = null;
        }
    }

}
